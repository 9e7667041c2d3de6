/*
 * Lists, serves and deletes the named data streams a task has stored in the TaskDataStore, under
 * /tasks/{taskId}/data. A stream name maps to stored entries distinguished by suffix: .json, .xml
 * or .ser. Spring picks the GET or DELETE handler for a name by matching the request's Accept
 * header against each handler's produces type. Reads copy the stored entry from the task's consume
 * handle straight into the response output stream.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.web.dto.TaskDataList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/tasks/{taskId}/data")
public class TaskDataController {
  private final TaskDataStore dataStore;

  @Autowired
  public TaskDataController(TaskDataStore dataStore) {
    this.dataStore = dataStore;
  }

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public TaskDataList listStreams(@PathVariable String taskId) {
    // Names from enumStreams are added, as returned, to the list the response DTO already holds,
    // so the DTO itself carries the result.
    TaskDataList response = new TaskDataList();
    List<String> streams = response.getStreams();
    for (String name : dataStore.enumStreams(taskId)) {
      streams.add(name);
    }
    return response;
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.GET, produces = "application/json")
  public void getStreamJson(@PathVariable String taskId, @PathVariable String name, HttpServletResponse response) throws IOException {
    OutputStream outputStream = response.getOutputStream();
    // The header is set explicitly because this handler writes the raw response instead of
    // returning a body. For example, name report with an Accept of application/json reads the
    // entry report.json.
    response.setHeader("content-type", "application/json");
    dataStore.getConsumeHandle(taskId).write(name + ".json", outputStream);
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.GET, produces = "application/xml")
  public void getStreamXml(@PathVariable String taskId, @PathVariable String name, HttpServletResponse response) throws IOException {
    OutputStream outputStream = response.getOutputStream();
    // XML twin of the JSON handler: name report reads the entry report.xml.
    response.setHeader("content-type", "application/xml");
    dataStore.getConsumeHandle(taskId).write(name + ".xml", outputStream);
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.GET, produces = "application/x-java-serialized-object")
  public void getStreamBinary(@PathVariable String taskId, @PathVariable String name, OutputStream outputStream) throws IOException {
    dataStore.getConsumeHandle(taskId).write(name + ".ser", outputStream);
  }

  @RequestMapping(method = RequestMethod.DELETE)
  @ResponseBody
  public void deleteStreams(@PathVariable String taskId) throws IOException {
    // Deletes the task's streams in one store call, with no per-format suffix involved.
    dataStore.deleteStreams(taskId);
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.DELETE, produces = "application/json")
  @ResponseBody
  public void deleteStreamJson(@PathVariable String taskId, @PathVariable String name) throws IOException {
    // Only the .json entry is removed, so .xml and .ser entries with the same name remain. The
    // Accept header decides which of the three delete handlers runs.
    dataStore.deleteStream(taskId, name + ".json");
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.DELETE, produces = "application/xml")
  @ResponseBody
  public void deleteStreamXml(@PathVariable String taskId, @PathVariable String name) throws IOException {
    // Removes only the .xml entry for this name.
    dataStore.deleteStream(taskId, name + ".xml");
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.DELETE, produces = "application/x-java-serialized-object")
  @ResponseBody
  public void deleteStreamBinary(@PathVariable String taskId, @PathVariable String name) throws IOException {
    // Removes only the .ser entry for this name.
    dataStore.deleteStream(taskId, name + ".ser");
  }
}
