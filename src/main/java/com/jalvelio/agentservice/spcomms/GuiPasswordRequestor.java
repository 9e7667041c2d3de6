/*
 * Base for password requestors that need a parent AWT component, which SpConnectionFactoryImpl
 * builds through their Component constructor.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.spcomms.PasswordRequestor;

import java.awt.Component;

public abstract class GuiPasswordRequestor implements PasswordRequestor {

  protected Component owner;

  public GuiPasswordRequestor(Component owner) {
    this.owner = owner;
  }
}
