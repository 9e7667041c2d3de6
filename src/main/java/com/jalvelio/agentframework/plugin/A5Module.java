package com.jalvelio.agentframework.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a service module (a {@link ModuleBase}): its UID and what it is. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface A5Module {

	int uid();

	String shortName();

	String description() default "";
}
