package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.icli.IcliDocBrief;

import java.lang.reflect.Method;

/**
 * An exec method paired with its hidden flag and the name it is invoked by, as produced by
 * IcliExecMethodIterator.
 */
public final class IcliExecMethod {
    private final Method method;
    private final boolean isHidden;
    private final String icliName;
    public IcliExecMethod(Method method, boolean isHidden, String icliName) {
        this.method = method;
        this.isHidden = isHidden;
        this.icliName = icliName;
    }
    public Method getMethod() {
        return method;
    }
    /**
     * Tells whether this {@code exec} method is hidden in the ICLI.
     */
    public boolean isHidden() {
        return isHidden;
    }
    /**
     * Returns the name by which this method is invoked from the ICLI.
     */
    public String getIcliName() {
        return icliName;
    }
    /** Returns the brief doc or an empty string if none available */
    public String getDocBrief() {
        // Returns an empty string rather than null, so callers can format the result directly.
        final IcliDocBrief docBrief = method.getAnnotation(IcliDocBrief.class);
        String result = "";
        if (docBrief != null) {
            final String v = docBrief.value();
            if (v != null) {
                result = v;
            }
        }
        return result;
    }
}
