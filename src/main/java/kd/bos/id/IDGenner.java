package kd.bos.id;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLockUtil;

/**
 * Time-based long ids: milliseconds since EPOCH &lt;&lt; 22 | workerId &lt;&lt; 12 | sequence.
 */
public class IDGenner {

    private static final long EPOCH = 1420070400000L;
    private static final int WORKER_SHIFT = 12;
    private static final int TIMESTAMP_SHIFT = 22;
    private static final long MAX_SEQUENCE = 4095;

    private final int workerId;
    private final long tolerantClockBackTimestamp;
    private final String startupDesc;
    private final boolean useForwardTime;
    private long lastTimestamp = -1L;
    private long sequence;

    public IDGenner(int workerId, long tolerantClockBackTimestamp, String startupDesc, boolean useForwardTime) {
        this.workerId = workerId;
        this.tolerantClockBackTimestamp = tolerantClockBackTimestamp;
        this.startupDesc = startupDesc;
        this.useForwardTime = useForwardTime;
    }

    /**
     * When the clock is behind the last timestamp, useForwardTime goes on from the last timestamp;
     * otherwise a lag up to the tolerance is waited out and a larger one throws. Past the last
     * sequence of a millisecond the next millisecond is taken.
     */
    public synchronized long nextId() {
        long now = currentTimeMillis();
        if (now < lastTimestamp) {
            long lag = lastTimestamp - now;
            if (!useForwardTime) {
                if (lag > tolerantClockBackTimestamp) {
                    throw new KDException(BosErrorCode.bosId, String.format(
                            "clock moved back %sms, beyond the tolerance of %sms (workerId=%s)", lag, tolerantClockBackTimestamp, workerId));
                }
                try {
                    Thread.sleep(lag);
                } catch (InterruptedException e) {
                    throw DLockUtil.asRuntimeException(e);
                }
            }
            now = lastTimestamp;
        }
        if (now == lastTimestamp) {
            if (++sequence > MAX_SEQUENCE) {
                sequence = 0;
                now++;
            }
        } else {
            sequence = 0;
        }
        lastTimestamp = now;
        return (now - EPOCH) << TIMESTAMP_SHIFT | (long) workerId << WORKER_SHIFT | sequence;
    }

    long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public Date getCreateTime(long id) {
        return new Date((id >> TIMESTAMP_SHIFT) + EPOCH);
    }

    /**
     * From the smallest id of the local day to the largest.
     */
    public IDRange getIDRangeOfDay(Date date) {
        ZoneId zone = ZoneId.systemDefault();
        long start = date.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
        long end = date.toInstant().atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return new IDRange((start - EPOCH) << TIMESTAMP_SHIFT, ((end - EPOCH) << TIMESTAMP_SHIFT) - 1);
    }

    public synchronized String getDescription() {
        return "workerId=" + workerId + ", startup=" + startupDesc + ", lastTimestamp="
                + (lastTimestamp == -1L ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lastTimestamp)));
    }
}
