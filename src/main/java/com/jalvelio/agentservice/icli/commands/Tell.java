/*
 * Hidden command whose single exec method writes one fixed line of text and reads no input.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;

import java.io.IOException;

@IcliHidden
public class Tell 
{
	 public void execPhilosophy( IcliInput i, IcliOutput o ) throws IOException 
	 {
		 	o.writeLine( "You can stand on the shoulders of giants OR a big enough pile of dwarfs, works either way");
	 }
}
