/*
 * Checked exception that carries the name of the missing resource alongside the message and an
 * optional cause.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

/**
 * Thrown when any of the necessary resources is missing.
 */
public class MissingResourceException extends Exception {

    /**
     * Set by both constructors and never changed afterwards.
     */
    private final String resourceName;

    public MissingResourceException(String resourceName, String message) {
        super(message);
        this.resourceName = resourceName;
    }

    public MissingResourceException(String resourceName, String message, Throwable cause) {
        super(message, cause);
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

    @Override
    public String toString() {
        // Lists the resource name, the localized message and the cause. An absent cause prints as
        // "null".
        return "MissingResourceException{" +
                "resourceName='" + resourceName + '\'' +
                ", message='" + getLocalizedMessage() + '\'' +
                ", cause='" + getCause() + '\'' +
                '}';
    }

}
