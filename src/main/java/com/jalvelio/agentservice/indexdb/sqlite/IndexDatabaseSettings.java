package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.google.common.base.Preconditions;

/**
 * Reads index database tuning values from user settings on each call. Writers copy them once when
 * they are constructed.
 */
public class IndexDatabaseSettings {
    private final UserSettings userSettings;

    public IndexDatabaseSettings (UserSettings userSettings) {
        // A null userSettings throws NullPointerException.
        Preconditions.checkNotNull ( userSettings );
        this.userSettings = userSettings;
    }

    String getPragmas () {
        return UserSetting.INDEXDB_PRAGMAS.getString ( userSettings );
    }

    int getUnionBatchLimit () {
        return UserSetting.INDEXDB_UNIONBATCHSIZE.getInt ( userSettings );
    }

    int getTransactionLimit () {
        return UserSetting.INDEXDB_TRANSACTIONSIZE.getInt ( userSettings );
    }
}
