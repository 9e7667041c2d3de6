/*
 * Stands in for a component that appears in saved selection XML but has no live WMComponent.
 * create reads the name, caption, logicalpath and selectable attributes into final fields. The
 * overridden getters serve those fields, and getNodeData returns every detail key with an empty
 * value.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class OfflineComponentNode extends ComponentNode {

  /**
   * These fields replace the superclass's WMComponent, which is null for this node.
   */
  private final String logicalPath;
  private final String caption;
  private final String componentName;
  private final boolean selectable;
    
  public static OfflineComponentNode create(VssNodeI parent, Element xmlNode) {
    final String caption = xmlNode.getAttribute("caption");
    final String logicalPath = xmlNode.getAttribute("logicalpath");
    // The selectable attribute is converted from its saved "true"/"false" text.
    final boolean selectable = Cast.toBoolean(xmlNode.getAttribute("selectable"));
    String cName = xmlNode.getAttribute("name");
    // A name with no text becomes "noname".
    if (!StringUtils.hasText(cName))
      cName = "noname";
    return new OfflineComponentNode(parent, cName, caption, logicalPath, selectable);
  }
  
  public OfflineComponentNode(VssNodeI parent, String componentName, String caption, String logicalPath, boolean selectable) 
  {
    // A caption equal to the "(null)" marker makes the component name the display name; any other
    // caption goes through getDisplayName.
    super(parent, "(null)".equals(caption) ? componentName : getDisplayName(componentName, caption, logicalPath));
    Logger.getLogger("VSS-PLUGIN").warn(String.format("Creating offline component node for %s (%s)", getName(), logicalPath));
    this.componentName = componentName;
    this.caption = caption;
    this.logicalPath = logicalPath;
    this.selectable = selectable;
  }
  
  @Override
  public String getNodeData()
  {

    StringBuilder result = new StringBuilder();
    
    // Offline nodes have no component details, so all values stay empty
    result.append("caption=").append("").append("\r\n");
    result.append("type=").append("").append("\r\n");
    result.append("filesetcount=").append("").append("\r\n");
    result.append("databasecount=").append("").append("\r\n");
    result.append("logfilecount=").append("").append("\r\n");
    result.append("dependencycount=").append("").append("\r\n");
    result.append("optional=").append("").append("\r\n");
    result.append("logicalpath=").append("").append("\r\n");


    return result.toString();
  }
  
  /**
   * These overrides serve the stored fields, so none of them reads the superclass's null
   * WMComponent.
   */
  @Override
  public String getLogicalPath()
  {
    return logicalPath;
  }

  @Override
  public boolean isSelectable()
  {
    return selectable;
  }

  @Override
  public String getCaption()
  {
    return caption;
  }

  @Override
  public String getComponentName()
  {
    return componentName;
  }


  @Override
  public ComponentNode clone(VssNodeI parent)
  {
    // The copy is rebuilt from the stored fields under the new parent.
    return new OfflineComponentNode(parent, this.componentName, this.caption, this.logicalPath, this.selectable);
  }

}
