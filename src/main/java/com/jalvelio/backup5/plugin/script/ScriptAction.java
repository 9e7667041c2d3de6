package com.jalvelio.backup5.plugin.script;

import com.jalvelio.util.setting.PropertiesWrapper;
import com.jalvelio.util.text.PropertiesUtils;

/**
 * Stores the information necessary to run a Script by: 
 * - executable name
 * - working directory
 * - parameters
 * - event (when to run a Script)
 * - wait for process termination or ignore it
 */
public class ScriptAction
{
  private String name = "";
  private boolean waitfor = false;
  private boolean abortNotZero = false;
  private String binary = "";
  private String workDir = "";
  private String params = "";
  private int eventID;
  private boolean enabled = true;

  public ScriptAction()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isWaitfor()
  {
    return waitfor;
  }

  public void setWaitfor(boolean waitfor)
  {
    this.waitfor = waitfor;
  }

  public boolean isAbortNotZero()
  {
    return abortNotZero;
  }

  public void setAbortNotZero(boolean abortNotZero)
  {
    this.abortNotZero = abortNotZero;
  }

  public String getBinary()
  {
    return binary;
  }

  public void setBinary(String binary)
  {
    this.binary = binary;
  }

  public String getWorkDir()
  {
    return workDir;
  }

  public void setWorkDir(String workDir)
  {
    this.workDir = workDir;
  }

  public String getParams()
  {
    return params;
  }

  public void setParams(String params)
  {
    this.params = params;
  }

  public int getEventID()
  {
    return eventID;
  }

  public void setEventID(int eventID)
  {
    this.eventID = eventID;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Parse an action from a string
   *
   * @param actionString
   * @return A scriptaction, with defaults for any missing values
   */
  public static ScriptAction parseAction(String actionString)
  {
    PropertiesWrapper props = new PropertiesWrapper(PropertiesUtils.delimitedToProperties(actionString, ","));
    ScriptAction action = new ScriptAction();
    action.setName(props.getString("name", ""));
    action.setBinary(props.getString("binary", ""));
    action.setWorkDir(props.getString("workDir", ""));
    action.setEventID(props.getInt("eventID", 0));
    action.setWaitfor(props.getBoolean("waitFor", false));
    action.setParams(props.getString("params", ""));
    action.setAbortNotZero(props.getBoolean("abortNotZero", false));
    action.setEnabled(props.getBoolean("enabled", true));
    return action;
  }

  /**
   * Create a format string that can be parsed using ScriptAction.parseAction()
   *
   * @return A string-representation of the Action.
   */
  public String buildString()
  {
    return "name=" + escape(name) + ",binary=" + escape(binary) + ",params=" + escape(params) +
           ",workDir=" + escape(workDir) + ",eventID=" + eventID + ",waitFor=" + waitfor +
           ",abortNotZero=" + abortNotZero + ",enabled=" + enabled;
  }

  /** A value as buildString writes it: its commas doubled, which parseAction reads back as one. */
  private static String escape(String value)
  {
    return String.valueOf(value).replace(",", ",,");
  }

  @Override
  public String toString()
  {
    return name;
  }
}
