/*
 * SOCKS kind of Proxy with no fields of its own; ProxyOptions writes it as the "socks" element and
 * accept sends it to visit(SocksProxy).
 */
package com.jalvelio.agentframework.web.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A SOCKS proxy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SocksProxy")
public class SocksProxy extends Proxy {
	@Override
	public void accept(ProxyVisitor visitor) {
		visitor.visit(this);
	}
}
