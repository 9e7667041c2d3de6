package com.jalvelio.agentconsole.options;

import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.google.common.eventbus.EventBus;

import java.net.URL;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

abstract class AbstractOptionsTreeNode extends DefaultMutableTreeNode implements OptionPanelFactory {
  private final String name;
  private JComponent component;
  protected final OptionPanelFactory factory;

  protected AbstractOptionsTreeNode(String name, OptionPanelFactory factory) {
    // The wrapped factory becomes this node's user object.
    super(factory);
    this.name = name;
    this.factory = factory;
  }

  protected abstract JComponent createComponent() throws Exception;

  /**
   * Returns the cached component, creating it first if it is required and not yet created.
   */
  public final JComponent getComponent(boolean required) throws Exception {
    // The component is created lazily and cached once it is non-null. If createComponent throws,
    // nothing is cached and the next required call tries again. With required false, this returns
    // null until the component has been created.
    if(component == null && required) {
      component = createComponent();
    }
    return component;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public URL getHelpURL() {
    return factory.getHelpURL();
  }

  @Override
  public String getTitle() {
    return factory.getTitle();
  }

  /**
   * Create the panel by delegating to the wrapped factory.
   *
   * @return The Panel to be displayed within the Options UI container.
   * @throws Exception if the component encounters an error during creation.
   */
  @Override
  public JComponent createPanel(GuiManager guiManager,
                                OptionPanelListener listener,
                                UserSettings userSettings,
                                EventBus eventBus) throws Exception {
    // This bypasses the cached component, so each call builds a new panel.
    return factory.createPanel(guiManager, listener, userSettings, eventBus);
    
  }

  /**
   * This method is used in JTree to display the option page title.
   *
   * @return title
   */
  @Override
  public String  toString() {
    return factory.getTitle();
  }

  @Override
  public int hashCode() {
    // Nodes are equal by name only, even when they wrap different factories.
    return name.hashCode();
  }

  @Override
  public boolean equals(Object ref) {
    if(ref instanceof AbstractOptionsTreeNode) {
      return ((AbstractOptionsTreeNode)ref).name.equals(name);
    }
    return false;
  }
}
