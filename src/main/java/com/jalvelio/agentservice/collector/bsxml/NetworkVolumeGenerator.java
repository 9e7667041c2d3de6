package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.NetworkVolumeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a network share as a volume named by its URL (\\server\share), which the volume interpreters recognise as
 * a network share, with its selection, rules and children.
 */
public class NetworkVolumeGenerator extends FileSystemGenerator {

	public NetworkVolumeGenerator(SelectionGenerator factory, Document document) {
		super(factory, document);
	}

	@Override
	public void generate(Element parent, SelectionNode node) {
		String url = node instanceof NetworkVolumeNode ? ((NetworkVolumeNode) node).getUrl() : node.getQualifiedName();
		generate(parent, node, "volume", url);
	}
}
