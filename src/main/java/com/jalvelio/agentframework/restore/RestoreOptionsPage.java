package com.jalvelio.agentframework.restore;

import java.awt.Component;

/** A page a plug-in adds to the console's restore dialog. */
public interface RestoreOptionsPage
{
    String getPageTitle();

    Component getComponent();

    /** @return the options the user set, stored in the extract options under the plug-in's id */
    Object getData();
}
