/*
 * Matches a path against a pattern by splitting both on the separator and comparing them part by
 * part with recursive backtracking. '**' tries every count of path parts and '*' tries every count
 * of characters within one part. The separator is the only state, and it is read by both match and
 * split.
 */
package com.jalvelio.util.file;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Matches paths against Ant-style patterns: '?' one character, '*' any characters within a path part, '**' any
 * number of path parts.
 */
public class AntPathMatcher
{
    private String pathSeparator = "/";

    public void setPathSeparator(String pathSeparator)
    {
        // A null separator falls back to "/" so that split always has something to split on.
        this.pathSeparator = pathSeparator != null ? pathSeparator : "/";
    }

    public boolean match(String pattern, String path)
    {
        String[] patterns = split(pattern);
        String[] parts = split(path);
        // split drops empty parts, so it cannot tell "/a" from "a"; this check makes a leading
        // separator count. "/a" never matches "a".
        if (pattern.startsWith(pathSeparator) != path.startsWith(pathSeparator))
            return false;
        return matchParts(patterns, 0, parts, 0);
    }

    private String[] split(String s)
    {
        // The separator is quoted so that one such as "." or "\" is taken literally. Empty parts
        // from leading, doubled or trailing separators are dropped, so "a//b/" gives [a, b].
        return Arrays.stream(s.split(Pattern.quote(pathSeparator)))
                .filter(p -> !p.isEmpty()).toArray(String[]::new);
    }

    private static boolean matchParts(String[] patterns, int pi, String[] parts, int si)
    {
        if (pi == patterns.length)
            return si == parts.length;
        if (patterns[pi].equals("**"))
        {
            for (int k = si; k <= parts.length; k++)
            {
                if (matchParts(patterns, pi + 1, parts, k))
                    return true;
            }
            return false;
        }
        return si < parts.length && matchPart(patterns[pi], 0, parts[si], 0) && matchParts(patterns, pi + 1, parts, si + 1);
    }

    private static boolean matchPart(String p, int pi, String s, int si)
    {
        if (pi == p.length())
            return si == s.length();
        char c = p.charAt(pi);
        if (c == '*')
        {
            for (int k = si; k <= s.length(); k++)
            {
                if (matchPart(p, pi + 1, s, k))
                    return true;
            }
            return false;
        }
        // '?' takes any one character, and every other character must be equal, with case counted.
        return si < s.length() && (c == '?' || c == s.charAt(si)) && matchPart(p, pi + 1, s, si + 1);
    }
}
