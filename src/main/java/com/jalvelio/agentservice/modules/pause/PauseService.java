/*
 * RPC facade for the pause handler. It converts point names to PausePoint through fromName,
 * delegates to the shared PauseControl, and turns the results back into names. The two pause
 * overloads instead submit a PauseTask to the TaskProcessor, waiting either on a file path or on a
 * number of seconds. They return the processor's result string, or an empty string when submission
 * throws.
 */
package com.jalvelio.agentservice.modules.pause;

import com.jalvelio.agentframework.pause.PausePoint;
import com.jalvelio.agentframework.xmlrpc.RpcImplemented;
import com.jalvelio.agentservice.tasks.TaskProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@RpcImplemented(handler = "pause")
public class PauseService {
    private static final Logger log = Logger.getLogger(PauseService.class);
    private final PauseControl control;
    private TaskProcessor processor;

    public PauseService(PauseControl control, TaskProcessor processor) {
        this.control = control;
        this.processor = processor;
    }

    public boolean isPaused() {
        // True while a thread is blocked in PauseControl.hit; a running PauseTask does not affect
        // this.
        return control.getHitPoint() != null;
    }

    public String getHitPoint() {
        final PausePoint point = control.getHitPoint();
        return point == null ? null : point.getPointName();
    }

    public boolean isActive(String pausePoint) {
        return control.isActive(PausePoint.fromName(pausePoint));
    }

    public boolean addPoint(String pausePoint) {
        return control.addPoint(PausePoint.fromName(pausePoint));
    }

    public boolean removePoint(String pausePoint) {
        return control.removePoint(PausePoint.fromName(pausePoint));
    }

    public boolean reset() {
        return control.reset();
    }

    public List<String> getActivePoints() {
        final List<String> names = new ArrayList<>();
        for (PausePoint point : control.getActivePoints()) {
            names.add(point.getPointName());
        }
        return names;
    }

    public List<String> getAvailablePoints() {
        final List<String> names = new ArrayList<>();
        for (PausePoint point : control.getAvailablePoints()) {
            names.add(point.getPointName());
        }
        return names;
    }

    public String pause(String pathToFile) {
        try {
            // A null timeout means the task ends only when the file is deleted or the thread is
            // interrupted.
            return processor.executeTask(new PauseTask(pathToFile, null));
        } catch (Exception e) {
            log.error(String.format("Error starting pause task"), e);
        }
        return "";
    }

    public String pause(int timeoutInSeconds) {
        try {
            // A null path means only the timeout or an interruption ends the wait.
            return processor.executeTask(new PauseTask(null, timeoutInSeconds));
        } catch (Exception e) {
            log.error(String.format("Error starting pause task"), e);
        }
        return "";
    }
}
