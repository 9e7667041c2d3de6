package com.jalvelio.agentframework.xmlrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the XML-RPC handler of an RPC interface (the prefix of its method names, "handler.method"). Without it the
 * handler is the interface's fully qualified name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RpcImplemented {
	String handler();
}
