package com.jalvelio.agentservice.upgrade.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What the agent tells the storage platform about itself when it asks for an update (and what REST /upgrade shows):
 * the operating system, detected features, the settings in effect and the loaded plug-ins.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DiscoveredFeatureModel implements Serializable {

    private final int version;
    private final OsDetailsModel osDetails;
    private final DetectedSettingsModel detectedSettings;
    private final Map<String, String> settings;
    private final List<PluginModel> plugins;

    @JsonCreator
    public DiscoveredFeatureModel(@JsonProperty("version") int version,
                                  @JsonProperty("osDetails") OsDetailsModel osDetails,
                                  @JsonProperty("detectedSettings") DetectedSettingsModel detectedSettings,
                                  @JsonProperty("settings") Map<String, String> settings,
                                  @JsonProperty("plugins") List<PluginModel> plugins) {
        this.version = version;
        this.osDetails = osDetails;
        this.detectedSettings = detectedSettings;
        this.settings = settings;
        this.plugins = plugins;
    }

    /** The version of this model's format. */
    public int getVersion() {
        return version;
    }

    public OsDetailsModel getOsDetails() {
        return osDetails;
    }

    public DetectedSettingsModel getDetectedSettings() {
        return detectedSettings;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public List<PluginModel> getPlugins() {
        return plugins;
    }
}
