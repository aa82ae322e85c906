/*
 * Exposes the app's SQLite tables through a ContentProvider keyed by URI path. buildUriMatcher
 * maps each path to a numeric code, and query, insert, update and bulkInsert turn that code into a
 * table name before using the database from MyFieldDatabaseHelper. A successful write calls
 * notifyChange on the request URI, and cursors from query are registered on that same URI, so
 * observers reload after inserts. bulkInsert reports progress for large batches through a static
 * broadcaster that setProgressBroadcaster must install first; until then its progress calls throw
 * and the exceptions are swallowed.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.map.marker.Logger;

public class ElementContentProvider extends ContentProvider {

    static final String TAG = ElementContentProvider.class.getSimpleName();
    private MyFieldDatabaseHelper dbHelper;
    /**
     * Static, so the broadcaster installed by UpdateDbIntentService serves every provider
     * instance; it stays null until setProgressBroadcaster runs.
     */
    private static UpdateDbProgressBroadcaster progressBroadcaster;

    @Override
    public boolean onCreate() {
        // Takes the helper from MyFieldDatabaseHelper.getInstance, the same call
        // UpdateDbIntentService uses when it resets the tables.
        dbHelper = MyFieldDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Builds a fresh matcher on every call, keyed on the authority of ElementContract.CONTENT_URI.
     * The codes must stay identical to the case labels in query and tableNameForUri. A path ending
     * in "/#" matches one numeric id segment, so cabin/42 yields 201 while a bare cabin yields
     * 200.
     */
    public static UriMatcher buildUriMatcher() {
        // With NO_MATCH, any unregistered path, including the bare authority, matches -1 and falls
        // to the default branches.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "line_exchange", 100);
        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "line_exchange/#", 101);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "cabin", 200);
        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "cabin/#", 201);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "fc", 300);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "box", 400);
        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "box/#", 401);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "dslam", 500);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "ct_location", 600);
        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "ct_detail", 601);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "cj", 700);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "pin", 800);
        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "pin/#", 801);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "elementhaspin", 900);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "pinhasnote", 1400);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "note", 1000);
        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "note/#", 1001);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "notetag", 1100);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "notehastag", 1200);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "elementhasnote", 1300);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "photo", 1500);

        matcher.addURI(ElementContract.CONTENT_URI.getAuthority(), "notehasphoto", 1600);

        return matcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor returnCursor;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String tableName;

        // The match code picks the table. Any other code reaches the default branch and throws,
        // and that includes the id variants 101, 201, 401, 801 and 1001.
        UriMatcher uriMatcher = buildUriMatcher();
        switch (uriMatcher.match(uri)) {
            case 100:
                tableName = "LINE_EXCHANGE";
                break;

            case 200:
                tableName = "CABIN";
                break;

            case 300:
                tableName = "FIXED_CABLE";
                break;

            case 400:
                tableName = "BOX";
                break;

            case 500:
                tableName = "DSLAM";
                break;

            case 600:
                tableName = "CTLOCATION";
                break;

            case 601:
                tableName = "CTDETAIL";
                break;

            case 700:
                tableName = "CABLE_JOINT";
                break;

            case 800:
                tableName = "PIN";
                break;

            case 900:
                tableName = "ELEMENT_HAS_PIN";
                break;

            case 1000:
                tableName = "NOTE";
                break;

            case 1100:
                tableName = "NOTE_TAG";
                break;

            case 1200:
                tableName = "NOTE_HAS_TAG";
                break;

            case 1300:
                tableName = "ELEMENT_HAS_NOTE";
                break;

            case 1400:
                tableName = "PIN_HAS_NOTE";
                break;

            case 1500:
                tableName = "PHOTO";
                break;

            case 1600:
                tableName = "NOTEHASPHOTO";
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // groupBy and having are fixed to null, so callers can filter and sort through this
        // provider but cannot aggregate.
        returnCursor = database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);

        //Set the notification URI for the cursor to the one passed into the function. This
        //causes the cursor to register a content observer to watch for changes that happen to this URI
        //and any of its descendants. By descendants, we mean any URI that begins
        //with this path.
        if (getContext() != null) {
            Context context = getContext().getApplicationContext();
            returnCursor.setNotificationUri(context.getContentResolver(), uri);
        }

        return returnCursor;
    }

    /**
     * Uses the same mapping as the switch in query, but returns a string for the write methods.
     * Instead of throwing, an unknown URI yields the marker "Table not found", which insert,
     * update and bulkInsert compare against, so no real table may carry that name.
     */
    public static String tableNameForUri(Uri uri) {
        UriMatcher uriMatcher = buildUriMatcher();
        String tableName = "";
        switch (uriMatcher.match(uri)) {
            case 100:
                tableName = "LINE_EXCHANGE";
                break;

            case 200:
                tableName = "CABIN";
                break;

            case 300:
                tableName = "FIXED_CABLE";
                break;

            case 400:
                tableName = "BOX";
                break;

            case 500:
                tableName = "DSLAM";
                break;

            case 600:
                tableName = "CTLOCATION";
                break;

            case 601:
                tableName = "CTDETAIL";
                break;

            case 700:
                tableName = "CABLE_JOINT";
                break;

            case 800:
                tableName = "PIN";
                break;

            case 900:
                tableName = "ELEMENT_HAS_PIN";
                break;

            case 1000:
                tableName = "NOTE";
                break;

            case 1100:
                tableName = "NOTE_TAG";
                break;

            case 1200:
                tableName = "NOTE_HAS_TAG";
                break;

            case 1300:
                tableName = "ELEMENT_HAS_NOTE";
                break;

            case 1400:
                tableName = "PIN_HAS_NOTE";
                break;

            case 1500:
                tableName = "PHOTO";
                break;

            case 1600:
                tableName = "NOTEHASPHOTO";
                break;

            default:
                tableName = "Table not found";
                break;
        }

        return tableName;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Starts at -1 so that a swallowed exception from insert leads to the failure branch
        // below, just as a -1 return from SQLiteDatabase.insert does.
        long rowId = -1;

        String tableName = tableNameForUri(uri);
        if (tableName.equals("Table not found")) {
            throw new UnsupportedOperationException("Unknown URI");
        }

        try {
            rowId = database.insert(tableName, null, contentValues);
        } catch (Exception ignored) {}

        // Only a positive row id counts as success. The id is appended to the request URI, so
        // .../cabin with id 42 becomes .../cabin/42.
        if (rowId > 0) {
            Uri returnUri = ContentUris.withAppendedId(uri, rowId);

            Context context = getContext();

            if (context != null) {
                // Notifies the collection URI rather than returnUri, which reaches cursors that
                // query registered on that path.
                context.getApplicationContext().getContentResolver().notifyChange(uri, null);
            }

            return returnUri;
        } else {
            // Insert failed, throw exception.
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * Inserts all rows inside one transaction and returns how many succeeded. Unlike insert, an
     * unknown URI returns -1 instead of throwing. A row that fails is logged and counted in fail
     * without stopping the batch or rolling back the other rows.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tableName = tableNameForUri(uri);
        long insertId;
        int sentNum = 0;

        if (tableName.equals("Table not found")) {
            Logger.log(TAG, "cc- Invalid URI: " + uri.toString());
            return -1;
        }
        // Progress is only broadcast for batches above 1000 rows; smaller tables send nothing, not
        // even the final remainder.
        boolean isReducedNumBroadcast = values.length > 1000;

        Logger.log(TAG, "cc- xIntentService " + " cc - bulk insert for table: " + tableName +
                ", rows: " + values.length);
        int count = 0;
        int fail = 0;
        database.beginTransaction();
        try
        {
            for (ContentValues value : values)
            {
                // Reset for every row, so a failure on this row is not hidden by the previous
                // row's id.
                insertId = -1;
                try {
                    insertId = database.insert(tableName, null, value);
                } catch (Exception ex) {
                    Logger.log(TAG, "cc- error 1");
                    Logger.log(TAG, "cc- insert failed for: " + value.toString() + ", msg: " +
                            ex.getMessage());
                }

                // sentNum counts rows since the last broadcast, failed rows included, so each
                // broadcast carries an increment rather than a running total.
                ++sentNum;
                if (insertId != -1) {
                    count++;

                    // broadcast progress in certain frequency
                    if (sentNum % 500 == 0) {
                        if (isReducedNumBroadcast) {
                            try {
                                // If the broadcaster is null this call throws, and the exception
                                // is dropped so the insert loop keeps running.
                                progressBroadcaster.sendProgress(sentNum);
                            } catch (Exception ignored) {}
                        }
                        sentNum = 0;
                    }
                } else {
                    fail++;
                    Logger.log(TAG, "cc- error 2");
                    Logger.log(TAG, "cc- insert did not completed. value->" + value);
                }
            }
            // Reached even when some rows failed, so the successful rows are committed. Only an
            // exception escaping the loop skips it, and endTransaction then rolls the whole batch
            // back.
            database.setTransactionSuccessful();
        } catch (Exception error) {
            Logger.log(TAG, "cc- error: " + error.getMessage());
        } finally {
            database.endTransaction();
        }
        // Observers are told once per batch, and only if at least one row went in.
        if (count > 0) {
            Context context = getContext();
            if (context != null) {
                context.getApplicationContext().getContentResolver().notifyChange(uri, null);
            }
        }
        if (isReducedNumBroadcast) {
            try {
                // Sends the rows counted since the last periodic send. This can be 0 when the
                // batch ended right after a periodic send.
                progressBroadcaster.sendProgress(sentNum);
            } catch (Exception ex) {
                Logger.log(TAG, "cc- error in broadcastDbUpdateProgress..");
            }
        }

        Logger.log(TAG, "cc- bulk insert for table->" + tableName + ". received->" + values.length + ", inserted->" + count + ", failed->" + fail);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String where, String[] whereArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // -1 marks a swallowed exception, which the caller sees as 0 rows, the same as an update
        // that matched nothing.
        int rowUpdate = -1;

        String tableName = tableNameForUri(uri);
        if (tableName.equals("Table not found")) {
            throw new UnsupportedOperationException("Unknown URI");
        }

        try {
            rowUpdate = database.update(tableName, contentValues, where, whereArgs);
        } catch (Exception ignored) {}

        if (rowUpdate >= 0) {
            // Notifies only when rows actually changed, so an update that matched nothing does not
            // make cursors reload.
            if (rowUpdate > 0 && getContext() != null) {
                getContext().getApplicationContext().getContentResolver().notifyChange(uri, null);
            }
            return rowUpdate;
        } else {
            return 0;
        }
    }

    /**
     * Installs the shared broadcaster used by every bulkInsert; UpdateDbIntentService calls this
     * from its constructor.
     */
    public static void setProgressBroadcaster(UpdateDbProgressBroadcaster broadcaster) {
        progressBroadcaster = broadcaster;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
