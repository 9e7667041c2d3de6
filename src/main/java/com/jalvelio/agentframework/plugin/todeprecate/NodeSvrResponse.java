package com.jalvelio.agentframework.plugin.todeprecate;

/** The outcome of a request a node controller ran: OK, or an error with its message. */
public final class NodeSvrResponse {

	private final String error;

	private NodeSvrResponse(String error) {
		this.error = error;
	}

	public static NodeSvrResponse createOkResponse() {
		return new NodeSvrResponse(null);
	}

	public static NodeSvrResponse createErrorResponse(String message) {
		return new NodeSvrResponse(message != null ? message : "error");
	}

	public boolean isOk() {
		return error == null;
	}

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return isOk() ? "OK" : "ERROR: " + error;
	}
}
