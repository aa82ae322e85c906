/*
 * Creates and opens the app's local SQLite database, myfield.db, and holds one shared helper for
 * it. getInstance builds that helper once. SQLiteOpenHelper then calls onCreate the first time the
 * file is opened, which creates seventeen data tables with plain CREATE TABLE and an APP_EXCEPTION
 * log table with CREATE TABLE IF NOT EXISTS. resetTables drops exactly those seventeen tables and
 * reruns onCreate, so it empties them while the exception log keeps its rows. The pin, joint,
 * note, tag-link and photo tables, and the log, carry sync_status, pending_remote_operation and
 * timestamp columns next to their data.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import app.map.marker.Logger;

/**
 * MyFieldDatabaseHelper Class
 * 
 * Contains methods for database
 * 
 * @see SQLiteOpenHelper
 **/

public class MyFieldDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Tag for the Logger.log call in onCreate. It is taken from the class's simple name, so it
     * follows a rename of the class.
     */
    private static final String logTag = MyFieldDatabaseHelper.class.getSimpleName();

    /**
     * The shared helper, set on the first getInstance call and never cleared, so every caller in
     * the process gets the same object and the same cached database handle. Reads and writes
     * happen only inside the synchronized getInstance.
     */
    private static MyFieldDatabaseHelper instance;

    /**
     * Private constructor to avoid multiple instances
     * 
     * @param context 
     */
    private MyFieldDatabaseHelper(Context context) {
        // Names the file myfield.db, passes null to use the default cursor factory, and sets
        // schema version 1. SQLiteOpenHelper opens the file only on the first getReadableDatabase
        // or getWritableDatabase call. It then runs onCreate if the file has no version stored
        // yet, and onUpgrade if the stored version is lower than 1.
        super(context, "myfield.db", null, 1);
    }

    /**
     * Create a new MyFieldDatabaseHelper instance at most once using synchronized. 
     * @param context
     * @return instance
     */
    public static synchronized MyFieldDatabaseHelper getInstance(Context context) {

        // The check runs under the class lock, so two threads calling at once cannot both see null
        // and build two helpers. After the first call, the context passed in is ignored.
        if (instance == null) {
            // Only the application context is kept, so the long-lived singleton does not hold on
            // to the Activity or Service that first asked for it. A null context throws
            // NullPointerException here on the first call.
            instance = new MyFieldDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Drops and recreates all database tables except the APP_EXCEPTION table
     * 
     * @param db SQLiteDatabase
     */
    public void resetTables(SQLiteDatabase db) {

        // IF EXISTS lets a reset run even when some tables are missing. Every table that onCreate
        // makes with a plain CREATE TABLE must be dropped in this list. If one is left out, the
        // onCreate call below fails with "table already exists" at that table's CREATE. No foreign
        // keys are declared, so the order of the drops does not matter.
        db.execSQL("DROP TABLE IF EXISTS LINE_EXCHANGE");
        db.execSQL("DROP TABLE IF EXISTS CABIN");
        db.execSQL("DROP TABLE IF EXISTS BOX");
        db.execSQL("DROP TABLE IF EXISTS PIN");
        db.execSQL("DROP TABLE IF EXISTS DSLAM");
        db.execSQL("DROP TABLE IF EXISTS CTLOCATION");
        db.execSQL("DROP TABLE IF EXISTS CTDETAIL");
        db.execSQL("DROP TABLE IF EXISTS FIXED_CABLE");
        db.execSQL("DROP TABLE IF EXISTS ELEMENT_HAS_PIN");
        db.execSQL("DROP TABLE IF EXISTS CABLE_JOINT");
        db.execSQL("DROP TABLE IF EXISTS NOTE");
        db.execSQL("DROP TABLE IF EXISTS PIN_HAS_NOTE");
        db.execSQL("DROP TABLE IF EXISTS NOTE_TAG");
        db.execSQL("DROP TABLE IF EXISTS NOTE_HAS_TAG");
        db.execSQL("DROP TABLE IF EXISTS ELEMENT_HAS_NOTE");
        db.execSQL("DROP TABLE IF EXISTS PHOTO");
        db.execSQL("DROP TABLE IF EXISTS NOTEHASPHOTO");

        // Re-creates the dropped tables empty. APP_EXCEPTION still exists, so its IF NOT EXISTS
        // create does nothing and its rows survive. This method opens no transaction of its own,
        // so a reset is all-or-nothing only if the caller wraps it in one.
        onCreate(db);
    } // End resetTables

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the database is new, and
     * resetTables calls it directly after its drops. The first plain CREATE TABLE throws
     * SQLiteException if that table already exists, so this must never run against a populated
     * database without the drops first.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        /* === GEOMETRY ELEMENTS === */

        db.execSQL("CREATE TABLE LINE_EXCHANGE (le_sk VARCHAR PRIMARY KEY," +
                "tek VARCHAR," +
                "op_unit_id INTEGER," +
                "code VARCHAR," +
                "le_name VARCHAR," +
                "lat REAL," +
                "lon REAL," +
                " UNIQUE (le_sk) ON CONFLICT REPLACE);");

        // As in LINE_EXCHANGE, the key's UNIQUE clause uses ON CONFLICT REPLACE. Inserting a cabin
        // whose kv_sk is already stored deletes the old row and writes the new one, so loading the
        // same data twice refreshes rows instead of failing. parent_kv_sk is plain text that no
        // constraint ties to another CABIN row.
        db.execSQL("CREATE TABLE CABIN (kv_sk VARCHAR PRIMARY KEY," +
                "parent_kv_sk VARCHAR," +
                "kv_id VARCHAR," +
                "kv_type VARCHAR," +
                "tek VARCHAR," +
                "kentro VARCHAR," +
                "op_unit_id INTEGER," +
                "lat REAL," +
                "lon REAL," +
                "source VARCHAR," +
                "kv_address VARCHAR," +
                "cabinet_type VARCHAR," +
                "active_ind VARCHAR," +
                "par_dt VARCHAR," +
                " UNIQUE (kv_sk) ON CONFLICT REPLACE);");

        // A box stores both kv_sk and kv_id, and both fixed_cable_sk and fixed_cable_id, as
        // ordinary text columns. SQLite checks none of them against CABIN or FIXED_CABLE, so a box
        // row can be stored before, or without, the rows it names.
        db.execSQL("CREATE TABLE BOX (box_sk VARCHAR PRIMARY KEY," +
                "kv_sk VARCHAR," +
                "kv_id VARCHAR," +
                "fixed_cable_id VARCHAR," +
                "box_id VARCHAR," +
                "box_type VARCHAR," +
                "tek VARCHAR," +
                "kentro VARCHAR," +
                "le_key VARCHAR," +
                "source VARCHAR," +
                "op_unit_id INTEGER," +
                "box_address VARCHAR," +
                "fixed_cable_sk VARCHAR," +
                "active_ind VARCHAR," +
                "spare_ind VARCHAR," +
                "par_dt VARCHAR," +
                " UNIQUE (box_sk) ON CONFLICT REPLACE);");

        // Counters are INTEGER, rates and percentages REAL, and par_dt is VARCHAR. VARCHAR takes
        // TEXT affinity, so par_dt values compare as strings, and ordering by it is chronological
        // only if every value uses the same fixed-width format. Each row holds two coordinate
        // pairs: dslam_lat/dslam_lon and parent_site_lat/parent_site_lon.
        db.execSQL("CREATE TABLE DSLAM ("
                + "dslam_sk VARCHAR PRIMARY KEY,"
                + "dslam_code VARCHAR,"
                + "eett_code VARCHAR,"
                + "tek VARCHAR,"
                + "kentro VARCHAR,"
                + "kv_sk VARCHAR,"
                + "op_unit_id INTEGER,"
                + "prom_id VARCHAR,"
                + "dslam_name VARCHAR,"
                + "site_description VARCHAR,"
                + "site VARCHAR,"
                + "onu_code VARCHAR,"
                + "onu_sk REAL,"
                + "dslam_vendor VARCHAR,"
                + "dslam_type VARCHAR,"
                + "dslam_technology VARCHAR,"
                + "dslam_iptvcapable_ind VARCHAR,"
                + "dslam_premiumcapable_ind VARCHAR,"
                + "dslam_opapcapable_ind VARCHAR,"
                + "dslam_onu_ind VARCHAR,"
                + "dslam_cabinet_ind VARCHAR,"
                + "dslam_source VARCHAR,"
                + "subs_radius INTEGER,"
                + "subs_dsl_brond INTEGER,"
                + "vobb_subs INTEGER,"
                + "msan_subs INTEGER,"
                + "iptv_subs INTEGER,"
                + "avg_dn_rate REAL,"
                + "avg_up_rate REAL,"
                + "traffic_in_mb REAL,"
                + "traffic_out_mb REAL,"
                + "disconnections_total INTEGER,"
                + "subs_with_retrains INTEGER,"
                + "subs_with_disc INTEGER,"
                + "subs_disc_pct REAL,"
                + "subs_2m INTEGER,"
                + "subs_4m INTEGER,"
                + "subs_24m INTEGER,"
                + "subs_30m INTEGER,"
                + "subs_50m INTEGER,"
                + "subs_100m INTEGER,"
                + "subs_200m INTEGER,"
                + "subs_opap INTEGER,"
                + "subs_shdsl INTEGER,"
                + "subs_vdslsym INTEGER,"
                + "subs_eggyhmeno INTEGER,"
                + "subs_other INTEGER,"
                + "subs_slot0 INTEGER,"
                + "subs_slot1 INTEGER,"
                + "subs_slot2 INTEGER,"
                + "subs_slot3 INTEGER,"
                + "subs_slot4 INTEGER,"
                + "subs_slot5 INTEGER,"
                + "subs_slot6 INTEGER,"
                + "subs_slot7 INTEGER,"
                + "subs_slot8 INTEGER,"
                + "subs_slot9 INTEGER,"
                + "subs_slot10 INTEGER,"
                + "subs_slot11 INTEGER,"
                + "subs_slot12 INTEGER,"
                + "subs_slot13 INTEGER,"
                + "subs_slot14 INTEGER,"
                + "subs_slot15 INTEGER,"
                + "subs_slot16 INTEGER,"
                + "subs_slot17 INTEGER,"
                + "subs_slot18 INTEGER,"
                + "subs_slot19 INTEGER,"
                + "subs_slot_gr_19 INTEGER,"
                + "total_slots INTEGER,"
                + "total_ports INTEGER,"
                + "slots_reserved INTEGER,"
                + "ports_reserved INTEGER,"
                + "slots_utilization_pct REAL,"
                + "ports_capacity_pct REAL,"
                + "max_dn_rate REAL,"
                + "max_up_rate REAL,"
                + "dslam_lat REAL,"
                + "dslam_lon REAL,"
                + "parent_site_lat REAL,"
                + "parent_site_lon REAL,"
                + "par_dt VARCHAR,"
                + " UNIQUE (dslam_sk) ON CONFLICT REPLACE);");

        // Pair, box and subscriber counts such as kvrep_kd_pairs are declared REAL. Under REAL
        // affinity SQLite stores a loaded 12 as 12.0. The ins_, upd_ and del_ run and system dates
        // are VARCHAR and, like par_dt, compare as text.
        db.execSQL("CREATE TABLE FIXED_CABLE (fixed_cable_sk VARCHAR PRIMARY KEY," +
                "tek VARCHAR," +
                "kentro VARCHAR," +
                "fixed_cable_id VARCHAR," +
                "citycenter_sk REAL," +
                "active_ind VARCHAR," +
                "op_unit_id INTEGER," +
                "source VARCHAR," +
                "kvrep_vdsl_from_ak REAL," +
                "kvrep_kv_in_out_pairs_cnt REAL," +
                "kvrep_kd_cable_id VARCHAR," +
                "kvrep_kd_pairs REAL," +
                "kvrep_kd_damaged_pairs REAL," +
                "kvrep_kd_used_pairs REAL," +
                "kvrep_kd_free_pairs REAL," +
                "kvrep_kd_reserved_pairs REAL," +
                "kvrep_kd_spare_pairs REAL," +
                "kvrep_kd_cable_descr VARCHAR," +
                "kvrep_kd_cable_estm_lgth REAL," +
                "kvrep_boxes REAL," +
                "kvrep_entries REAL," +
                "kvrep_boxes_less3_free_pairs REAL," +
                "kvrep_boxes_no_free_pairs REAL," +
                "kvrep_connx REAL," +
                "kvrep_brond_measured REAL," +
                "kvrep_pstn REAL," +
                "kvrep_isdn_bra REAL," +
                "kvrep_isdn_pra REAL," +
                "kvrep_shared_llu REAL," +
                "kvrep_full_llu REAL," +
                "kvrep_pstn_wlr REAL," +
                "kvrep_isdn_bra_wlr REAL," +
                "kvrep_pcm REAL," +
                "kvrep_ak_speed_c REAL," +
                "kvrep_ak_speed_d REAL," +
                "kvrep_ak_speed_e REAL," +
                "kvrep_ak_speed_f REAL," +
                "kvrep_ak_speed_k REAL," +
                "kvrep_ak_speed_l REAL," +
                "kvrep_ak_speed_m REAL," +
                "kvrep_ak_speed_n REAL," +
                "kvrep_ak_speed_o REAL," +
                "kvrep_ak_speed_p REAL," +
                "kvrep_ak_speed_q REAL," +
                "kvrep_ak_iptv REAL," +
                "kvrep_ak_msan REAL," +
                "kvrep_ak_speed_s REAL," +
                "kvrep_ak_speed_t REAL," +
                "kvrep_ak_vobb REAL," +
                "kvrep_cab_speed_c REAL," +
                "kvrep_cab_speed_d REAL," +
                "kvrep_cab_speed_e REAL," +
                "kvrep_cab_speed_f REAL," +
                "kvrep_cab_speed_k REAL," +
                "kvrep_cab_speed_l REAL," +
                "kvrep_cab_speed_m REAL," +
                "kvrep_cab_speed_n REAL," +
                "kvrep_cab_speed_o REAL," +
                "kvrep_cab_speed_p REAL," +
                "kvrep_cab_speed_q REAL," +
                "kvrep_cab_iptv REAL," +
                "kvrep_cab_msan REAL," +
                "kvrep_cab_speed_s REAL," +
                "kvrep_cab_speed_t REAL," +
                "kvrep_cab_vobb REAL," +
                "kvrep_up_maxrate_avg REAL," +
                "kvrep_up_crtrate_avg REAL," +
                "kvrep_up_sign_attn_avg REAL," +
                "kvrep_up_snr_avg REAL," +
                "kvrep_down_maxrate_avg REAL," +
                "kvrep_down_crtrate_avg REAL," +
                "kvrep_down_sign_atn_avg REAL," +
                "kvrep_down_snr_avg REAL," +
                "kvrep_brond_measure_date VARCHAR," +
                "kvrep_dnmax_less2k_cnt REAL," +
                "kvrep_dnmax_from2k_to4k_cnt REAL," +
                "kvrep_dnmax_from4k_to8k_cnt REAL," +
                "kvrep_dnmax_from8k_to15k_cnt REAL," +
                "kvrep_dnmax_more8k_cnt REAL," +
                "kvrep_dnmax_more15k_cnt REAL," +
                "kvrep_dnmax_more30k_cnt REAL," +
                "kvrep_cab_c000_cnt REAL," +
                "kvrep_cab_b_cnt REAL," +
                "ins_run_date VARCHAR," +
                "ins_sysdate VARCHAR," +
                "upd_run_date VARCHAR," +
                "upd_sysdate VARCHAR," +
                "del_run_date VARCHAR," +
                "del_sysdate VARCHAR," +
                "kvrep_dd_pairs REAL," +
                "kvrep_dd_damaged_pairs REAL," +
                "kvrep_dd_used_pairs REAL," +
                "kvrep_dd_free_pairs REAL," +
                "kvrep_dd_reserved_pairs REAL," +
                "kvrep_onu_type VARCHAR," +
                "kvrep_kv_dist_from_ak_gis REAL," +
                "kvrep_avg_box_dist_from_kv_gis REAL," +
                "kvrep_max_box_dist_from_kv_gis REAL," +
                "rural_eligibility_ind REAL," +
                "rural_eligibility_lot VARCHAR," +
                "max_vdsl_speed_new VARCHAR," +
                "vdsl_iptv_feasibility_new VARCHAR," +
                "par_dt VARCHAR," +
                " UNIQUE (fixed_cable_sk) ON CONFLICT REPLACE);");

        /* === SITE ELEMENTS === */

        db.execSQL("CREATE TABLE CTLOCATION ("
                + "site_id INTEGER PRIMARY KEY,"
                + "site_name VARCHAR,"
                + "area VARCHAR,"
                + "prefecture VARCHAR,"
                + "region VARCHAR,"
                + "dimos_kallikr VARCHAR,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "post_code VARCHAR,"
                + " UNIQUE (site_id) ON CONFLICT REPLACE);");

        // Rows are unique on the combination of site_id, cell_type and azimuth, not on _id. For
        // example, inserting site 10, type X, azimuth 120 twice leaves one row. The replacement is
        // written as a new row, so AUTOINCREMENT gives it a fresh _id, and an _id kept from before
        // the reload no longer finds it.
        db.execSQL("CREATE TABLE CTDETAIL (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "site_id INTEGER, "
                + "site_name VARCHAR, "
                + "cellname VARCHAR, "
                + "cell_type VARCHAR, "
                + "refdate VARCHAR, "
                + "systemtype VARCHAR, "
                + "azimuth INTEGER, "
                + " UNIQUE (site_id, cell_type, azimuth) ON CONFLICT REPLACE);");

        /* === POINT ELEMENTS === */

        db.execSQL("CREATE TABLE PIN ("
                + "pin_pk VARCHAR PRIMARY KEY NOT NULL,"
                + "op_unit_id INTEGER,"
                + "lat REAL,"
                + "lon REAL,"
                + "init_lat REAL,"
                + "init_lon REAL,"
                + "type VARCHAR,"
                + "address_line TEXT DEFAULT NULL,"
                + "thoroughfare TEXT DEFAULT NULL,"
                + "feature TEXT DEFAULT NULL,"
                + "admin_region TEXT DEFAULT NULL,"
                + "subadmin_region TEXT DEFAULT NULL,"
                + "locality TEXT DEFAULT NULL,"
                + "postal_code TEXT DEFAULT NULL,"
                + "addr_latitude REAL DEFAULT NULL,"
                + "addr_longitude REAL DEFAULT NULL,"
                + "addr_distance REAL DEFAULT NULL,"
                + "measurement_time REAL,"
                + "device_distance_tier VARCHAR DEFAULT NULL,"
                + "device_lat REAL DEFAULT NULL,"
                + "device_lon REAL DEFAULT NULL,"
                + "device_location_accuracy INTEGER DEFAULT NULL,"
                + "device_location_altitude REAL DEFAULT NULL,"
                + "device_loc_vaccuracy INTEGER DEFAULT NULL,"
                + "device_distance REAL DEFAULT NULL,"
                + "created_user_id INTEGER,"
                + "record_status VARCHAR,"
                + "sync_status VARCHAR DEFAULT NULL,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR DEFAULT NULL,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (pin_pk) ON CONFLICT REPLACE);");

        // Unlike PIN's key, _key has no NOT NULL. SQLite lets a non-integer primary key in an
        // ordinary table hold NULL, and NULL keys never match each other under UNIQUE, so inserts
        // with a null _key add new rows instead of replacing. created_at is filled with the
        // current UTC time as text when an insert omits it; updated_at stays NULL until code sets
        // it.
        db.execSQL("CREATE TABLE CABLE_JOINT ("
                + "_key VARCHAR PRIMARY KEY,"
                + "code VARCHAR DEFAULT NULL,"
                + "type VARCHAR,"
                + "depth REAL DEFAULT NULL,"
                + "lat REAL,"
                + "lon REAL,"
                + "created_user_id INTEGER,"
                + "created_datetime REAL,"
                + "record_status VARCHAR,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "op_unit_id INTEGER,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (_key) ON CONFLICT REPLACE);");

        // Links an element key to a pin key. No FOREIGN KEY clause exists, so SQLite neither
        // checks nor cascades these values, and deleting a PIN row leaves its link rows in place.
        // Uniqueness and replacement apply only to ehp_pk, so the same element_key and pin_pk pair
        // can be stored twice under different ehp_pk values.
        db.execSQL("CREATE TABLE ELEMENT_HAS_PIN ("
                + "ehp_pk VARCHAR PRIMARY KEY,"
                + "element_key VARCHAR,"
                + "pin_pk VARCHAR,"         // pin id
                + "op_unit_id INTEGER,"
                + "created_user_id INTEGER,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "record_status VARCHAR,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (ehp_pk) ON CONFLICT REPLACE);");

        /* === NOTE ELEMENTS === */

        db.execSQL("CREATE TABLE NOTE (note_pk VARCHAR PRIMARY KEY,"
                + "op_unit_id INTEGER,"
                + "note_text VARCHAR,"
                + "note_time INTEGER,"
                + "created_user_id INTEGER,"
                + "created_user_fullname VARCHAR,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "record_status VARCHAR,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (note_pk) ON CONFLICT REPLACE);");

        // Same pattern as ELEMENT_HAS_PIN, for pins and notes. Nothing limits a note to one pin or
        // a pin to one note, and only a repeated phn_pk causes a replace.
        db.execSQL("CREATE TABLE PIN_HAS_NOTE ("
                + "phn_pk VARCHAR PRIMARY KEY,"
                + "pin_pk VARCHAR,"         // point id
                + "note_pk VARCHAR,"        // notes id
                + "op_unit_id INTEGER,"
                + "created_user_id INTEGER,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "record_status VARCHAR,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (phn_pk) ON CONFLICT REPLACE);");

        // _id is generated by AUTOINCREMENT, while the UNIQUE REPLACE rule sits on _key. A reload
        // with an existing _key deletes the old row and inserts one with a new _id. The columns
        // here hold no sync or timestamp data, unlike the link tables.
        db.execSQL("CREATE TABLE NOTE_TAG (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_key VARCHAR," +        // Natural Key
                "name VARCHAR," +
                "description INTEGER," +
                "record_status VARCHAR," +
                " UNIQUE (_key) ON CONFLICT REPLACE);");

        // element_key is untyped text checked against no table. Replacement happens only on a
        // repeated ehn_pk, not on a repeated element_key and note_pk pair.
        db.execSQL("CREATE TABLE ELEMENT_HAS_NOTE ("
                + "ehn_pk VARCHAR PRIMARY KEY,"
                + "element_key VARCHAR,"
                + "note_pk VARCHAR,"         // notes id
                + "op_unit_id INTEGER,"
                + "created_user_id INTEGER,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "record_status VARCHAR,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (ehn_pk) ON CONFLICT REPLACE);");

        // _key identifies the link row itself. A second row with the same note_pk and tag_key but
        // a different _key is kept alongside the first rather than replacing it.
        db.execSQL("CREATE TABLE NOTE_HAS_TAG ("
                + "_key VARCHAR PRIMARY KEY,"
                + "note_pk VARCHAR,"       // notes id
                + "tag_key VARCHAR,"        // tag id
                + "op_unit_id INTEGER,"
                + "created_user_id INTEGER,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "record_status VARCHAR,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (_key) ON CONFLICT REPLACE);");

        /* === MULTIMEDIA ELEMENTS === */

        db.execSQL("CREATE TABLE PHOTO (photo_pk VARCHAR PRIMARY KEY,"
                + "file_name VARCHAR,"
                + "op_unit_id INTEGER,"
                + "created_user_id INTEGER,"
                + "file_upload_status VARCHAR,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "record_status VARCHAR,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (photo_pk) ON CONFLICT IGNORE);");

        // Unlike PHOTO above, whose key uses ON CONFLICT IGNORE and so keeps the first row for a
        // photo_pk (including its file_upload_status) when the same key is inserted again, this
        // link table replaces its row on a repeated nhp_pk.
        db.execSQL("CREATE TABLE NOTEHASPHOTO ("
                + "nhp_pk VARCHAR PRIMARY KEY,"
                + "note_pk VARCHAR,"         // notes id
                + "photo_pk VARCHAR,"        // photos id
                + "op_unit_id INTEGER,"
                + "created_user_id INTEGER,"
                + "sync_status VARCHAR,"
                + "sync_last_update TIMESTAMP DEFAULT NULL,"
                + "pending_remote_operation VARCHAR,"
                + "record_status VARCHAR,"
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at TIMESTAMP DEFAULT NULL,"
                + " UNIQUE (nhp_pk) ON CONFLICT REPLACE);");

        /* === LOGGING TABLE === */

        try {

            // IF NOT EXISTS is what lets this statement run again during resetTables without
            // error, leaving the existing table and its rows untouched. The try block keeps a
            // failure here from propagating out of onCreate, so the tables created above are not
            // lost along with it.
            db.execSQL("CREATE TABLE IF NOT EXISTS APP_EXCEPTION (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "_key VARCHAR,"
                    + "app_version VARCHAR,"
                    + "class_name VARCHAR,"
                    + "created_user_id INTEGER,"
                    + "occurrence_time REAL,"
                    + "exception_type VARCHAR,"
                    + "exception_text TEXT,"
                    + "sync_status VARCHAR,"
                    + "sync_last_update TIMESTAMP DEFAULT NULL,"
                    + "pending_remote_operation VARCHAR,"
                    + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + "updated_at TIMESTAMP DEFAULT NULL,"
                    + " UNIQUE (_key) ON CONFLICT REPLACE);");

        } catch (SQLiteException e) {
            // Only the exception's message text is passed to Logger.log, not its stack trace.
            // onCreate then returns normally, so the database can open without an APP_EXCEPTION
            // table.
            Logger.log(logTag, "cc- failed to recreate APPEXCEPTIONS table. error->" + e.getMessage());
        } // End try

    } // End onCreate

    /**
     * SQLiteOpenHelper calls this only when the version given to the constructor is higher than
     * the one stored in the file. The body changes no schema, so raising the version number alone
     * leaves existing tables and columns as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
