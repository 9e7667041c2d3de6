/**
 * Data objects of tasks: status, log pages and results, as returned over REST, XML-RPC and the ICLI.
 */
@XmlSchema(namespace = "http://www.jalvelio.com/agent/tasks", elementFormDefault = XmlNsForm.QUALIFIED)
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
