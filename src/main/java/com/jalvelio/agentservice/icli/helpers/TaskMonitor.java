/*
 * A background thread that echoes a task's progress to ICLI output. It prints the task message,
 * then every 200 ms prints a dot while the sub-task description is unchanged, or a new line with
 * the new description when it changes. It stops once the service no longer reports the task as
 * queued or running. The thread starts itself from the constructor.
 */
package com.jalvelio.agentservice.icli.helpers;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentservice.ServiceImpl;

import org.apache.log4j.Logger;

public class TaskMonitor extends Thread{
  private static final Logger log = Logger.getLogger(TaskMonitor.class);
  private IcliOutput o;
  private ServiceImpl service;
  private AbstractServiceTask task;
  private String message="";
  public TaskMonitor(IcliOutput o, ServiceImpl service,AbstractServiceTask task) {
    super("TaskMonitor");
    this.o=o;
    this.service=service;
    this.task=task;
    start();
  }
  @Override
  public void run() {
    try {
      message = task.getTaskMessage();
      o.write("\n" + message);
      while(service.queuedOrRunning(task)){
        Thread.sleep(200);
        if(message.equalsIgnoreCase(task.getSubTaskDescription())){
          o.write(".");
        }else{
          message=task.getSubTaskDescription();
          o.write("\n"+message);
        }
        o.getWriter().flush();
      }
      // Prints the final task message only when it differs, ignoring case, from the last line
      // shown.
      if(!message.equalsIgnoreCase(task.getTaskMessage())){
        o.writeLine("\n"+task.getTaskMessage());
      }
      o.getWriter().flush();
    } catch (Exception e) {
      log.error("Task monitor encountered an unexpected error.",e);
    }
  }
}
