package com.melritia.remoteextension.tools;

import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccount {
    /**
     * Whether the device has a Google account, the type AlertsDialog offers to add.
     */
    public static boolean hasGoogleAccount(Context context)
    {
        return AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }
}
