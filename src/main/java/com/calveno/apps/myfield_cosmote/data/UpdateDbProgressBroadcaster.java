/*
 * Wraps LocalBroadcastManager to post in-app intents carrying an int under "updateDbProgressNum".
 * The provider sends row increments, and UpdateDbIntentService sends -1 when the import ends.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UpdateDbProgressBroadcaster {
    //is going to inform UI thread about progress of db update process..
    private static LocalBroadcastManager localBroadcastManager;

    UpdateDbProgressBroadcaster(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    void sendProgress(int num) {
        Intent intent = new Intent("com.calveno.apps.myfield_cosmote.UPDATEDBPROGRESS");
        intent.putExtra("updateDbProgressNum",num);
        localBroadcastManager.sendBroadcast(intent);
    }

}
