/*
 * A tree node for one option page that builds its panel through the wrapped factory, using the GUI
 * manager, listener, settings and event bus captured at construction. Its category decides whether
 * the renderer selector treats it as a top page or a sub page.
 */
package com.jalvelio.agentconsole.options;

import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.google.common.eventbus.EventBus;

import javax.swing.JComponent;

/**
 * An option page node, optionally belonging to a category.
 *
 */
class PageTreeNode extends AbstractOptionsTreeNode {
  /**
   * Null marks a top-level page; CategoryTreeNode.contains compares this reference by identity.
   */
  private final CategoryTreeNode category;
  private final GuiManager guiManager;
  private final OptionPanelListener optionsPanelListener;
  private final UserSettings userSettings;
  private final EventBus eventBus;

  public PageTreeNode(CategoryTreeNode category,
                      OptionPanelFactory factory,
                      GuiManager manager,
                      OptionPanelListener optionsPanelListener,
                      UserSettings userSettings,
                      EventBus eventBus) {
    // The factory name becomes the node's key for equals and hashCode, so pages whose factories
    // share a name compare equal.
    super(factory.getName(), factory);
    this.category = category;
    this.guiManager = manager;
    this.optionsPanelListener = optionsPanelListener;
    this.userSettings = userSettings;
    this.eventBus = eventBus;
  }

  public boolean hasCategory() {
    return category != null;
  }

  public CategoryTreeNode getCategory() {
    return category;
  }

  @Override
  protected JComponent createComponent() throws Exception {
    // Runs only through getComponent(true), which caches the panel, so the factory builds it once
    // per node.
    JComponent ret = factory.createPanel(guiManager, optionsPanelListener, userSettings, eventBus);
    guiManager.refreshComponents(ret);
    return ret;
  }
}
