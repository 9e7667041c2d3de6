/*
 * Immutable Jackson and Java-serialisable value holding the operating system's name, architecture
 * and version. Jackson builds it through the annotated constructor. Serialisation leaves out null
 * or empty fields.
 */
package com.jalvelio.agentservice.upgrade.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The operating system the agent runs on.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class OsDetailsModel implements Serializable {

    private final String name;
    private final String architecture;
    private final String version;

    /**
     * Jackson maps the JSON properties "name", "architecture" and "version" onto these parameters,
     * so the JSON keys must keep those names.
     */
    @JsonCreator
    public OsDetailsModel(@JsonProperty("name") String name,
                          @JsonProperty("architecture") String architecture,
                          @JsonProperty("version") String version) {
        this.name = name;
        this.architecture = architecture;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getVersion() {
        return version;
    }
}
