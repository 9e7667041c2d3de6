/*
 * Shows, clears and sets the backup schedule stored in user settings. The schedule is either a
 * simple active flag with one daily time, or an advanced mode with a comma-separated list of times
 * per weekday, stored under "scheduler." plus the day name. execSet decides from its tokens
 * whether to set the simple time or a day's entry, can expand "every N" into times across the day,
 * and then saves. exec and execClear read and reset the same keys.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.type.HourMinute;

import java.io.IOException;

@IcliDocBrief("Edits the advanced schedule")
public class Schedule
{
	/**
	 * Key names are built as "scheduler." plus these exact spellings, and execSet matches day
	 * tokens against them case-insensitively.
	 */
	private static String[] DAYS_OF_WEEK = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	
	public void exec(IcliInput i, IcliOutput o) throws IOException
	{
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		
		o.writeNvpLine("\n"+UserSetting.SCHEDULER_ACTIVE.getKey(), settings.getString(UserSetting.SCHEDULER_ACTIVE.toString()));
		o.writeNvpLine(UserSetting.SCHEDULER_TIME.getKey(), settings.getString(UserSetting.SCHEDULER_TIME.toString())+"\n");
		o.writeNvpLine(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getKey(), settings.getString(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.toString()));
		
		for(int n=0; n<DAYS_OF_WEEK.length;n++)
		{
			o.writeNvpLine(DAYS_OF_WEEK[n], settings.getString("scheduler."+DAYS_OF_WEEK[n]));
		}
	}
	
	@IcliDocBrief("Clears all schedule settings")
	public void execClear(IcliInput i, IcliOutput o) throws IOException
	{
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		
		settings.setString(UserSetting.SCHEDULER_ACTIVE.getKey(), "false");
		// Clearing resets the daily time to HourMinute.SUPPER_TIME rather than leaving it empty,
		// while each day's list becomes an empty string.
		settings.setString(UserSetting.SCHEDULER_TIME.getKey(), HourMinute.SUPPER_TIME.toString());
		settings.setString(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getKey(), "false");
		
		for(int n=0; n<DAYS_OF_WEEK.length;n++)
		{
			settings.setString("scheduler."+DAYS_OF_WEEK[n], "");
		}
		
		BackupCoreFactory.getUserSettingsManager().saveUserSettings();
		
		o.writeLine("Schedule cleared");
	}
	
	@IcliUsage("[{dayOfWeek}] { {hh:mm} | every {minutes} }")
    @IcliUsageExample("Monday 15:00,16:30,17:15")
	public void execSet(IcliInput i, IcliOutput o) throws IOException 
	{
		String[] lines = i.getSplittedLine();
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		
		int intervalMin = 0;
		String scheduleDay = null, scheduleHour = null;
		boolean explicitDay = false, explicitTime = false, repeatedTime = false;
		
		// With fewer than three tokens nothing is changed, saved or printed. Only the third token
		// is compared with the day names.
		if(lines.length >= 3)
		{
			for(String day : DAYS_OF_WEEK)
			{
				if(lines[2].equalsIgnoreCase(day) )
				{
					scheduleDay = "scheduler."+day;
					explicitDay = true;
				}
			}
			for(int j=0; j<lines.length; j++)
			{
				// Any token containing ':' becomes the time list, with every ':' turned into 'h',
				// e.g. 15:00,16:30 becomes 15h00,16h30. A later token of this kind replaces an
				// earlier one.
				if( lines[j].contains(":"))
				{
					scheduleHour = lines[j].replace(':', 'h');
					explicitTime = true;	
				} 
				else if(lines[j].equalsIgnoreCase("every"))
				{
					// "every" reads the next token as minutes and clears explicitTime, unless a
					// later token containing ':' sets it again.
					intervalMin = Integer.parseInt(lines[j+1]);
					explicitTime = false;
					repeatedTime = true;
				}
			}	
		
			//Schedule time. No day specified
			if(explicitTime && explicitDay == false)
			{
				settings.setString(UserSetting.SCHEDULER_TIME.getKey(), scheduleHour);
				settings.setBoolean(UserSetting.SCHEDULER_ACTIVE.getKey(), true);
			}
			//Advanced Schedule. Day requested
			else if(explicitTime && explicitDay)
			{
				settings.setString(scheduleDay, scheduleHour);
				settings.setBoolean(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getKey(), true);
			}

			//Parse interval
			
			if(repeatedTime)
			{
				// The minutes are split into hours and minutes, and times are then generated from
				// midnight. For example, every 90 gives intervalHour 1 and intervalMin 30, and the
				// times 0:00, 1:30, 3:00 and so on up to 22:30, stopping once the hour reaches 24.
				// Every 0 gives only midnight, because the loop needs a nonzero step.
				int intervalHour = 0;
				while(intervalMin > 59){
					intervalMin -= 60;
					intervalHour++;
				}
				
				int h = 0, m = 0;
				HourMinute hm = new HourMinute(h,m);
				scheduleHour = hm.toString();
				h = hm.getHour() + intervalHour;
				m = hm.getMinute() + intervalMin;
				
				//generate remaining times
				while(h < 24 && (intervalHour > 0 || intervalMin > 0))
				{
					hm = new HourMinute(h,m);
					scheduleHour += ","+hm.toString();
					h = hm.getHour() + intervalHour;
					m = hm.getMinute() + intervalMin;
					if(m > 59){
						m -= 60;
						h++;					
					}
				}
			}
			
			if(repeatedTime && explicitDay)
			{
				settings.setString(scheduleDay, scheduleHour);
				settings.setBoolean(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getKey(), true);
			}
			else if(repeatedTime && explicitDay == false)
			{
				// Without a day, the generated list is copied to all seven days and the advanced
				// schedule is switched on; SCHEDULER_TIME is left unchanged.
				for(String day : DAYS_OF_WEEK)
				{
					settings.setString("scheduler."+day, scheduleHour);
				}
				settings.setBoolean(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getKey(), true);
			}
			BackupCoreFactory.getUserSettingsManager().saveUserSettings();
			o.writeLine("Schedule succesfully set");
		}
	}	
}
