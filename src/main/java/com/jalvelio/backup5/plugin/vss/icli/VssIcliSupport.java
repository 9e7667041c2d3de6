/*
 * Exposes the Vss class as the only icli class, through an iterator built by Itq; getIcliObjects
 * returns null instead of an iterator.
 */
package com.jalvelio.backup5.plugin.vss.icli;

import com.jalvelio.agentframework.icli.IcliSupport;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.Iterator;

public class VssIcliSupport implements IcliSupport {
  public Iterator<Class<?>> getIcliClasses() {
    @SuppressWarnings("unchecked")
    Class<?>[] c = new Class[] { Vss.class };
    return Itq.from(c).iterator();
  }
  public Iterator<Class<?>> getIcliObjects() {
    return null;
  }
}
