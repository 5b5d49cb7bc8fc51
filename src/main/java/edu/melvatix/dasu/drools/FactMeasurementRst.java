/*
 * Keeps a time-pruned list of RST statistics for a download and summarises it for rules and
 * listeners. addEntry appends a stat to entryList and entryLog, drops entries at least timeSpan
 * minutes old and sums the RST counts from the last timeWindowSize minutes. updateDynamic then
 * derives per-minute mean and deviation, and updateAll copies the window summary into the public
 * fields. updateEntryList repeats the pruning and count without a new stat. Only the setters fire
 * property changes through pcs.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.measurement.InterferenceSimulator;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * FactMeasurementRst stores a linked list of RST Stats, entryList
 */
public class FactMeasurementRst extends FactMeasurement<RSTStat> {

    public long timeRecorded = -1;
    public long downloadId = -1;
    public int numRst = -1;
    public Float averageRst = 0.0f;
    public Float stdevRst = 0.0f;
    /**
     * Read from configuration once, when the instance is built, and treated as minutes: it is
     * multiplied by 60 * 1000 against millisecond ages.
     */
    int timeWindowSize = DasuConfiguration.getInstance().getRSTimeWindowSize();

    public FactMeasurementRst() {
    }

    public FactMeasurementRst(RSTStat rstStat) {
        timeRecorded = rstStat.timeRecorded;
        downloadId = rstStat.downloadId;
        numRst = 1;
        if (DEBUG) {
            System.out.println(rstStat.timeRecorded + " " + rstStat.timeRecorded + " " + rstStat.downloadId + " " + rstStat.peerIp);
        }
        // addEntry ends in updateAll, which overwrites the timeRecorded, downloadId and numRst set
        // above with the window summary, this stat included.
        addEntry(rstStat);
    }

    /**
     * Drops entries older than timeSpan minutes and recounts the RSTs seen
     * within the last timeWindowSize minutes
     */
    public int updateEntryList() {
        // Shadows the field; the field is only assigned after the loop.
        int numRst = 0;
        long firstTime = 0;
        int initialSize = entryList.size();
        Iterator<RSTStat> iter = entryList.iterator();
        long time = Util.currentGMTTime();
        if (DasuManager.USE_SIMULATION) {
            // In simulation mode each tick moves the clock 30000 ms ahead, so tick 4 gives now
            // plus 120000 ms.
            time = Util.currentGMTTime() + InterferenceSimulator.getTimeTick() * 3 * 10 * 1000;
        }
        while (iter.hasNext()) {
            RSTStat rstat = iter.next();
            // An entry counts if it is at most timeWindowSize minutes old; a window of 5 allows
            // ages up to 300000 ms. firstTime keeps the first counted entry in list order.
            if ((time - rstat.timeRecorded) <= timeWindowSize * 60 * 1000) {
                if (firstTime == 0) {
                    firstTime = rstat.timeRecorded;
                }
                numRst += rstat.numRst;
            }
            // The age check runs after the count, so when timeWindowSize is at least timeSpan an
            // entry can be counted and removed in the same pass.
            if ((time - rstat.timeRecorded) >= (timeSpan * 60 * 1000)) {
                iter.remove();
            }
        }
        // The statistics are recomputed only if pruning removed something; otherwise the earlier
        // mean and deviation stay.
        if (initialSize - entryList.size() != 0) {
            updateDynamic();
        }
        // Becomes 0 when no entry lies inside the window.
        timeRecorded = firstTime;
        this.numRst = numRst;
        return getNumRst();
    }

    /*
     * Add an entry to entryList
     */
    @Override
    public void addEntry(RSTStat ent) {
        int nRst = 0;
        long firstTime = 0;
        entryList.add(ent);
        Iterator<RSTStat> iter = entryList.iterator();
        long time = Util.currentGMTTime();
        if (DasuManager.USE_SIMULATION) {
            time = Util.currentGMTTime() + InterferenceSimulator.getTimeTick() * 3 * 10 * 1000;
        }
        while (iter.hasNext()) {
            RSTStat rstat = iter.next();
            // Sums numRst of the entries in the window, ent included, as updateEntryList does.
            if ((time - rstat.timeRecorded) <= timeWindowSize * 60 * 1000) {
                if (firstTime == 0) {
                    firstTime = rstat.timeRecorded;
                }
                nRst += rstat.numRst;
            }
            if ((time - rstat.timeRecorded) >= (timeSpan * 60 * 1000)) {
                iter.remove();
            }
        }
        // entryLog is capped at 3 * maxNumEntries by dropping its oldest entry, and it is never
        // pruned by age.
        if (entryLog.size() == 3 * maxNumEntries) {
            entryLog.removeFirst();
        }
        entryLog.add(ent);
        updateDynamic();
        // The summary keeps ent's downloadId and peerIp but takes the window's first time and its
        // summed count.
        updateAll(new RSTStat(ent.downloadId, ent.peerIp, firstTime, nRst));
    }

    /**
     * updateAll updates the FactMeasurementRst's member variables using the
     * values contained in RstStat instance
     */
    @Override
    public void updateAll(RSTStat rstStat) {
        timeRecorded = rstStat.timeRecorded;
        downloadId = rstStat.downloadId;
        numRst = rstStat.numRst;
        if (DEBUG) {
            System.out.println("\nFactMeasurementRst");
            for (int i = 0; i < entryList.size(); i++) {
                System.out.println(entryList.get(i).timeRecorded + " did: " + entryList.get(i).downloadId + " peerIp: " + entryList.get(i).peerIp);
            }
            System.out.println();
        }
    }

    /**
     * Update the values of averageRst and its standard deviation using the
     * per-minute RST counts of the measurements contained in entryList
     */
    public void updateDynamic() {

        int rstSum = 0;
        for (RSTStat r : entryList) {
            rstSum += r.numRst;
        }
        // Divides by timeSpan rather than the entry count, so empty minutes pull the mean down; 20
        // RSTs over a 10-minute span give 2.0.
        float averageRst = (float) rstSum / timeSpan;

        // Bucket i holds the RSTs whose age rounds up to i minutes, for i from 1 to timeSpan.
        HashMap<Integer, Integer> perMinute = new HashMap<Integer, Integer>();
        for (int i = 1; i <= timeSpan; i++) {
            perMinute.put(i, 0);
        }

        long time = Util.currentGMTTime();
        if (DasuManager.USE_SIMULATION) {
            time = Util.currentGMTTime() + InterferenceSimulator.getTimeTick() * 3 * 10 * 1000;
        }
        int index = 0;
        Iterator<RSTStat> iter = entryList.iterator();
        while (iter.hasNext()) {
            RSTStat rstat = iter.next();
            // Age is rounded up to whole minutes, so 90 s gives 1.5 and lands in bucket 2; an age
            // of zero goes to bucket 1.
            index = (int) Math.ceil((time - rstat.timeRecorded) / 1000f / 60f);
            if (index == 0) {
                index++;
            }
            // Needs the entries to have been pruned to ages under timeSpan minutes, so each index
            // has a bucket; a missing bucket would unbox null here.
            perMinute.put(index, perMinute.get(index) + rstat.numRst);
            // An entry in the last minute of the span fills the window; the flag is only ever
            // set true here.
            if (index == timeSpan) {
                this.setWindowFull(true);
            }
        }
        float sdqDevSumRst = 0;
        for (int i = 1; i <= timeSpan; i++) {
            if (DEBUG) {
                System.out.println(averageRst + " " + perMinute.get(i));
            }
            // Population deviation over the timeSpan buckets: with buckets 4 and 0 the mean is 2,
            // the squared sum 8, divided by 2 gives 4, and its root is 2.
            sdqDevSumRst += Math.pow((averageRst - perMinute.get(i)), 2);
        }
        stdevRst = (float) Math.sqrt(sdqDevSumRst / timeSpan);
        this.averageRst = averageRst;
    }

    /**
     * @return the timeRecorded
     */
    public long getTimeRecorded() {
        return timeRecorded;
    }

    /**
     * @return the numRst
     */
    public int getNumRst() {
        return numRst;
    }

    /**
     * @return the downloadId
     */
    public long getDownloadId() {
        return downloadId;
    }

    /**
     * @return the averageRst
     */
    public Float getAverageRst() {
        return averageRst;
    }

    /**
     * @return the stdevRst
     */
    public Float getStdevRst() {
        return stdevRst;
    }

    /**
     * Unlike updateAll and updateDynamic, each setter notifies pcs listeners with the old and the
     * new value.
     */
    public void setTimeRecorded(Long timeRecorded) {
        Long temp = this.timeRecorded;
        this.timeRecorded = timeRecorded;
        pcs.firePropertyChange("timeRecorded", new Long(temp), new Long(timeRecorded));
    }

    public void setNumRst(Integer numRst) {
        Integer temp = this.numRst;
        this.numRst = numRst;
        pcs.firePropertyChange("numRst", new Integer(temp), new Integer(numRst));
    }

    public void setDownloadId(Long downloadId) {
        Long temp = this.downloadId;
        this.downloadId = downloadId;
        pcs.firePropertyChange("downloadId", new Long(temp), new Long(downloadId));
    }

    public void setAverageRst(float averageRst) {
        Float temp = this.averageRst;
        this.averageRst = averageRst;
        pcs.firePropertyChange("averageRst", new Float(temp), new Float(averageRst));
    }

    public void setStdevRst(float stdevRst) {
        Float temp = this.stdevRst;
        this.stdevRst = stdevRst;
        pcs.firePropertyChange("stdevRst", new Float(temp), new Float(stdevRst));
    }

}
