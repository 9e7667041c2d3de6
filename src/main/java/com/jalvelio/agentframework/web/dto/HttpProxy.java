/*
 * HTTP kind of Proxy with no fields of its own; ProxyOptions writes it as the "http" element and
 * accept sends it to visit(HttpProxy).
 */
package com.jalvelio.agentframework.web.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An HTTP proxy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HttpProxy")
public class HttpProxy extends Proxy {
	@Override
	public void accept(ProxyVisitor visitor) {
		visitor.visit(this);
	}
}
