/*
 * Listens for the database-update progress broadcast and acts on the activity it was built with. A
 * progress of -1 marks the update as finished: the last-sync time is saved, then a LoginActivity
 * is replaced by MainActivity or a MainActivity reloads its network. Any other value is added to
 * totalProgress.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.activity.BaseActivity;
import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;

public class UpdateProgressReceiver extends BroadcastReceiver {

    private static final String TAG = UpdateProgressReceiver.class.getSimpleName();

    Activity activity;
    int totalProgress = 0;
    int lastProgress = 0;

    public UpdateProgressReceiver(BaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null)
            return;

        if (action.equals("com.calveno.apps.myfield_cosmote.UPDATEDBPROGRESS")) {
            int progress = intent.getIntExtra("updateDbProgressNum", 0);

            lastProgress = progress;

            // -1 is the end signal; a missing extra reads as 0 and only adds 0 to the total.
            if (lastProgress == -1)
            {
                AppPreferences.updateLastSync(context);

                // An exact class comparison, so a subclass of either activity takes neither
                // branch.
                if (activity.getClass() == LoginActivity.class)
                {
                    Logger.log(TAG, "cc- class equality..");
                    //starts MainActivity
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    activity.startActivity(mainIntent);
                    activity.finish();
                }
                else if (activity.getClass() == MainActivity.class)
                {
                    ((MainActivity) activity).reloadNetwork();
                }
            }
            else
                totalProgress += progress;

        }
    }
}
