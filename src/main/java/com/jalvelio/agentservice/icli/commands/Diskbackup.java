/*
 * Declares an empty command class marked IcliHidden, with no methods.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliHidden;

@IcliHidden
public class Diskbackup
{

}
