/*
 * Exposes the user settings map as a small REST resource under /settings. GET lists all entries or
 * reads one, PUT stores a string value given either as a path segment or as the request body, and
 * DELETE removes a key. Every handler works on the single UserSettings instance held since
 * construction, so a change is visible to later requests on this controller.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * User settings controller
 */
@SuppressWarnings({
    "SingleElementAnnotation",
    "WeakerAccess"
})
@Controller
@RequestMapping("/settings")
public class SettingsController {
  private final UserSettings userSettings;

  // The no-argument constructor loads the settings from BackupCoreFactory; the other constructor
  // accepts them directly.
  public SettingsController() {
    userSettings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
  }

  @SuppressWarnings("WeakerAccess")
  public SettingsController(UserSettings userSettings) {
    this.userSettings = userSettings;
  }

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public Iterable<String> list() {
    // Each entry becomes key=value using the value's string form. For example, key retries holding
    // 3 is listed as retries=3.
    List<String> entries = new ArrayList<>();
    for (Map.Entry<String, Object> entry : userSettings.entrySet()) {
      entries.add(entry.getKey() + "=" + entry.getValue());
    }
    return entries;
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.GET)
  @ResponseBody
  public String get(@PathVariable String name) {
    return userSettings.get(name).toString();
  }

  // The value must fit in a single path segment, so it cannot contain a slash; the body variant
  // below accepts such values. Both PUT handlers answer 204 with no body.
  @RequestMapping(value = "/{name}/{value}", method = RequestMethod.PUT)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void putViaParam(@PathVariable String name, @PathVariable String value) {
    userSettings.put(name, value);
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.PUT)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void putViaBody(@PathVariable String name, @RequestBody String value) {
    // The request body is bound as the raw string and stored under the name exactly as received.
    userSettings.put(name, value);
  }

  @RequestMapping(value = "/{name}", method = RequestMethod.DELETE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void delete(@PathVariable String name) {
    // Answers 204 after calling remove, whether or not the name was present.
    userSettings.remove(name);
  }
}
