package kd.bos.elect;

public interface ElectorListener {

    /**
     * This instance was elected.
     */
    void notifyMaster();

    /**
     * This instance lost the election.
     */
    void notifyLostMaster();
}
