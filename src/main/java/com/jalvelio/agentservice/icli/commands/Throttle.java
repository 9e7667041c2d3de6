/*
 * Implements the throttle commands: they show and edit the backup bandwidth limits, the slot
 * length in minutes and the weekly schedule, all kept as strings in the user settings held by the
 * us field. The schedule setting has the form "1,<length>,<base64>", and only the third field is
 * decoded. exec unpacks it by hand into seven days of 96 fifteen-minute slots (1440 minutes a
 * day). execSchedule edits it through SlottedWeeklyScheduleModel instead. The three edit commands
 * store through the settings object and then save through the user settings manager.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backupthrottle.SlottedWeeklyScheduleModel;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.convert.Base64;
import com.jalvelio.util.type.Day;

import java.io.IOException;

@IcliDocBrief("Line throttle settings")
public class Throttle 
{	
	/**
	 * Fetched once when the command object is built, so every command here works on the same
	 * settings instance.
	 */
	UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
	
	public void exec( IcliInput i, IcliOutput o ) throws IOException 
	{
		// exec expects all three settings to be present; the limits are a comma list and the
		// schedule's third comma field holds the base64 payload.
		String[] limits = us.getString(UserSetting.BACKUP_THROTTLE_LIMITS.toString()).split(",");
		String[] schedule = us.getString(UserSetting.BACKUP_THROTTLE_SCHEDULE.toString()).split(",");
		int slotLength = Integer.parseInt(us.getString(UserSetting.BACKUP_THROTTLE_SLOTLENGTH.toString()));
		
		//Get byte array of the compressed schedule entries
		byte compressedEntries[] = Base64.decode(schedule[2].getBytes());
		// Bytes 1 to 4 hold the payload length, least significant byte first; for example 0x40, 0,
		// 0, 0 gives 64. The value must equal the decoded array length or the command throws.
		int len = 0;
		len |= (compressedEntries[4] & 0xff) << 24;
		len |= (compressedEntries[3] & 0xff) << 16;
		len |= (compressedEntries[2] & 0xff) << 8;
		len |= (compressedEntries[1] & 0xff);

		if (len != compressedEntries.length) {
			throw new IllegalArgumentException("invalid compressed entries");
		}
		
		//Print limits
		for(int n=0;n<limits.length;n++)
		{
			o.writeLine("limit " + n + "       : " + limits[n] + " Kb/s");
		}
		
		//Print interval
		o.writeNvpLine("\nThrottle Interval", us.getString(UserSetting.BACKUP_THROTTLE_SLOTLENGTH.toString()) + " min\n");
		
		//Decompress schedule: per day a length byte, then (count, value) runs
		int offset = 5;
		int day = 0;
		byte[][] entryBuckets = new byte[7][96];
		
		while (offset < len) 
		{
			byte targetIdx = 0;

			int count = compressedEntries[offset++] & 0xFF;
			// end is the index of the day's last byte, so the inner loop reads count/value pairs
			// until the day's byte count is used up.
			int end = offset + count - 1;

			while (offset <= end) 
			{
				count = compressedEntries[offset++] & 0xFF;
				byte value = compressedEntries[offset++];

				// Each pair writes value into count consecutive slots; for example (4, 2) sets the
				// next four slots to 2.
				int targetEndIdx = (byte) (targetIdx + count - 1);
				while (targetIdx <= targetEndIdx)
				{
					entryBuckets[day][targetIdx++] = value;
				} 
			}

			day++;
		}
		
		for(int n=0;n<7;n++)
		{
			o.write("Day " + n + "      :");
			for(int m=0;m<96;m++)
			{
				// Only slots that start a throttle interval are printed: with a 45-minute slot
				// length, m = 0, 3, 6, ..., which gives 32 values per day.
				if((m*15)%slotLength == 0)
				{
					o.write(" " + entryBuckets[n][m]);
				}
			}
			o.writeLine("");
		}
	}
	
	 @IcliDocBrief( "Assigns a value to a limit" )
	 @IcliUsage( "<limit#> <limit-speed>" )
	 @IcliUsageExample( "0 30" )
	 public void execLimit( IcliInput i, IcliOutput o ) throws IOException 
	 {
		 //Get user input
		 String[] input = i.getSplittedLine();
		 
		 //Get current settings	
		 String[] limits = null;
		 // When no limits are stored yet, six zero limits are seeded first, so the indices 0 to 5
		 // accepted below always exist.
		 if(us.containsKey(UserSetting.BACKUP_THROTTLE_LIMITS.getKey()))
		 {
			 limits = us.getString(UserSetting.BACKUP_THROTTLE_LIMITS.toString()).split(",");
		 }
		 else
		 {
			 us.put(UserSetting.BACKUP_THROTTLE_LIMITS.toString(), "0,0,0,0,0,0");
			 limits = us.getString(UserSetting.BACKUP_THROTTLE_LIMITS.toString()).split(",");
		 }
		 
		 if(input.length >= 4)
		 {
			 // The fourth and third tokens of the split line are the limit number and speed; a
			 // non-numeric number makes parseInt throw NumberFormatException.
			 int limitNum = Integer.parseInt(input[2]);
			 
			 //Ensure valid number entered
			 if(limitNum >= 0 && limitNum <= 5)
			 {
				 limits[limitNum] = input[3];	//Assign value
				 
				 //Update user settings
				 for(int n=1;n<limits.length;n++)
				 {
					 // Joins the array back into a comma list by building it up in element 0.
					 limits[0] = limits[0] + "," + limits[n];
				 }
				 us.setString(UserSetting.BACKUP_THROTTLE_LIMITS.toString(), limits[0]);
				 o.writeLine("Limit " + input[2] + " set to: " + input[3]);
			 }
			 
			 // The save runs even when the limit number was out of range and nothing was changed.
			 BackupCoreFactory.getUserSettingsManager().saveUserSettings();
		 }
		 o.write("\r\n");
	 }
	 
	 @IcliDocBrief( "Assigns the throttle interval (must be a multiple of 15)" )
	 @IcliUsage( "<Min>" )
	 @IcliUsageExample( "45" )
	 public void execInterval( IcliInput i, IcliOutput o ) throws IOException 
	 {
		 //Get user input
		 String[] input = i.getSplittedLine();
		 
		 if(input.length >= 3)
		 {
			 int limitNum = Integer.parseInt(input[2]);
			 
			 //Ensure it is a multiple of 15
			 if(limitNum > 0 && (limitNum % 15) == 0)
			 {
				 us.setString(UserSetting.BACKUP_THROTTLE_SLOTLENGTH.toString(), String.valueOf(limitNum));
				 BackupCoreFactory.getUserSettingsManager().saveUserSettings();
				 o.writeLine("Interval set to: " + limitNum + " min");
			 }
			 else
			 {
				 o.writeLine("The value must be a multiple of 15");
			 }
		 }
	 }
	 
	 @IcliDocBrief( "Sets the limit for a particular day" )
	 @IcliUsage( "[<Day#> <limit#>] | [reset]" )
	 @IcliUsageExample( "Day6 limit5" )
	 public void execSchedule( IcliInput i, IcliOutput o ) throws IOException 
	 {		 
		 //Get user input
		 String[] input = i.getSplittedLine();
		
		 if(input.length >= 4)	//If 'day#' and 'limit#' entered in correct format
		 {
			 //String is valid only if the day is between 0 and 6 and the limit between 0 and 5 inclusive
			 if(input[2].matches(".*[0-6]") && input[3].matches(".*[0-5]"))
			 {
				 //Get the numeric values assigned to 'day#' and 'limit#'
				 //These correspond to the string stored in user settings
				 //And the Limit to assign in the specified day
				 int day = Integer.parseInt(input[2].substring(input[2].length() - 1));
				 int limit = Integer.parseInt(input[3].substring(input[3].length() - 1));
				 
				 int slotLength = Integer.parseInt(us.getString(UserSetting.BACKUP_THROTTLE_SLOTLENGTH.toString()));
				 String[] args = us.getString(UserSetting.BACKUP_THROTTLE_SCHEDULE.toString()).split(",");
				 
				 byte entryValue = (byte)limit;
				 
				 //Decompress existing schedule, edit it, compress it and then set user setting
				 SlottedWeeklyScheduleModel slottedSchedule = SlottedWeeklyScheduleModel.createFromBase64(slotLength, args[2]);
			
				 // The chosen limit is applied to the whole day, minutes 0 to 1440, and not to a
				 // partial range.
				 slottedSchedule.setEntryForRange(entryValue, 0, 1440, Day.valueOf(day, Day.MO));
				 
				 String base64 = slottedSchedule.toBase64();
				 // The setting is rebuilt in the "1,<length>,<base64>" form that exec and this
				 // method split on commas.
				 String result = "1," + base64.length() + "," + base64;
				
				 us.setString(UserSetting.BACKUP_THROTTLE_SCHEDULE.toString(), result);
				 BackupCoreFactory.getUserSettingsManager().saveUserSettings();
				 o.writeLine("Throttle schedule edited succesfully");
			 }
		 }
		 else if(input.length == 3 && input[2].equalsIgnoreCase("reset"))	//If reset entered
		 {
			 // The reset payload is a fixed base64 schedule stored in the same setting format as
			 // an edited one.
			 String base64 = "AC4AAAAGFAI4ABQCBhQCOAAUAgYUAjgAFAIGFAI4ABQCBhQCOAAUAgJgAQJgAQ==";
			 String result = "1," + base64.length() + "," + base64;
			 us.setString(UserSetting.BACKUP_THROTTLE_SCHEDULE.toString(), result);
			 BackupCoreFactory.getUserSettingsManager().saveUserSettings();
			 o.writeLine("Throttle schedule reset succesfully");
		 }
		 else
		 {
			 o.writeLine("Incorrect parameters, see usage");
		 }
	 }
}
