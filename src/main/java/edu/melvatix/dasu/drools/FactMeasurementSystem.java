package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.NetstatSystemStats;

/**
 * FactMeasurementSystem stores the average number of RST, passive/active opens
 * and the failed connections taken from the netstat system stats
 */
public class FactMeasurementSystem extends FactMeasurement<NetstatSystemStats> {

    public long timeRecorded = -1;
    private int rst = -1;
    private int numConnections = -1;
    private int passiveOpens = -1;
    private int activeOpens = -1;
    private int failedConns = -1;
    private long bytesSent = -1;
    private long bytesReceived = -1;

    /**
     * Delta time is maintained and updated by this class
     */
    private long shortDeltaTime = -1;
    private long longDeltaTime = -1;
    /**
     * Averages and standard deviations
     */
    private Float averageRst = 0.0f;
    private Float averageNumConnections = 0.0f;
    private Float averagePassiveOpen = 0.0f;
    private Float averageActiveOpen = 0.0f;
    private Float averageFailedCons = 0.0f;
    private Float averageBytesSent = 0.0f;
    private Float averageBytesReceived = 0.0f;
    private Float stdevRst = 0.0f;
    private Float stdevNumConnections = 0.0f;
    private Float stdevPassiveOpen = 0.0f;
    private Float stdevActiveOpen = 0.0f;
    private Float stdevFailedCons = 0.0f;
    private Float stdevBytesSent = 0.0f;
    private Float stdevBytesReceived = 0.0f;
    /**
     * The basic value of the following measurement in the system
     *
     */
    private NetstatSystemStats lastMeasurement = new NetstatSystemStats();

    /**
     * Constructor
     *
     * @param netstatStat
     */
    public FactMeasurementSystem(NetstatSystemStats netstatStat) {
        // addEntry overwrites these fields with delta values, which are all zero when entryList
        // starts empty.
        timeRecorded = netstatStat.timeRecorded;
        rst = netstatStat.rst;
        numConnections = netstatStat.numConnections;
        passiveOpens = netstatStat.passiveOpens;
        activeOpens = netstatStat.activeOpens;
        failedConns = netstatStat.failedConns;
        bytesSent = netstatStat.bytesSent;
        bytesReceived = netstatStat.bytesReceived;
        if (DEBUG) {
            System.out.println(netstatStat);
        }
        addEntry(netstatStat);
    }

    /**
     * Add an entry to entryList. To get the change of the netstat values, the
     * previous netstat measurement (the basic value) is subtracted from the
     * current one; the first measurement serves as its own basic value
     *
     * @param netstatStat
     */
    @Override
    public void addEntry(NetstatSystemStats netstatStat) {
        // The clone keeps the raw counters because the subtraction below changes netstatStat in
        // place, so the caller's object ends up holding deltas. The clone becomes the next
        // baseline.
        NetstatSystemStats tmp = (NetstatSystemStats) netstatStat.clone();
        int size = entryList.size();
        // With an empty list the measurement is its own baseline, so the deltas stored for it are
        // all zero.
        if (size == 0) {
            lastMeasurement = tmp;
        }
        // This is checked before updateAll appends, so through addEntry alone the list stops at
        // maxNumEntries. windowFull is set the first time capacity is reached and is never cleared
        // here.
        if (size == maxNumEntries) {
            entryList.removeFirst();
            windowFull = true;
        }
        //remove the basic value
        netstatStat.rst -= lastMeasurement.rst;
        netstatStat.numConnections -= lastMeasurement.numConnections;
        netstatStat.passiveOpens -= lastMeasurement.passiveOpens;
        netstatStat.activeOpens -= lastMeasurement.activeOpens;
        netstatStat.failedConns -= lastMeasurement.failedConns;
        netstatStat.bytesSent -= lastMeasurement.bytesSent;
        netstatStat.bytesReceived -= lastMeasurement.bytesReceived;
        // The changes are also logged, as FactMeasurement.addEntry does (the view plots entryLog).
        if (entryLog.size() == 3 * maxNumEntries) {
            entryLog.removeFirst();
        }
        entryLog.add(netstatStat);
        updateAll(netstatStat);
        //the current netstat value becomes the basic value for the next one
        lastMeasurement = tmp;
        updateTimeStamp();
    }

    /**
     * updateAll updates the FactMeasurementSystem's member variables using the
     * values contained in the most recent entry of the entryList. Here
     * netstatStat is the difference between the current netstat value and the
     * previous one, so each entry holds the change since the measurement before it
     *
     * @param netstatStat
     */
    @Override
    public void updateAll(NetstatSystemStats netstatStat) {
        // Through addEntry alone the list never reaches this size, so this cap only binds when
        // updateAll is called directly.
        if (entryList.size() == maxNumEntries*3) {
            entryList.removeFirst();
        }
        // netstatStat is stored as given, not copied.
        entryList.add(netstatStat);
        // These direct writes bypass the setters, so no property change is fired.
        timeRecorded = netstatStat.timeRecorded;
        rst = netstatStat.rst;
        numConnections = netstatStat.numConnections;
        passiveOpens = netstatStat.passiveOpens;
        activeOpens = netstatStat.activeOpens;
        failedConns = netstatStat.failedConns;
        bytesSent = netstatStat.bytesSent;
        bytesReceived = netstatStat.bytesReceived;
        //short_delta_time = delta time between last and second last entry
        if (entryList.size() > 0) {
            // Times are in ms and both delta times are whole seconds. Example: entries at 10000,
            // 40000 and 70000 ms give longDeltaTime 60 and shortDeltaTime 30. With a single entry
            // both are 0.
            longDeltaTime = (entryList.get(entryList.size() - 1).timeRecorded - entryList.get(0).timeRecorded) / 1000;
            int lastIndex = entryList.size() - 1;
            int previousIndex = entryList.size() > 1 ? lastIndex - 1 : lastIndex;
            shortDeltaTime = (entryList.get(lastIndex).timeRecorded - entryList.get(previousIndex).timeRecorded) / 1000;
        }
        // This runs after the append, so updateDynamic always sees at least one entry.
        updateDynamic();
        if (DEBUG) {
            System.out.println("\nFactMeasurementSystem");
            for (int i = 0; i < entryList.size(); i++) {
                System.out.println(entryList.get(i).timeRecorded + " RST "
                        + entryList.get(i).rst + " numConnections: "
                        + entryList.get(i).numConnections + " passiveOpens: "
                        + entryList.get(i).passiveOpens + " activeOpens: "
                        + entryList.get(i).activeOpens + " bytesSent: "
                        + entryList.get(i).bytesSent + " bytesReceived: "
                        + entryList.get(i).bytesReceived);
            }
            System.out.println("avgRST: " + averageRst + " avgNunConn: "
                    + averageNumConnections + " avgPassiveOpens: "
                    + averagePassiveOpen + " avgActiveOpens: "
                    + averageActiveOpen + " averageBytesSent: "
                    + averageBytesSent + " averageBytesRecieved "
                    + averageBytesReceived);
            System.out.println();
        }
    }

    /**
     * @return the timeRecorded
     */
    public long getTimeRecorded() {
        return timeRecorded;
    }

    /**
     * @return the rst
     */
    public int getRst() {
        return rst;
    }

    /**
     * @return the numConnections
     */
    public int getNumConnections() {
        return numConnections;
    }

    /**
     * @return the passiveOpens
     */
    public int getPassiveOpens() {
        return passiveOpens;
    }

    /**
     * @return the activeOpens
     */
    public int getActiveOpens() {
        return activeOpens;
    }

    /**
     * @return the failedConns
     */
    public int getFailedConns() {
        return failedConns;
    }

    /**
     * @return the bytesSent
     */
    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * @return the bytesReceived
     */
    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
     * @return the shortDeltaTime
     */
    public long getShortDeltaTime() {
        return shortDeltaTime;
    }

    /**
     * @return the longDeltaTime
     */
    public long getLongDeltaTime() {
        return longDeltaTime;
    }

    /**
     * @return the averageRst
     */
    public Float getAverageRst() {
        return averageRst;
    }

    /**
     * @return the averageNumConnections
     */
    public Float getAverageNumConnections() {
        return averageNumConnections;
    }

    /**
     * @return the averagePassiveOpen
     */
    public Float getAveragePassiveOpen() {
        return averagePassiveOpen;
    }

    /**
     * @return the averageActiveOpen
     */
    public Float getAverageActiveOpen() {
        return averageActiveOpen;
    }

    /**
     * @return the averageFailedCons
     */
    public Float getAverageFailedCons() {
        return averageFailedCons;
    }

    /**
     * @return the averageBytesSent
     */
    public Float getAverageBytesSent() {
        return averageBytesSent;
    }

    /**
     * @return the averageBytesReceived
     */
    public Float getAverageBytesReceived() {
        return averageBytesReceived;
    }

    /**
     * @return the stdevRst
     */
    public Float getStdevRst() {
        return stdevRst;
    }

    /**
     * @return the stdevNumConnections
     */
    public Float getStdevNumConnections() {
        return stdevNumConnections;
    }

    /**
     * @return the stdevPassiveOpen
     */
    public Float getStdevPassiveOpen() {
        return stdevPassiveOpen;
    }

    /**
     * @return the stdevActiveOpen
     */
    public Float getStdevActiveOpen() {
        return stdevActiveOpen;
    }

    /**
     * @return the stdevFailedCons
     */
    public Float getStdevFailedCons() {
        return stdevFailedCons;
    }

    /**
     * @return the stdevBytesSent
     */
    public Float getStdevBytesSent() {
        return stdevBytesSent;
    }

    /**
     * @return the stdevBytesReceived
     */
    public Float getStdevBytesReceived() {
        return stdevBytesReceived;
    }

    /**
     * @param timeRecorded the timeRecorded to set
     */
    public void setTimeRecorded(Long timeRecorded) {
        // The setters are the only code here that fires property change events. A null argument
        // throws on unboxing.
        Long temp = this.timeRecorded;
        this.timeRecorded = timeRecorded;
        pcs.firePropertyChange("timeRecorded", new Long(temp), new Long(timeRecorded));
    }

    /**
     * @param rst the rst to set
     */
    public void setRst(Integer rst) {
        Integer temp = this.rst;
        this.rst = rst;
        pcs.firePropertyChange("rst", new Integer(temp), new Integer(rst));
    }

    /**
     * @param numConnections the numConnections to set
     */
    public void setNumConnections(Integer numConnections) {
        Integer temp = this.numConnections;
        this.numConnections = numConnections;
        pcs.firePropertyChange("numConnections", new Integer(temp), new Integer(numConnections));
    }

    /**
     * @param passiveOpens the passiveOpens to set
     */
    public void setPassiveOpens(Integer passiveOpens) {
        Integer temp = this.passiveOpens;
        this.passiveOpens = passiveOpens;
        pcs.firePropertyChange("passiveOpens", new Integer(temp), new Integer(passiveOpens));
    }

    /**
     * @param activeOpens the activeOpens to set
     */
    public void setActiveOpens(Integer activeOpens) {
        Integer temp = this.activeOpens;
        this.activeOpens = activeOpens;
        pcs.firePropertyChange("activeOpens", new Integer(temp), new Integer(activeOpens));
    }

    /**
     * @param failedConns the failedConns to set
     */
    public void setFailedConns(Integer failedConns) {
        Integer temp = this.failedConns;
        this.failedConns = failedConns;
        pcs.firePropertyChange("failedConns", new Integer(temp), new Integer(failedConns));
    }

    /**
     * @param averageRst the averageRst to set
     */
    public void setAverageRst(float averageRst) {
        Float temp = this.averageRst;
        this.averageRst = averageRst;
        pcs.firePropertyChange("averageRst", new Float(temp), new Float(averageRst));
    }

    /**
     * @param averageNumConnections the averageNumConnections to set
     */
    public void setAverageNumConnections(float averageNumConnections) {
        Float temp = this.averageNumConnections;
        this.averageNumConnections = averageNumConnections;
        pcs.firePropertyChange("averageNumConnections", new Float(temp), new Float(averageNumConnections));
    }

    /**
     * @param averagePassiveOpen the averagePassiveOpen to set
     */
    public void setAveragePassiveOpen(float averagePassiveOpen) {
        Float temp = this.averagePassiveOpen;
        this.averagePassiveOpen = averagePassiveOpen;
        pcs.firePropertyChange("averagePassiveOpen", new Float(temp), new Float(averagePassiveOpen));
    }

    /**
     * @param averageActiveOpen the averageActiveOpen to set
     */
    public void setAverageActiveOpen(float averageActiveOpen) {
        Float temp = this.averageActiveOpen;
        this.averageActiveOpen = averageActiveOpen;
        pcs.firePropertyChange("averageActiveOpen", new Float(temp), new Float(averageActiveOpen));
    }

    /**
     * @param averageFailedCons the averageFailedCons to set
     */
    public void setAverageFailedCons(float averageFailedCons) {
        Float temp = this.averageFailedCons;
        this.averageFailedCons = averageFailedCons;
        pcs.firePropertyChange("averageFailedCons", new Float(temp), new Float(averageFailedCons));
    }

    /**
     * @param averageBytesSent the averageBytesSent to set
     */
    public void setAverageBytesSent(float averageBytesSent) {
        Float temp = this.averageBytesSent;
        this.averageBytesSent = averageBytesSent;
        pcs.firePropertyChange("averageBytesSent", new Float(temp), new Float(averageBytesSent));
    }

    /**
     * @param averageBytesReceived the averageBytesReceived to set
     */
    public void setAverageBytesReceived(float averageBytesReceived) {
        Float temp = this.averageBytesReceived;
        this.averageBytesReceived = averageBytesReceived;
        pcs.firePropertyChange("averageBytesReceived", new Float(temp), new Float(averageBytesReceived));
    }

    /**
     * @param stdevRst the stdevRst to set
     */
    public void setStdevRst(float stdevRst) {
        Float temp = this.stdevRst;
        this.stdevRst = stdevRst;
        pcs.firePropertyChange("stdevRst", new Float(temp), new Float(stdevRst));
    }

    /**
     * @param stdevNumConnections the stdevNumConnections to set
     */
    public void setStdevNumConnections(float stdevNumConnections) {
        Float temp = this.stdevNumConnections;
        this.stdevNumConnections = stdevNumConnections;
        pcs.firePropertyChange("stdevNumConnections", new Float(temp), new Float(stdevNumConnections));
    }

    /**
     * @param stdevPassiveOpen the stdevPassiveOpen to set
     */
    public void setStdevPassiveOpen(float stdevPassiveOpen) {
        Float temp = this.stdevPassiveOpen;
        this.stdevPassiveOpen = stdevPassiveOpen;
        pcs.firePropertyChange("stdevPassiveOpen", new Float(temp), new Float(stdevPassiveOpen));
    }

    /**
     * @param stdevActiveOpen the stdevActiveOpen to set
     */
    public void setStdevActiveOpen(float stdevActiveOpen) {
        Float temp = this.stdevActiveOpen;
        this.stdevActiveOpen = stdevActiveOpen;
        pcs.firePropertyChange("stdevActiveOpen", new Float(temp), new Float(stdevActiveOpen));
    }

    /**
     * @param stdevFailedCons the stdevFailedCons to set
     */
    public void setStdevFailedCons(float stdevFailedCons) {
        Float temp = this.stdevFailedCons;
        this.stdevFailedCons = stdevFailedCons;
        pcs.firePropertyChange("stdevFailedCons", new Float(temp), new Float(stdevFailedCons));
    }

    /**
     * @param stdevBytesSent the stdevBytesSent to set
     */
    public void setStdevBytesSent(float stdevBytesSent) {
        Float temp = this.stdevBytesSent;
        this.stdevBytesSent = stdevBytesSent;
        pcs.firePropertyChange("stdevBytesSent", new Float(temp), new Float(stdevBytesSent));
    }

    /**
     * @param stdevBytesReceived the stdevBytesReceived to set
     */
    public void setStdevBytesReceived(float stdevBytesReceived) {
        Float temp = this.stdevBytesReceived;
        this.stdevBytesReceived = stdevBytesReceived;
        pcs.firePropertyChange("stdevBytesReceived", new Float(temp), new Float(stdevBytesReceived));
    }

    /**
     * @return the shortDeltaAverageUploadRate
     */
    public float getShortDeltaAverageUploadRate() {
        // This is long division: the latest byte delta over the seconds since the previous entry,
        // truncated before conversion to float, e.g. 5 bytes over 2 s gives 2. A zero delta time
        // divides by 1 instead.
        return getBytesSent() / (getShortDeltaTime() != 0 ? getShortDeltaTime() : 1);
    }

    /**
     * @return the longDeltaAverageUploadRate
     */
    public float getLongDeltaAverageUploadRate() {
        // This is float division of the bytes of all entries (the mean delta times the entry
        // count) by the span of the whole list, e.g. 3 entries of mean 600 over 60 s give 30. A
        // zero span divides by 1.
        return getAverageBytesSent() * entryList.size() / (getLongDeltaTime() != 0 ? getLongDeltaTime() : 1);
    }

    /**
     * @return the shortDeltaAverageDownloadRate
     */
    public float getShortDeltaAverageDownloadRate() {
        // Same as the short upload rate, using the bytesReceived delta, and truncated the same
        // way.
        return getBytesReceived() / (getShortDeltaTime() != 0 ? getShortDeltaTime() : 1);
    }

    /**
     * @return the longDeltaAverageDownloadRate
     */
    public float getLongDeltaAverageDownloadRate() {
        // Same as the long upload rate, using the mean bytesReceived delta.
        return getAverageBytesReceived() * entryList.size() / (getLongDeltaTime() != 0 ? getLongDeltaTime() : 1);
    }

    /**
     * Update the values of the average and std deviation of
     * rst_stat/numConnections_stat/passiveOpen_stat/activeOpen_stat/failedCons_stat/bytesSent_stat/bytesReceived_stat
     */
    private void updateDynamic() {
        int size = entryList.size();
        // startIndex is always 0, so every entry, including the zero-delta first one, is in the
        // statistics.
        int startIndex = 0;
        int sumRst = 0;
        int sumNumConnections = 0;
        int sumPassiveOpen = 0;
        int sumActiveOpen = 0;
        int sumFailedCons = 0;
        long sumBytesSent = 0;
        long sumBytesReceived = 0;

        for (int i = startIndex; i < size; i++) {
            NetstatSystemStats netstatStat = entryList.get(i);
            // Counter deltas are summed as int, byte deltas as long.
            sumRst += netstatStat.rst;
            sumNumConnections += netstatStat.numConnections;
            sumPassiveOpen += netstatStat.passiveOpens;
            sumActiveOpen += netstatStat.activeOpens;
            sumFailedCons += netstatStat.failedConns;
            sumBytesSent += netstatStat.bytesSent;
            sumBytesReceived += netstatStat.bytesReceived;
        }

        // size is at least 1 here because updateAll appends before calling this method.
        float averageRst = (float) sumRst / size;
        float averageNumConnections = (float) sumNumConnections / size;
        float averagePassiveOpen = (float) sumPassiveOpen / size;
        float averageActiveOpen = (float) sumActiveOpen / size;
        float averageFailedCons = (float) sumFailedCons / size;
        float averageBytesSent = (float) sumBytesSent / size;
        float averageBytesReceived = (float) sumBytesReceived / size;

        float sdqDevSumRst = 0;
        float sdqDevSumNumConnections = 0;
        float sdqDevSumPassiveOpen = 0;
        float sdqDevSumActiveOpen = 0;
        float sdqDevSumFailedCons = 0;
        float sdqDevSumBytesSent = 0;
        float sdqDevSumBytesReceived = 0;

        for (int i = startIndex; i < size; i++) {
            NetstatSystemStats netstatStat = entryList.get(i);
            // Math.pow returns double, and the compound += narrows each step back to float.
            sdqDevSumRst += Math.pow((averageRst - netstatStat.rst), 2);
            sdqDevSumNumConnections += Math.pow((averageNumConnections - netstatStat.numConnections), 2);
            sdqDevSumPassiveOpen += Math.pow((averagePassiveOpen - netstatStat.passiveOpens), 2);
            sdqDevSumActiveOpen += Math.pow((averageActiveOpen - netstatStat.activeOpens), 2);
            sdqDevSumFailedCons += Math.pow((averageFailedCons - netstatStat.failedConns), 2);
            sdqDevSumBytesSent += Math.pow((averageBytesSent - netstatStat.bytesSent), 2);
            sdqDevSumBytesReceived += Math.pow((averageBytesReceived - netstatStat.bytesReceived), 2);
        }

        // Population deviation divided by size, e.g. rst deltas 0, 30, 60 give average 30 and
        // sqrt(1800/3) ≈ 24.5.
        stdevRst = (float) Math.sqrt(sdqDevSumRst / size);
        stdevNumConnections = (float) Math.sqrt(sdqDevSumNumConnections / size);
        stdevPassiveOpen = (float) Math.sqrt(sdqDevSumPassiveOpen / size);
        stdevActiveOpen = (float) Math.sqrt(sdqDevSumActiveOpen / size);
        stdevFailedCons = (float) Math.sqrt(sdqDevSumFailedCons / size);
        stdevBytesSent = (float) Math.sqrt(sdqDevSumBytesSent / size);
        stdevBytesReceived = (float) Math.sqrt(sdqDevSumBytesReceived / size);
        // These equal the local averages above. The fields are written directly, so no property
        // change fires.
        this.averageRst = (float) sumRst / size;
        this.averageNumConnections = (float) sumNumConnections / size;
        this.averagePassiveOpen = (float) sumPassiveOpen / size;
        this.averageActiveOpen = (float) sumActiveOpen / size;
        this.averageFailedCons = (float) sumFailedCons / size;
        this.averageBytesSent = (float) sumBytesSent / size;
        this.averageBytesReceived = (float) sumBytesReceived / size;
    }
}
