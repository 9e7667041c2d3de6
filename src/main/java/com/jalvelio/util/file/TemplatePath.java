/*
 * A File whose path is the template with each ${name} replaced by the system property of that name
 * and each %name% by the environment variable. Variables that are not set keep their text.
 * Expansion happens once, in the constructor.
 */
package com.jalvelio.util.file;

import java.io.File;

/**
 * A path setting that may hold variables such as ${user.home} or %APPDATA% (system properties and environment
 * variables), replaced when the path is made.
 */
public class TemplatePath extends File
{
    private static final long serialVersionUID = 1L;

    public TemplatePath(String template)
    {
        super(expand(template));
    }

    static String expand(String template)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < template.length())
        {
            int end;
            // A "${" with no closing brace is copied as plain text.
            if (template.startsWith("${", i) && (end = template.indexOf('}', i + 2)) > 0)
            {
                String value = System.getProperty(template.substring(i + 2, end));
                // With user.home set to /home/u, "${user.home}/x" gives "/home/u/x".
                sb.append(value != null ? value : template.substring(i, end + 1));
                i = end + 1;
            }
            else if (template.charAt(i) == '%' && (end = template.indexOf('%', i + 1)) > i + 1)
            {
                String value = System.getenv(template.substring(i + 1, end));
                sb.append(value != null ? value : template.substring(i, end + 1));
                i = end + 1;
            }
            else
            {
                sb.append(template.charAt(i++));
            }
        }
        return sb.toString();
    }
}
