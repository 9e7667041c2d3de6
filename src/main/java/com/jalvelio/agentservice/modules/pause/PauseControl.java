/*
 * Implements pause points as entries in a pause directory under the install dir. A point is active
 * when an entry there starts with its name, and an optional suffix after the name sets a fixed
 * sleep. hit blocks the calling thread either for that sleep or, with no suffix, until the entry
 * named exactly after the point is removed. Meanwhile it publishes the point in a volatile field
 * so other threads can see what is paused. addPoint, removePoint and reset create or delete those
 * entries.
 */
package com.jalvelio.agentservice.modules.pause;

import com.jalvelio.agentframework.pause.PausePoint;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.invoke.constructs.OutParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

class PauseControl {
    private static final Logger log = Logger.getLogger(PauseControl.class);

    /**
     * Set for the duration of a hit and cleared in its finally block; volatile because other
     * threads, through PauseService, read it.
     */
    private volatile PausePoint hitPoint = null;

    public PausePoint getHitPoint() {
        return hitPoint;
    }

    public void hit(PausePoint point) throws InterruptedException {

        final OutParam<Long> sleep = new OutParam<>();
        if (!isActive(point, sleep))
            return;

        log.info("Active pause point hit: " + point.getPointName());

        try {

            hitPoint = point;
            // A suffix that parses to zero also selects the lock-file branch, the same as having
            // no suffix.
            if (sleep.get() != 0L)
                Thread.sleep(sleep.get());
            else {
                File lockFile = getLockFile(point);
                // Polls every 100 ms until the entry is deleted, for example by removePoint or
                // reset; an interruption ends the wait by throwing InterruptedException out of
                // hit.
                while (lockFile.exists()) {
                    Thread.sleep(100L);
                }
            }
        } finally {
            hitPoint = null;
        }
    }

    /**
     * Parses a suffix: a trailing m means minutes, s means seconds, and anything else means
     * milliseconds. For example, 2m gives 2*1000*60 = 120000, and 5s gives 5000. A non-numeric
     * suffix makes Long.valueOf throw NumberFormatException.
     */
    private long timeFormat(String time) {
        if (time.endsWith("m")){
            time = time.substring(0, time.length()-1);
            long t = Long.valueOf(time);
            System.out.printf("Going to wait for %d minutes", t);
            return t*1000*60;
        }
        else if (time.endsWith("s")) {
            // use seconds
            time = time.substring(0, time.length()-1);
            long t = Long.valueOf(time);
            System.out.printf("Going to wait for %d seconds", t);
            return t*1000L;
        }
        else{
            long t = Long.valueOf(time);
            System.out.printf("Going to wait for %d milliseconds", t);
            return t;
        }
    }

    private File getPauseDir() {
        File installDir = Files.getInstallDir();
        return new File(installDir, "pause");
    }

    private File getLockFile(PausePoint point) {
        String name = point.getPointName();
        return new File(getPauseDir(), name);
    }

    public boolean isActive(PausePoint point) {
        final OutParam<Long> sleep = new OutParam<>();
        return isActive(point, sleep);
    }

    private boolean isActive(PausePoint point, OutParam<Long> sleep) {
        String[] children = getPauseDir().list();
        if (children == null) {
            return false;
        }

        String name = point.getPointName();
        boolean found = false;

        sleep.set(0L);

        // Every entry is examined, and the last matching entry with a suffix, in the order list
        // returns them, sets the sleep. For a point named X, an entry X30s yields 30000 ms, while
        // a bare entry X leaves the sleep at 0.
        for (String filename : children) {
            if (filename.startsWith(name)) {
                found = true;
                // take time extension, if there is one
                if(filename.length() != name.length()) {
                    String sleepText = filename.substring(name.length());
                    long t = timeFormat(sleepText);
                    sleep.set(t);
                }
            }
        }
        return found;
    }

    public boolean addPoint(PausePoint pausePoint) {
        final File lockFile = getLockFile(pausePoint);
        // Creates the entry as a directory, creating the pause directory too if needed, and
        // reports true when it already exists.
        return lockFile.exists() ? true : lockFile.mkdirs();
    }

    public boolean removePoint(PausePoint pausePoint) {
        final File lockFile = getLockFile(pausePoint);
        return !lockFile.exists() ? true : FileUtils.deleteQuietly(lockFile);
    }

    public boolean reset() {
        final File pauseDir = getPauseDir();
        // Deleting the whole directory deactivates every point and also releases any thread
        // polling in hit.
        return !pauseDir.exists() ? true : FileUtils.deleteQuietly(pauseDir);
    }

    public List<PausePoint> getActivePoints() {
        final List<PausePoint> points = new ArrayList<>();
        for (PausePoint point : PausePoint.values()) {
            if (isActive(point)) {
                points.add(point);
            }
        }
        return points;
    }

    public List<PausePoint> getAvailablePoints() {
        return Arrays.asList(PausePoint.values());
    }
}
