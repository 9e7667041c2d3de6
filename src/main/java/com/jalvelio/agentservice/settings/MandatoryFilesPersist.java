package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MandatoryFilesPersist
{

	/**
	 * Captures the sorted list of mandatory files out of the settings, read from
	 * the consecutive keys until the first missing or blank one:
	 * 
	 * mandatory.file.1=...
	 * mandatory.file.2=etc.
	 */
	public static List<String> loadAndSortMandatoryFileList(UserSettings props)
	{
		List<String> mandatoryFileList = new ArrayList<String>();

        if (props == null)
        {
            return mandatoryFileList;
        }
		int i = -1;
		String ii = "";
		// Keys are read from mandatory.file.1 upward; a gap or blank value ends the scan, so with
		// 1, 2 and 4 only two files load.
		while ((ii = props.getString("mandatory.file." + (++i + 1))) != null)
        {
			if (ii.trim().equals(""))
            {
				break;
            }
			mandatoryFileList.add(ii);
		}

		Collections.sort(mandatoryFileList);

		return mandatoryFileList;
	}



	public static void removeMandatoryFiles(UserSettings props) 
	{
		// Keys are copied first so removing them does not disturb the iteration.
		for (String key : props.keySet().toArray(new String[props.size()])) 
		{
			if (key.startsWith("mandatory.file.")) 
			{
				props.remove(key);
			}
		}
	}

}
