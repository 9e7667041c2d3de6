/*
 * Copies a set of files into the task data store under their file names plus ".ser". Files in the
 * managed list are read fully and written at once through handle.create, while unmanaged ones are
 * registered as stream items that read from their original paths when the store asks. A failure on
 * one managed file is logged and skipped; any other failure ends the task with a logged error.
 */
package com.jalvelio.agentservice.modules.tests;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskDataItem;
import com.jalvelio.agentframework.tasks.TaskDataStoreProduceHandle;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentservice.logging.BasicTaskLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;

@TaskId(43)
@TaskPriority(999)
public class DataTask extends AbstractServiceTask {
	private static final Logger log = Logger.getLogger(DataTask.class);
	
    /**
     * Writes the progress lines shown for this task, while log receives the stack traces.
     */
    private final BasicTaskLogger logger = new BasicTaskLogger(progressLog, null);
    
    /**
     * Unique per instance, so equals and hashCode treat two tasks as equal only when they are the
     * same object, even with the same lists.
     */
    private final Object id = new Object();
	
    private final List<String> managed;
    private final List<String> unmanaged;
    
    /**
     * Keeps the given lists as passed; they are only iterated when doTask runs.
     */
    public DataTask(List<String> managed, List<String> unmanaged) {
    	super(999);
    	this.managed = managed;
    	this.unmanaged = unmanaged;
    }
    
    @Override
    public void doTask() {
    	try {
	    	TaskDataStoreProduceHandle handle = getTaskDataStoreProduceHandle();
	    	for(String s : managed) {
	            logger.prlog("Adding cached data to repo: " + s);
	            Path path = Paths.get(s);
	            // The entry name is only the final path element plus ".ser", so two paths with the
	            // same file name produce the same name.
	            try(OutputStream outputStream = handle.create(path.getFileName().toString() + ".ser")) {
                	
                	// Loads the whole file into memory before writing it.
                	byte[] bytes = Files.readAllBytes(path);
                	outputStream.write(bytes);
                	outputStream.flush();
	            } catch(Exception e) {
	                logger.prlogErr("Error writing data to repo: " + e.getMessage());
	                log.error(String.format("Error writing %s to repo", path.toString()), e);
	            }
	    	}
	    	for(String s : unmanaged) {
	            logger.prlog("Adding external data to repo: " + s);
	            Path path = Paths.get(s);
	            // Nothing is read here; the item copies from path later, and its delete does
	            // nothing, so the source file stays.
	            handle.addStream(path.getFileName().toString() + ".ser", new TaskDataItem() {
					
					@Override
					public void write(OutputStream output) throws IOException {
						Files.copy(path, output);
					}
					
					@Override
					public InputStream openInputStream() throws IOException {
						return Files.newInputStream(path);
					}
					
					@Override
					public void delete() throws IOException {
						//nop
					}
				});
	    	}
	    	logger.prlog("Data task completed");
    	} catch(Exception e) {
            logger.prlogErr("Error executing task: " + e.getMessage());
            log.error("Error executing task: ", e);
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataTask)) {
            return false;
        }
        DataTask logTask = (DataTask) o;
        return id.equals(logTask.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
