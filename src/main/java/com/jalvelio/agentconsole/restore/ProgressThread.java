package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.tasks.GenericTask;

/**
 * Thread for the progress display window
 * 
 * The work done inside a thread must do periodic Thread.isInterrupted()
 * calls to see if the thread should terminate
 * 
 */

class ProgressThread extends Thread {
    /**
     * Must be set, by constructor or setTask, before start. A null task makes run throw.
     */
    private GenericTask task; //specific restore task

    public ProgressThread(GenericTask task) {
        super("ProgressThread");
        this.task = task;
    }
    
    
    public ProgressThread() {
        super("ProgressThread");
    }
    
    public void run() {
         task.doTask();
    }
    
    /**
     * Takes effect only if called before the thread starts.
     */
    public void setTask(GenericTask task){
    	this.task = task;
    }

}
