/*
 * Builds the custom fields for the account wizard from the CUSTOM_FIELDS application default, as
 * an ordered map from field name to an empty value. The constructor parses the list when that
 * default is present. When no defaults object is available, it logs an error and the map stays
 * empty. getValues hands out the model's own map, not a copy, so values put into it are kept here.
 */
package com.jalvelio.agentconsole.wizard.account.model;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.util.Shortcuts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class AdditionalInfoModel
{
    private static final Logger log = Logger.getLogger(AdditionalInfoModel.class);
    public static final String CUSTOM_FIELDS = "CUSTOM_FIELDS";

    private final AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
    /**
     * LinkedHashMap keeps fields in configured order; a repeated name keeps one entry, at its
     * first position.
     */
    private final Map<String, String> additionalInfo = new LinkedHashMap<String, String>();

    public AdditionalInfoModel()
    {
        if (defaults == null)
        {
            log.error(Shortcuts.$S("Unable_to_load_defaults.properties_file"));
        }
        else if (defaults.getString(CUSTOM_FIELDS) != null)
        {
            parseCustomFields();
        }
    }

    public Map<String,String> getValues()
    {
        return additionalInfo;
    }


    private void parseCustomFields()
    {
        // The CUSTOM_FIELDS string contains comma separated strings,
        // each a separate custom field. Double quotes are stripped
        // from each field name.
        String customFieldsStr = defaults.getString(CUSTOM_FIELDS);
        // StringTokenizer skips empty tokens and does not trim, so "A",,"B" yields A and B, while
        // "A", "B" yields A and " B".
        StringTokenizer tokens = new StringTokenizer(customFieldsStr,",");
        // The builder is reused and cleared for each field.
        StringBuilder builder = new StringBuilder();

        while (tokens.hasMoreTokens())
        {
            builder.setLength(0);
            String token = tokens.nextToken();
            for (int i = 0; i < token.length(); i++)
            {
                // Quotes are dropped wherever they occur in a token, not only at its ends, and a
                // token made only of quotes yields an empty field name.
                if (token.charAt(i) != '"')
                    builder.append(token.charAt(i));
            }
            additionalInfo.put(builder.toString(), "");
        }
    }
}
