package com.jalvelio.util.gui.xuml;

/**
 * A request of a text view to the plug-in of the node shown ("[controller/]action?name=value&amp;..."); whoever
 * carries it out sets the response and tells the outcome on the event thread.
 */
public class TextRequest {

	/** Told the outcome of a request. */
	public interface Callback {

		void requestComplete(TextRequest request);

		void requestFailed(TextRequest request, Exception error);
	}

	private final String request;
	private final Callback callback;
	private String response;

	public TextRequest(String request, Callback callback) {
		this.request = request;
		this.callback = callback;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public void notifyComplete() {
		callback.requestComplete(this);
	}

	public void notifyFail(Exception error) {
		callback.requestFailed(this, error);
	}
}
