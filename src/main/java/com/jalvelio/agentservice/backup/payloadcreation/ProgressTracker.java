package com.jalvelio.agentservice.backup.payloadcreation;

/**
 * Keeps a ring of up to 60 timestamped positions and derives a rate from the oldest and newest of
 * them. record appends samples, and once the ring is full it replaces the newest sample instead of
 * adding when samples come less than a second apart. getSpeed returns NaN until the history is
 * long and steady enough, and wipes the history when the position has not moved for 2.5 seconds.
 * Both public methods are synchronized on the instance.
 */
class ProgressTracker {
    private final ProgressRecording[] recordings = new ProgressRecording[60];
    private int size;

    private static final long FLAT_LINE_PERIOD = 2500L;

    /**
     * Array index of the oldest sample (the tail); it stays 0 until the ring fills, then moves
     * forward one slot per add.
     */
    private int lastIndex = 0;

    private void clear() {
        this.lastIndex = 0;
        this.size = 0;
    }

    ProgressTracker() {
        this.size = 0;
    }

    private ProgressRecording getRecordingRelativeToHead(int index) {
        if (index >= this.size) {
            throw new IndexOutOfBoundsException("get"); //NOPMD
        }
        // Counts back from the newest sample: with lastIndex 5 and size 60, index 0 maps to slot
        // (5 + 59) % 60 = 4, the slot just before the tail.
        return this.recordings[(this.lastIndex + this.size - 1 - index) % this.recordings.length];
    }
    private ProgressRecording getRecordingRelativeToTail(int index) {
        if (index >= this.size) {
            throw new IndexOutOfBoundsException("get"); //NOPMD
        }
        return this.recordings[(this.lastIndex + index) % this.recordings.length];
    }

    private ProgressRecording getTail() {
        return getRecordingRelativeToTail(0);
    }

    private ProgressRecording getHead() {
        return getRecordingRelativeToHead(0);
    }
    private ProgressRecording getPreviousHead() {
        return getRecordingRelativeToHead(1);
    }

    private void setHead(ProgressRecording value) {
        this.recordings[(this.lastIndex + this.size - 1) % this.recordings.length] = value;
    }

    private boolean isFull() {
        return (this.size == this.recordings.length);
    }

    private void add(ProgressRecording recording) {
        if (!isFull()) {
            this.recordings[this.size] = recording;
            this.size++;
        } else {
            // When full, advancing lastIndex drops the oldest sample, and setHead then writes into
            // the slot it vacated.
            this.lastIndex = (this.lastIndex + 1) % this.recordings.length;
            setHead(recording);
        }
    }
    public synchronized void record(long position) {
        long now = System.currentTimeMillis();
        ProgressRecording recording = new ProgressRecording(now, position);
        if (!isFull()) {
            add(recording);
        } else {
            // Once the ring is full, a sample less than 1000 ms after the second-newest one
            // replaces the newest instead of pushing out older history.
            if (now - getPreviousHead().getTime() < 1000L) {
                setHead(recording);
            } else {
                add(recording);
            }
        }
    }
    /**
     * Walks from newest to oldest: a different position means movement, while reaching a sample
     * with the same position at least 2500 ms older than the head means a stall.
     */
    private boolean isFlatLined() {
        ProgressRecording head = getHead();
        for (int i = 1; i < this.size; i++) {
            ProgressRecording recording = getRecordingRelativeToHead(i);
            if (head.getPosition() != recording.getPosition()) {
                return false;
            }
            if (head.getTime() - recording.getTime() >= FLAT_LINE_PERIOD) {
                return true;
            }
        }
        return false;
    }

    private boolean isStable(long elapsed) {
        if (elapsed < 1000L) {
            return false;
        }
        // Rejects spans over 2500 ms times 60 slots, which is 150000 ms, as well as spans under
        // one second.
        if (elapsed > 2500 * this.recordings.length) {
            return false;
        }
        return true;
    }

    public synchronized double getSpeed() {
        if (this.size <= 3) {
            return Double.NaN;
        }
        if (isFlatLined()) {
            // Clearing after a stall means later speeds come only from samples recorded after this
            // point.
            clear();
            return Double.NaN;
        }
        ProgressRecording head = getHead();
        ProgressRecording tail = getTail();
        long elapsed = head.getTime() - tail.getTime();
        if (!isStable(elapsed)) {
            return Double.NaN;
        }
        long processed = head.getPosition() - tail.getPosition();
        // With the tail at 0 ms and position 0 and the head at 4000 ms and position 2,000,000,
        // this gives 2,000,000 / 4.0 = 500,000 per second.
        return processed / (elapsed / 1000.0D);
    }
}
