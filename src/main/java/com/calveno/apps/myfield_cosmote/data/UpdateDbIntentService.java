/*
 * Refills the local database from cached server responses on the IntentService worker thread. The
 * constructor installs its progress broadcaster into ElementContentProvider, so that
 * ElementContentProvider.bulkInsert has one to report through. onHandleIntent first resets the
 * tables if needed, then marks the update as started and inserts each cached response into its
 * table in a fixed order. Finally it broadcasts -1 to signal the end, marks completion and clears
 * the response cache.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.calveno.apps.myfield_cosmote.network.DataSyncManager;

import org.json.JSONArray;

public class UpdateDbIntentService extends IntentService {
    private UpdateDbProgressBroadcaster progressBroadcaster;

    public UpdateDbIntentService() {
        super("UpdateDbIntentService");
        progressBroadcaster = new UpdateDbProgressBroadcaster(this);
        // The provider keeps this in a static field, so the broadcaster of the most recently
        // constructed service is the one used.
        ElementContentProvider.setProgressBroadcaster(progressBroadcaster);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        // is previous db update was failed or was already on progress?
        if (AppPreferences.isDbUpdateFailed(context) ||
                AppPreferences.isDbUpdateStarted(context) ||
                AppPreferences.isForceDbRecreation(context)) {
            // reset the tables
            MyFieldDatabaseHelper dbHelper = MyFieldDatabaseHelper.getInstance(context);
            SQLiteDatabase dbInstance = dbHelper.getWritableDatabase();
            dbHelper.resetTables(dbInstance);

            // Cleared once the reset has run, so a forced recreation causes a single reset.
            AppPreferences.setForceDbRecreation(context, false);
        }
        // indicate database updating in the app preferences.. in case of failure->recreate db
        AppPreferences.markDbUpdateStarted(context);
        JSONArray data;

        // insert bulk data in db
        data = DataSyncManager.getCachedResponse("request_le");
        // Each step passes one cached response, looked up by its key, to
        // SyncDataHelper.bulkInsertJson together with a table name. The steps run one after
        // another on this thread, and none checks the outcome of the previous step.
        SyncDataHelper.bulkInsertJson(context, data, "LINE_EXCHANGE");

        data = DataSyncManager.getCachedResponse("request_cabins");
        SyncDataHelper.bulkInsertJson(context, data, "CABIN");

        data = DataSyncManager.getCachedResponse("request_boxes");
        SyncDataHelper.bulkInsertJson(context, data, "BOX");

        data = DataSyncManager.getCachedResponse("request_cable_joints");
        SyncDataHelper.bulkInsertJson(context, data, "CABLE_JOINT");

        data = DataSyncManager.getCachedResponse("request_dslams");
        SyncDataHelper.bulkInsertJson(context, data, "DSLAM");

        data = DataSyncManager.getCachedResponse("request_fixed_cables");
        SyncDataHelper.bulkInsertJson(context, data, "FIXED_CABLE");

        data = DataSyncManager.getCachedResponse("request_pins");
        SyncDataHelper.bulkInsertJson(context, data, "PIN");

        data = DataSyncManager.getCachedResponse("request_celltower_location");
        SyncDataHelper.bulkInsertJson(context, data, "CTLOCATION");

        data = DataSyncManager.getCachedResponse("request_celltower_detail");
        SyncDataHelper.bulkInsertJson(context, data, "CTDETAIL");

        data = DataSyncManager.getCachedResponse("request_ehp");
        SyncDataHelper.bulkInsertJson(context, data, "ELEMENT_HAS_PIN");

        data = DataSyncManager.getCachedResponse("request_notes");
        SyncDataHelper.bulkInsertJson(context, data, "NOTE");

        data = DataSyncManager.getCachedResponse("request_tags");
        SyncDataHelper.bulkInsertJson(context, data, "NOTE_TAG");

        data = DataSyncManager.getCachedResponse("request_ehn");
        SyncDataHelper.bulkInsertJson(context, data, "ELEMENT_HAS_NOTE");

        data = DataSyncManager.getCachedResponse("request_nht");
        SyncDataHelper.bulkInsertJson(context, data, "NOTE_HAS_TAG");

        data = DataSyncManager.getCachedResponse("request_phn");
        SyncDataHelper.bulkInsertJson(context, data, "PIN_HAS_NOTE");

        data = DataSyncManager.getCachedResponse("request_nhp");
        SyncDataHelper.bulkInsertJson(context, data, "NOTEHASPHOTO");

        data = DataSyncManager.getCachedResponse("request_photos");
        SyncDataHelper.bulkInsertJson(context, data, "PHOTO");

        // broadcast message to your BroadcastReceiver;
        progressBroadcaster.sendProgress(-1);

        // indicate that data import was completed;
        AppPreferences.markDbUpdateComplete(context);

        // clear the cached responses
        DataSyncManager.clearResponseCache();
    }

}
