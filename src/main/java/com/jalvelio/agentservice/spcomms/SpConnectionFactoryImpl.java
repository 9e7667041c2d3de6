/*
 * Lazily created singleton that instantiates the connection and password requestor classes
 * configured on it by reflection. Connections default to SslSpConnection when no class has been
 * set. A password requestor is built with the owner component when its class extends
 * GuiPasswordRequestor directly, and with a no-argument constructor otherwise.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SpConnectionFactory;
import com.jalvelio.agentframework.spcomms.SpConnectionI;

import java.awt.Component;
import java.lang.reflect.Constructor;

public class SpConnectionFactoryImpl implements SpConnectionFactory {

  private static SpConnectionFactory instance;
  private java.lang.Class<?> defaultClient;
  private java.lang.Class<?> passwordRequestor;

  private SpConnectionFactoryImpl() {
  }

  public static SpConnectionFactory getInstance() {
    // Locking on the class makes concurrent first calls share one instance.
    synchronized (SpConnectionFactoryImpl.class) {
      if (instance == null) {
        instance = new SpConnectionFactoryImpl();
      }
      return instance;
    }
  }

  @Override
  public final PasswordRequestor getPasswordRequestor(Component owner) {
    if (passwordRequestor == null) {
      return null;
    }

    PasswordRequestor requestor = null;
    try {
      // Only a direct subclass qualifies; a class two levels below GuiPasswordRequestor goes
      // through the no-argument path.
      if (passwordRequestor.getSuperclass() == GuiPasswordRequestor.class) {
        // instantiate a GUI password requestor:
        Constructor<?> constructor = passwordRequestor.getConstructor(Component.class);
        requestor = (GuiPasswordRequestor) constructor.newInstance(owner);
      } else {
        requestor = (PasswordRequestor) passwordRequestor.newInstance();
      }
    } catch (Exception e) {
      // Any reflective failure becomes an unchecked exception that keeps only the message text.
      throw new RuntimeException("Could not instantiate password requester:" + e.getMessage());
    }
    return requestor;
  }

  public void setPasswordRequestorImpl(java.lang.Class<?> clazz) {
    passwordRequestor = clazz;
  }

  @Override
  public SpConnectionI getConnection() throws InstantiationException, IllegalAccessException {
    if (defaultClient == null) {
      defaultClient = SslSpConnection.class;
    }

    // A configured class that does not extend SpConnection makes this cast throw
    // ClassCastException.
    return (SpConnection) defaultClient.newInstance();
  }

  public void setConnectionImpl(java.lang.Class<?> clazz) {
    defaultClient = clazz;
  }

}
