package com.jalvelio.agentframework.spcomms;

/**
 * Gives the &lt;app&gt; description the client sends in its request XML.
 */
public interface ApplicationDescriptorProvider {
	/**
	 * Returns the text the client places as its app description in the request XML.
	 */
	String getApplicationDescriptor();
}
