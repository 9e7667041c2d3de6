package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a successful account creation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateAccountSuccess")
public class CreateAccountSuccess extends ConnectAccountSuccess {
}
