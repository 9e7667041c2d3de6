/*
 * Checks a proposed working-folder path and returns a code: 0 accepted, -1 a root, -2 a name
 * containing an illegal Windows character. On Windows, the path is split on backslashes and each
 * element scanned; elsewhere only "/" is rejected. A null input returns 0.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.os.OperatingSystem;

class DefaultWorkingFolderValidator implements Transform<String, Integer> {

    DefaultWorkingFolderValidator() {}

    @Override
    public Integer transform(final String input) {
        if (OperatingSystem.isWindows()) {
            if (input != null) {
                // Catches inputs of length 2 or 3 with ':' second, such as "C:" or "D:\", as drive
                // roots.
                if ((input.length() == 2 || input.length() == 3) && (input.charAt(1) == ':')) {
                    return -1; // drive root
                }

                String[] parts = input.split("\\\\");
                int elementIdx = 0;
                for (String s : parts) {
                    for (Character c : OperatingSystem.ILLEGAL_WINDOWS_DIRNAME_CHARS) {
                        int i = s.lastIndexOf(c);
                        if (i != -1) {
                            // ':' is only allowed as the second character of the first element
                            if (elementIdx != 0 || (i != 1 || c != ':'))
                                return -2; // illegal character in folder name
                        }
                    }
                    elementIdx++;
                }
            }
        } else {
            if ("/".equals(input)) {
                return -1;
            }
        }

        return 0;
    }
}
