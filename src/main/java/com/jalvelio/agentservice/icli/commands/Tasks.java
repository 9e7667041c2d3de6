/*
 * Implements the interactive command-line commands for service tasks: it inspects the queue and
 * the current backup, reads logs, status and results, monitors or cancels work, and lists, copies
 * out or deletes a task's stored data streams. Each exec method gets its input and output plus
 * whichever service objects it declares, and keeps no state of its own. Live state comes from
 * ServiceImpl. Tracked tasks are looked up through TaskResultProvider and TaskTracker by tracking
 * ID. Stream commands check that the ID is tracked before they touch TaskDataStore.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backup.BackupTypeId;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.tasks.dto.TaskLogEntry;
import com.jalvelio.agentframework.tasks.dto.TaskLogLevel;
import com.jalvelio.agentframework.tasks.dto.TaskLogPage;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;
import com.jalvelio.agentframework.tasks.dto.TaskStatusActive;
import com.jalvelio.agentframework.tasks.dto.TaskStatusCompleted;
import com.jalvelio.agentframework.tasks.dto.TaskStatusQueued;
import com.jalvelio.agentframework.tasks.dto.TaskStatusValueVisitor;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.backup.BackupTask;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.agentservice.icli.helpers.TaskMonitor;
import com.jalvelio.agentservice.icli.printers.BeanSuccessPrinter;
import com.jalvelio.agentservice.icli.printers.JaxbSuccessPrinter;
import com.jalvelio.agentservice.icli.printers.JsonSuccessPrinter;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.util.text.HtmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@IcliDocBrief("Operations relating to the service task queue")
public class Tasks 
{
	/**
	 * Writes one task as name/value lines, taking the simple class name as the task name; message
	 * and sub-task text are stripped of HTML before printing.
	 */
	private void outputTaskInfo(Task task, IcliOutput o) throws IOException
	{
		o.writeNvpLine("Task Name", task.getClass().getSimpleName());
		o.writeNvpLine("Task ID", task.getTaskId());
		o.writeNvpLine("Error Code", task.getTaskErrorCode());
		o.writeNvpLine("Message", HtmlUtils.stripHtml( task.getTaskMessage() ));
		o.writeNvpLine("Busy With", HtmlUtils.stripHtml( task.getSubTaskDescription() ));
	}
	
    @IcliDocBrief("Shows info on the current task and other tasks in the queue")
    public void execQueue( IcliInput i, IcliOutput o, ServiceImpl service ) throws IOException
    {
    	Task task = service.getCurrentTask();
    	// A null current task or one with ID 0 both count as an empty queue, so the loop below
    	// only runs when a real task is active.
    	if ( null == task || task.getTaskId() == 0 )
    	{
    		o.writeLine( "No tasks in the queue" );
    	}
    	else
    	{
    		// The current task is printed first, then each task from getTasks, with a record
    		// separator written before each one so every task forms its own block.
    		outputTaskInfo(task, o);
    		for ( Task e : service.getTasks() )
    		{
	            o.writeRecordSeparator();
	            outputTaskInfo(e, o);
    		}
    	}
	}
    
    @IcliDocBrief("Gets info on the current backup")
    public void execCurrentBackup(IcliInput i, IcliOutput o, ServiceImpl service) throws IOException
    {
    	AbstractServiceTask task = service.getCurrentTask();
    	// A null current task fails the instanceof test, so an idle service reports "Backup" as
    	// false.
    	if (task instanceof BackupTask)
    	{
    		o.writeNvpLine("Backup", "true");
    		if (((BackupTask) task).getTypeId() == BackupTypeId.SCHEDULED_BACKUP)
    		{
    			o.writeNvpLine("Scheduled", "true");
    		}
    		else
    		{
    			o.writeNvpLine("Scheduled", "false");
    		}
    	}
    	else
    	{
    		o.writeNvpLine("Backup", "false");
    	}
    }
    
    @IcliDocBrief( "Returns the logs for a given task ID, else returns logs for the current service task" )
    @IcliUsage( "[<Task-Tracking-ID> <Info|Warn|Error>]" )
    @IcliUsageExample( "Task-1364394130550" )
    public void execLogs( IcliInput i, IcliOutput o, TaskResultProvider taskTracker, ServiceImpl service ) throws IOException
    {
    	List<String> args = i.getArgs();
    	// With a tracking ID, logs come from the tracker at the requested level; without one, the
    	// service's recent in-memory messages are shown.
    	if ( args.size() > 0 )
    	{
    		TaskLogLevel level = TaskLogLevel.INFO;
    		
    		if (args.size() > 1)
    		{
    			// The level defaults to INFO and is only replaced when a second argument is given;
    			// the text is passed to fromValue as typed.
    			level = TaskLogLevel.fromValue(args.get(1));
    		}
    		
	    	// Requests the page starting at entry 0 with a page argument of 1000.
	    	TaskLogPage page = taskTracker.getTaskLogPage( args.get(0), level, 0, 1000 );
	    	
	    	// A first entry index of -1 is the "no logs" marker checked here.
	    	if ( page.getFirstEntryIndex() == -1 )
	    	{
	    		o.writeLine( "No logs available" );
	    	}
	    	else
	    	{
	    		for ( TaskLogEntry e : page.getEntries() )
	    		{
	    			o.writeNvpLine( e.getLevel().value(), e.getMessage() );
	    		}
	    		o.writeLine();
	    	}
    	}
    	else 
    	{
	    	List<String> messages = service.getLastMessages();
	    	
	    	for ( String s : messages )
	    	{
	    		// Drops a two-character prefix whose second character is a colon, e.g. "I:Started"
	    		// prints as "Started"; a string of two characters or fewer is left whole.
	    		if (( s.length() > 2 ) && (s.charAt(1) == ':'))
	    		{
	    			s = s.substring(2);
	    		}
	    		o.writeLine(HtmlUtils.stripHtml(s));
	    	}
	    	o.writeLine();
	    }
    }

    @IcliDocBrief( "Monitors the currently running service task" )
    public void execMonitor( IcliInput i, IcliOutput o, ServiceImpl service ) throws IOException
    {
		// Both branches end at "Service idle": when a task is running, the empty-bodied loop spins
		// until the monitor reports it is no longer alive, and only then falls through.
		if ( service.getCurrentTask().getTaskId() != 0 )
		{
	    	TaskMonitor monitor = new TaskMonitor( o, service, service.getCurrentTask() );
	    	while ( monitor.isAlive() );
    	}
		o.writeLine( "Service idle" );
    }
    
	@IcliDocBrief( "Cancels the task of the given task ID if provided, otherwise the currently running task" )
	@IcliUsage( "[Task Tracking ID]" )
    public void execCancel( IcliInput i, IcliOutput o, ServiceImpl service, TaskProcessor processor ) throws IOException
    {
    	List<String> args = i.getArgs();
    	// An explicit tracking ID is cancelled through the task processor, which returns the
    	// message to print; with no ID, the service's current task gets a cancel request and the
    	// command does not wait for the outcome.
    	if ( args.size() > 0 )
    	{
    		String trackingId = args.get(0);
	    	String result = processor.cancelTask(trackingId);
    		o.writeLine(result);
    	}
    	else
    	{
	    	service.cancelTask();
	    	o.writeLine( "Cancel request sent" );
    	}
    }
    
	@IcliDocBrief( "Returns the status of the given task ID" )
	@IcliUsage( "<Task Tracking ID>" )
	@IcliUsageExample( "Task-1364394130550" )
    public void execStatus( IcliInput i, IcliOutput o, TaskResultProvider taskTracker ) throws IOException
    {
    	List<String> args = i.getArgs();
    	if ( args.size() > 0 )
    	{
	    	TaskStatus status = taskTracker.getTaskStatus(args.get(0));
	    	
	    	if ( null == status )
	    	{
	    		o.writeLine( "Task status unavailable" );
	    		return;
	    	}
	    	
	    	// The visitor methods cannot throw the checked IOException, so the first write failure
	    	// is parked here and rethrown after accept returns.
	    	final AtomicReference<IOException> exceptionReference = new AtomicReference<IOException>( null );

	    	status.getValue().accept( new TaskStatusValueVisitor()
			{
				private void writeLine(String line)
				{
		    		try
		    		{
		    			o.writeLine( line );
		    		} 
		    		catch (IOException ex) 
		    		{
		    			// Later writes still run after a failure, and each new failure replaces
		    			// the stored exception, so the last one is rethrown.
		    			exceptionReference.set( ex );
		    		}
				}
				
				@Override
				public void visit(TaskStatusQueued subject) 
				{
					writeLine( "Queued" );
				}

				@Override
				public void visit(TaskStatusActive subject) 
				{
					writeLine( "Running" );
				}
	
				@Override
				public void visit(TaskStatusCompleted subject) 
				{
					writeLine( "Completed" );
				}
			});
	
			IOException exception = exceptionReference.get();
			if ( null != exception ) throw exception;
    	}
    	else
    	{
    		o.writeLine( "Please specify a task tracking ID" );
    	}
    }

	@IcliDocBrief( "Returns the results of a completed task, given a task ID" )
	@IcliUsage( "<Task Tracking ID> [xml|json]" )
    public void execResult( IcliInput i, IcliOutput o, TaskResultProvider taskTracker ) throws IOException
    {
    	String trackingId = i.getArg(0, "");
        String format = i.getArg(1, "");
        
        // The match is case-sensitive and anything other than "json" or "xml", including no
        // argument, uses the bean printer; a missing tracking ID reaches handleResult as an empty
        // string.
        if (format.equals("json"))
        {
            IcliTasks.handleResult(trackingId, o, taskTracker, new JsonSuccessPrinter());
        } else if (format.equals("xml")) 
        {
            IcliTasks.handleResult(trackingId, o, taskTracker, new JaxbSuccessPrinter());
        } 
        else
        {
            IcliTasks.handleResult(trackingId, o, taskTracker, new BeanSuccessPrinter());
        }
    }

    @IcliDocBrief( "Lists the data streams of a task" )
	@IcliUsage( "<Task Tracking ID>" )
    public void execStreams( IcliInput i, IcliOutput o, TaskDataStore repo, TaskTracker tracker ) throws IOException
    {
    	String trackingId = i.getArg(0, "");
    	if (trackingId.isEmpty())
    	{
    		o.writeErrorLine("Please specify a tracking ID");
    	} 
    	else if (tracker.isTrackingTask(trackingId))
    	{
    		// The flag records whether enumStreams yielded anything, so a task with no streams
    		// still produces one blank line of output.
    		boolean any = false;
    		for ( String streamName : repo.enumStreams(trackingId) )
    		{
    			o.writeLine(streamName);
    			any = true;
    		}
    		if (!any)
    		{
    			o.writeLine();
    		}
    	}
    	else
    	{
    		o.writeErrorLine("No such task is being tracked.");
		}
    }
    
    @IcliDocBrief( "Stream data from a task" )
	@IcliUsage( "<Task Tracking ID> <stream-name> <path>" )
    public void execGetStream( IcliInput i, IcliOutput o, TaskDataStore repo, TaskTracker tracker ) throws IOException
    {
    	String trackingId = i.getArg(0, "");
    	if (trackingId.isEmpty())
    	{
    		o.writeErrorLine("Please specify a tracking ID");
    		return;
    	} 

    	String streamName = i.getArg(1, "");
    	if (streamName.isEmpty())
    	{
    		o.writeErrorLine("Please specify a stream name");
    		return;
    	} 

    	String streamPath = i.getArg(2, "");
    	if (streamPath.isEmpty())
    	{
    		o.writeErrorLine("Please specify a path");
    		return;
    	} 

    	if (tracker.isTrackingTask(trackingId))
    	{
    		// The stream named on the command line is opened from the task's consume handle and
    		// closed by try-with-resources even if the copy fails.
    		try (InputStream inputStream = repo.getConsumeHandle(trackingId).open(streamName))
			{
    			// Files.copy without options refuses to overwrite an existing target file; that
    			// failure, like any other exception here, is reported as an error line instead of
    			// propagating.
    			Files.copy(inputStream, Paths.get(streamPath));
			} 
    		catch (Exception e)
    		{
    			o.writeErrorLine("Error copying stream to disk: " + e.getMessage());
    		}
    	}
    	else
    	{
    		o.writeErrorLine("No such task is being tracked.");
		}
    	// The blank line is written on every path that gets past the argument checks, including
    	// the error paths.
    	o.writeLine();
    }
    
    @IcliDocBrief( "Deletes all the streams for a task" )
	@IcliUsage( "<Task Tracking ID> [stream-name]" )
    public void execStreamDelete( IcliInput i, IcliOutput o, TaskDataStore repo, TaskTracker tracker ) throws IOException
    {
    	String trackingId = i.getArg(0, "");
    	String streamName = i.getArg(1, "");
    	if (trackingId.isEmpty())
    	{
    		o.writeErrorLine("Please specify a tracking ID");
    	} 
    	else if (tracker.isTrackingTask(trackingId))
    	{
			try
			{
				// An empty second argument deletes every stream of the task; otherwise only the
				// named stream is deleted.
				if ( streamName.isEmpty() )
				{
					//all streams for task
					repo.deleteStreams(trackingId);
				} 
				else 
				{
					repo.deleteStream(trackingId, streamName);
				}
				
				o.writeLine();
			}
			catch ( IOException e )
			{
				// Only IOException from the delete is caught and reported; the blank success line
				// above is skipped in that case.
				o.writeErrorLine("Could not delete task streams: " + e.getMessage());
            }
    	}
    	else
    	{
    		o.writeErrorLine("No such task is being tracked.");
		}
    }    
}
