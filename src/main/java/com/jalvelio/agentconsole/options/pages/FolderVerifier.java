/*
 * Checks that a path is a usable directory, offering to create it when missing, and reports every
 * failure as a ValidationException with a localized message.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.gui.guimanager.ValidationException;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

class FolderVerifier {
    
    private Component parent;
    
    public FolderVerifier(Component parent) {
        this.parent = parent;
    }
    
    /**
     * An existing directory passes silently. An existing plain file fails with a message naming
     * resourceKey, not the path. A missing path needs a yes from the user, and then mkdirs must
     * succeed.
     */
    public void verify(File toDir, String resourceKey) throws ValidationException {
        MessageFormat mf = new MessageFormat("");
        String warningMsg, errorMsg;
        if(toDir.exists()) {
            if(!toDir.isDirectory()) {
                mf.applyPattern(Shortcuts.$S("D_U_P_Directory_is_a_file_TEMPLATE"));
                warningMsg = mf.format(new Object[] { resourceKey });
                throw new ValidationException(warningMsg);
            }
        } else {
            mf.applyPattern($S("D_U_P_Directory_missing_create_now_TEMPLATE"));
            warningMsg = mf.format(new Object[] { toDir.getAbsolutePath() });
            if(!ConfirmDialogs.showYesNoWarningDialog(parent, warningMsg)) {
                mf.applyPattern($S("D_U_P_Directory_missing_TEMPLATE"));
                errorMsg = mf.format(new Object[] { toDir.getAbsolutePath() });
                throw new ValidationException(errorMsg);
            }
            // mkdirs also creates missing parent folders; false means creation failed.
            if(!toDir.mkdirs()) {
                mf.applyPattern($S("D_U_P_Cannot_create_directory_TEMPLATE"));
                errorMsg = mf.format(new Object[] { toDir.getAbsolutePath() });
                throw new ValidationException(errorMsg);
            }
        }
    }
    
}
