/*
 * Text commands under the "script" path that read and extend the scripts the plug-in keeps in user
 * settings. Listing and showing load the saved actions through ScriptPlugin.loadScriptActions. The
 * hidden import command parses a "label: value" file into a ScriptAction and appends it as the
 * next numbered setting. The labels execShow writes, lowercased, are the keys
 * parseScriptActionFile looks up.
 */
package com.jalvelio.backup5.plugin.script;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliPath;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IcliPath("script")
@IcliDocBrief("Script plug-in commands")
public class ScriptIcli
{
  
  @IcliDocBrief("List all configured scripts")
  public void execLs(IcliInput input, IcliOutput output)
      throws IOException
  {
    // Names are written one per line in stored order and followed by one empty line; with no
    // scripts, only the empty line is printed.
    List<ScriptAction> actions = ScriptPlugin.loadScriptActions();
    
    for (ScriptAction action : actions)
    {
      output.writeLine(action.getName());
    }
    output.writeLine();    
  }
  
  @IcliDocBrief("List all configured scripts")
  public void execLsEvents(IcliInput input, IcliOutput output)
      throws IOException
  {
    try
    {
      // Each public int constant of BackupEvent is written as a name and value pair. getInt(null)
      // reads a static field, and the first exception writes its message and ends the listing.
      Field[] fields = BackupEvent.class.getFields();
      for (Field field : fields)
      {
        if (Modifier.isPublic(field.getModifiers())
            && field.getType() == int.class)
        {
          output.writeNvpLine(field.getName(), field.getInt(null));
        }
      }     
    }
    catch (Exception e)
    {
      output.writeErrorLine(e.getMessage());
    }
  }
  
  @IcliDocBrief("List the details of a specific script")
  @IcliUsage("<script name>")
  @IcliUsageExample("Script1")
  public void execShow(IcliInput input, IcliOutput output)
      throws IOException
  {
    String name;
    
    // The first argument is the script name; "template" is reserved and prints default values
    // instead of looking up a stored script.
    if ((name = input.getArg(0, null)) != null)
    {
      if ("template".equals(name))
      {
        // If this value is fed to import, everything from "#" onward is dropped, which leaves an
        // empty name.
        output.writeNvpLine("Name", "  # Your script name here");
        output.writeNvpLine("Executable", "");
        output.writeNvpLine("Event ID", "1");
        output.writeNvpLine("Params", "");
        // System.getenv returns null when HOME is not set.
        output.writeNvpLine("Working Dir", System.getenv("HOME"));
        output.writeNvpLine("Enabled", "Yes");
        output.writeNvpLine("Wait for process", "Yes");
        output.writeNvpLine("Abort backup on nonzero exit code", "No");
        return;
      }
      
      List<ScriptAction> actions = ScriptPlugin.loadScriptActions();
      boolean found = false;
      
      // Matching is exact and case-sensitive, and only the first action with that name is printed.
      for (ScriptAction action : actions)
      {
        if (!name.equals(action.getName()))
          continue;
        
        output.writeNvpLine("Name", action.getName());
        output.writeNvpLine("Executable", action.getBinary());
        output.writeNvpLine("Event ID", action.getEventID());
        output.writeNvpLine("Params", action.getParams());
        output.writeNvpLine("Working Dir", action.getWorkDir());
        output.writeNvpLine("Enabled", action.isEnabled() ? "Yes" : "No");
        output.writeNvpLine("Wait for process", action.isWaitfor() ? "Yes" : "No");
        output.writeNvpLine("Abort backup on nonzero exit code", action.isAbortNotZero() ? "Yes" : "No");             
        found = true;
        break;
      }
      
      if (!found)
      {
        output.writeErrorLine("No such script");
      }
    }
    else
    {
      output.writeErrorLine("Script name expected as first argument");
    }    
  }
  
  @IcliHidden
  public void execImport(IcliInput input, IcliOutput output)
      throws IOException
  {
    String fileName = input.getArg(0, null);
    
    if (fileName != null)
    {
      File file = new File(fileName);
      
      if (file.exists())
      {
        // A parse error thrown here escapes before any setting is written, so the stored scripts
        // stay unchanged.
        ScriptAction action = parseScriptActionFile(file);
        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        // Appends instead of replacing: with numscripts at 2, the action is stored as
        // scriptplugin.script.3 and the count becomes 3. Names are not checked, so a repeated name
        // adds another entry.
        int num = settings.getInt("scriptplugin.numscripts", 0) + 1;
        settings.setString("scriptplugin.script." + num, action.buildString());
        settings.setInt("scriptplugin.numscripts", num);
        Manager.getInstance().getCoreFactory().saveUserSettings();
      }
      else
      {
        output.writeErrorLine("File not found: " + fileName);
      }
    }
    else
    {
      output.writeErrorLine("Please specify a script configuration file to use as input.");
    }    
  }
  
  private ScriptAction parseScriptActionFile(File file)
  {
    ScriptAction result = new ScriptAction();
        
    // Each line is "name: value", optionally followed by a "#" comment
    IterableI<NameValuePair<String, String>> iterator = 
      Itq.from(file, new Transform<String, NameValuePair<String, String>>() 
    {

      @Override
      public NameValuePair<String, String> transform(String input)
      {
        // A line with no colon, including a blank line, stops parsing with IllegalStateException.
        if (input != null && input.contains(":"))
        {
          // Only the first colon splits the line, so colons inside the value are kept:
          // "Executable: C:\run.bat" gives the value "C:\run.bat".
          String[] vals = input.split(":", 2);
          
          if (vals.length != 2)
          {
            throw new IllegalStateException("File format error");
          }
          
          // Everything from the first "#" onward is treated as a comment, so a value cannot
          // contain "#".
          String[] parts = vals[1].split("#");
          vals[1] = parts[0];          
          // Keys are trimmed and lowercased, so "Event ID" matches the lookup "event id"; a
          // repeated key keeps its last value in the map.
          return new NameValuePair<String, String>(
              vals[0].trim().toLowerCase(), 
              vals[1].trim());
        }
        else
        {
          throw new IllegalStateException("File format error");
        }
      }
    });
    
    Map<String, String> map = new HashMap<String, String>();
    
    for (NameValuePair<String, String> pair : iterator)
    {
      map.put(pair.getName(), pair.getValue());
    }
    
    // Enabled accepts "yes" or "true" in any case, while the other flags accept only "yes". Every
    // label looked up below is expected in the file, and Event ID must parse as an integer.
    result.setEnabled(map.get("enabled").equalsIgnoreCase("yes")
        || map.get("enabled").equalsIgnoreCase("true"));
    result.setName(map.get("name"));
    result.setAbortNotZero(map.get("abort backup on nonzero exit code").equalsIgnoreCase("yes"));
    result.setBinary(map.get("executable"));
    result.setEventID(Integer.parseInt(map.get("event id")));
    result.setParams(map.get("params"));
    result.setWaitfor(map.get("wait for process").equalsIgnoreCase("yes"));
    result.setWorkDir(map.get("working dir"));
    
    return result;
  }
  
}
