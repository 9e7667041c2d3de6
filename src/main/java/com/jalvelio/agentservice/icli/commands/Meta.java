package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;

import java.io.IOException;

@IcliHidden
public class Meta {
    /**
     * Hidden commands that accept any input and write nothing.
     */
    public void execSupports(final IcliInput i, final IcliOutput o) throws IOException {
        // "brief" and "supports" not yet implemented
    }

    public void execBrief(final IcliInput i, final IcliOutput o) throws IOException {
        // "brief" and "supports" not yet implemented
    }
}
