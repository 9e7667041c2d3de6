/*
 * Wraps one proxy whose XML element name tells its kind.
 */
package com.jalvelio.agentframework.web.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The proxy to connect through: an HTTP or a SOCKS proxy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProxyOptions")
public class ProxyOptions {
	/**
	 * On reading, <http> gives an HttpProxy and <socks> a SocksProxy; on writing, the name follows
	 * the value's class, and a null value writes no element.
	 */
	@XmlElements({ @XmlElement(name = "http", type = HttpProxy.class),
			@XmlElement(name = "socks", type = SocksProxy.class) })
	private Proxy value;

	public Proxy getValue() {
		return value;
	}

	public void setValue(Proxy value) {
		this.value = value;
	}
}
