/*
 * Immutable value giving a plug-in's name and id, built by Jackson from the JSON properties "name"
 * and "id". Unlike OsDetailsModel, it carries no inclusion rule of its own.
 */
package com.jalvelio.agentservice.upgrade.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A plug-in loaded in the agent: its name and hex UID.
 */
public class PluginModel implements Serializable {

    private final String name;
    private final String id;

    /**
     * The constructor is the only way Jackson can create it, since the fields are final and have
     * no setters.
     */
    @JsonCreator
    public PluginModel(@JsonProperty("name") String name, @JsonProperty("id") String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
