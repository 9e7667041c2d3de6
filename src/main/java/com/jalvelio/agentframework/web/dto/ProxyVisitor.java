package com.jalvelio.agentframework.web.dto;

/**
 * Visits the concrete {@link Proxy}.
 */
public interface ProxyVisitor {
	void visit(HttpProxy proxy);

	void visit(SocksProxy proxy);
}
