/*
 * Serialises a schedule node's schedule, parses that XML into a document of its own and copies its
 * root element into the output. A node without a schedule writes nothing, and any failure stops
 * with an IllegalStateException.
 */
package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.ScheduleNode;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes the backup set's schedule as the &lt;schedule&gt; element that Schedule reads back. */
public class ScheduleGenerator extends AbstractGenerator {

	public ScheduleGenerator(SelectionGenerator factory, Document document) {
		super(factory, document);
	}

	public void generate(Element parent, SelectionNode node) {
		Schedule schedule = node instanceof ScheduleNode ? ((ScheduleNode) node).getSchedule() : null;
		if (schedule == null) {
			return;
		}
		try (InputStream in = schedule.stream()) {
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			// A deep import is needed because a node parsed into another document cannot be
			// appended to this one.
			append(parent, (Element) this.document.importNode(element, true));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write the schedule", e);
		}
	}
}
