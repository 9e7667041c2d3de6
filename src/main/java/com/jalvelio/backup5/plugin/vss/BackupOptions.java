/*
 * Holds the VSS backup type, FULL unless changed, and moves it to and from the agent's user
 * settings under a single key; failures in either direction are logged, not thrown.
 */
package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.agentframework.settings.UserSettings;

import org.apache.log4j.Logger;

public class BackupOptions {
    private final Logger logger = Logger.getLogger("VSS-PLUGIN");
    public final static String SETTING_BACKUP_TYPE = "plugin.vss.backuptype";    
    private SupportedVssBackupTypes backupType = SupportedVssBackupTypes.FULL;    
    
    public BackupOptions() {    
    }
                    
    public SupportedVssBackupTypes getBackupType() {
        return backupType;
    }
    
    public void setBackupType(SupportedVssBackupTypes backupType) {
        this.backupType = backupType;
    }
          
    /**
     * Reads the stored name, defaulting to "full", upper-cases it and maps it to an enum constant;
     * an unknown name such as "incremental" throws inside the try, so false is returned and the
     * current type is left as it was.
     */
    public boolean populateFromUserSettings(UserSettings us) {
        try {            
            String s = us.getString(SETTING_BACKUP_TYPE,"full");        
            setBackupType(SupportedVssBackupTypes.valueOf(s.toUpperCase()));
            return true;
        } catch(Exception e) { 
            logger.error("Unable to populate backup type from user settings",e);
            return false;
        }                
    }    
    
    public void saveToUserSettings(UserSettings us) {
        try {
            us.setString(SETTING_BACKUP_TYPE,backupType.name());
        } catch(Exception e) {
            logger.error("Unable to save backup type to user settings",e);            
        }
    }                    
}
