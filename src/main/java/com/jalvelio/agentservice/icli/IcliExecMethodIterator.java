/*
 * Turns a class's public methods into IcliExecMethod entries, keeping only names that start with
 * "exec". Each entry gets a dash-separated command name taken from the rest of its name. The
 * one-argument constructor includes methods marked @IcliHidden; passing false leaves them out. The
 * query is rebuilt from getMethods on each iterator call, so the order follows reflection and is
 * not fixed.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Iterates over {@code exec} methods of the parameter class as 
 * @see IcliExecMethod.
 *
 */
public final class IcliExecMethodIterator implements Iterable<IcliExecMethod> {

    private final Class<?> c;
    private final boolean hiddenAlso;

    public IcliExecMethodIterator(Class<?> c) {
        this(c, true);
    }

    public IcliExecMethodIterator(Class<?> c, boolean hiddenAlso) {
        this.c = c;
        this.hiddenAlso = hiddenAlso;
    }

    @Override
    public Iterator<IcliExecMethod> iterator() {
        return ext().iterator();
    }

    public IterableI<IcliExecMethod> ext() {
        return Itq.from(c.getMethods()).select(new Transform<Method, IcliExecMethod>() {

                    @Override
                    public IcliExecMethod transform(Method method) {
                        final String n = method.getName();
                        final int l = IcliConstants.REQ_METHOD_PREFIX.length();
                        // A method named just "exec" has no characters after the prefix, so it
                        // never appears in command lists even though dispatch runs it for a lone
                        // namespace word.
                        if (n.startsWith(IcliConstants.REQ_METHOD_PREFIX) && n.length() > l) {
                            final boolean isHidden = method.getAnnotation(IcliHidden.class) != null;
                            if (hiddenAlso || !isHidden) {
                                return new IcliExecMethod(method, isHidden, StringUtils.camel2Words(n.substring(l), '-'));
                            }
                            // Nulls mark skipped methods and are removed by whereNotNull before
                            // the caller sees them.
                            return null;
                        }
                        return null;
                    }
                }).whereNotNull();
    }
}
