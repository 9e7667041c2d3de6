/*
 * Stands in for a writer named in saved selection XML, keeping the id and name read from its
 * attributes. getNodeData reports status and failstatus for state code 0, and reports the
 * integrity-check bypass option taken from the current user settings.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.backup5.plugin.vss.exchange.backup.VssExBackupOptions;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.vss.WriterStatus;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class OfflineWriterNode extends WriterNode {

  /**
   * Id read from the XML; it overrides the id that WriterNode would otherwise supply.
   */
  private final String id;

  private OfflineWriterNode(VssRootNode parent, String id, String name)
  {
    super(parent, name);
    Logger.getLogger("VSS-PLUGIN").warn(String.format("Creating offline writer node for %s (%s)", name, id));
    this.id = id;
  }
  
  public static OfflineWriterNode create(VssRootNode parent, Element xmlNode)
  {
    // A null id is stored as the "(null)" marker.
    String id = xmlNode.getAttribute("id");
    if (id == null)
      id = "(null)";
    return new OfflineWriterNode(parent, id, xmlNode.getAttribute("name"));
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public String getNodeData()
  {
    StringBuilder result = new StringBuilder();

    // A fixed code of 0 is used for both status lines instead of any reported writer state.
    int statusCode = 0;
    String status = StringUtils.encode(WriterStatus.getStateMessage(statusCode));
    result.append("status=").append(status).append("\r\n");

    int failStatusCode = 0;
    String failStatus = StringUtils.encode(WriterStatus.getStateMessage(failStatusCode));
    result.append("failstatus=").append(failStatus).append("\r\n");
    
    // The options are rebuilt from the current user settings on each call, so the reported value
    // follows later settings changes.
    VssExBackupOptions exOpts = new VssExBackupOptions();
    exOpts.populateFromUserSettings(Manager.getInstance().getCoreFactory().getUserSettings());
    
    result.append("bypassintegritycheck=").append(exOpts.isIgnoreIntegrityCheck()).append("\r\n");

    return result.toString();
  }
}
