/**
 * Request and response objects of the REST interface.
 */
@XmlSchema(namespace = "http://www.jalvelio.com/agent/web", elementFormDefault = XmlNsForm.QUALIFIED)
package com.jalvelio.agentframework.web.dto;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
