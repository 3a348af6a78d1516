package kd.bos.id;

/**
 * The first and last id of a range.
 */
public final class IDRange {

    private final long first;
    private final long last;

    public IDRange(long first, long last) {
        this.first = first;
        this.last = last;
    }

    public long getFirst() {
        return first;
    }

    public long getLast() {
        return last;
    }
}
