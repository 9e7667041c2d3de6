/*
 * Decides whether a directory is fit for writing backup data.
 */
package com.jalvelio.agentservice.backup;

import java.io.File;

public interface WritableDiskCheck {

    boolean check(File dirToCheck);

}
