/*
 * Moves rows between JSON and the tables of a local content provider, and keeps the sync flags on
 * each row. Incoming JSON goes through bulkInsertJson, which picks a table URI, has
 * toContentValues build one ContentValues per JSON object and writes them with one bulkInsert.
 * Outgoing work starts in getPendingJson, which selects rows with sync_status "PE" for a given
 * pending_remote_operation and turns them into JSON; markAllSynced and markRowSent later set such
 * rows to "OK". Local edits (invalidateRecord, updateNoteText, insertLocalRecord, savePinMove)
 * write rows back as "PE" so the next outgoing pass finds them. The shared state lives in the
 * provider's tables and in AppPreferences (op unit id, user id), not in this class.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import app.field.model.Box;
import app.field.model.MapItem;
import app.field.model.MapPin2;
import app.field.model.Note;

import app.map.marker.Logger;
import app.map.marker.MarkerManager;

import com.google.android.gms.maps.model.LatLng;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no data of its own apart from the log tag. Each
 * method gets a ContentResolver from the Context it is given. Each method routes on a table name
 * string through its own switch, and the lists of accepted names differ: for example,
 * APP_EXCEPTION is accepted by countRows and getPendingJson but not by bulkInsertJson.
 */
public class SyncDataHelper {
	
	/**
	 * Tag passed to every Logger.log call in this class.
	 */
	private static final String TAG = "d";
	
	/**
	 * Returns how many rows one table holds, read through a count(*) projection on the table's
	 * content URI. Most tables are filtered by op_unit_id equal to opUnitId. CTLOCATION, CTDETAIL,
	 * NOTE_TAG and APP_EXCEPTION are counted whole, because their branch leaves the selection
	 * null. Returns -1 for a table name that is not listed and also for a null cursor.
	 */
	public static int countRows(Context context, String table, String whereStatement, int opUnitId) {
		Uri qUri = null;
		String qWhere = null;
		int qType;
		// This switch only turns the name into a local code for the switch below. The numbers mean
		// nothing outside this method: toContentValues, bulkInsertJson and the other methods each
		// number the same tables differently. When adding a table, add it to both switches here.
		switch (table) {
			case "ELEMENT_HAS_PIN":
				qType = 10;
				break;
			case "PIN":
				qType = 3;
				break;
			case "PIN_HAS_NOTE":
				qType = 9;
				break;
			case "NOTE":
				qType = 11;
				break;
			case "ELEMENT_HAS_NOTE":
				qType = 14;
				break;
			case "PHOTO":
				qType = 12;
				break;
			case "NOTEHASPHOTO":
				qType = 13;
				break;
			case "CABLE_JOINT":
				qType = 8;
				break;
			case "FIXED_CABLE":
				qType = 7;
				break;
			case "BOX":
				qType = 2;
				break;
			case "CABIN":
				qType = 1;
				break;
			case "DSLAM":
				qType = 4;
				break;
			case "LINE_EXCHANGE":
				qType = 0;
				break;
			case "CTLOCATION":
				qType = 5;
				break;
			case "CTDETAIL":
				qType = 6;
				break;
			case "NOTE_TAG":
				qType = 16;
				break;
			case "NOTE_HAS_TAG":
				qType = 15;
				break;
			case "APP_EXCEPTION":
				qType = 17;
				break;
			default:
				qType = -1;
				break;
		}
		// Example: table "BOX" with opUnitId 7 maps to code 2. That gives the box URI and the
		// selection "op_unit_id=7". The int is concatenated into the selection text rather than
		// passed as a selection argument.
		switch (qType) {
			case 0:
				qUri = ElementContract.LineExchangeColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 1:
				qUri = ElementContract.CabinColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 2:
				qUri = ElementContract.BoxColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 3:
				qUri = ElementContract.PinColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 4:
				qUri = ElementContract.DslamColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			// CTLOCATION keeps qWhere null, so every row is counted whatever the op unit.
			// toContentValues reads no op_unit_id for this table either.
			case 5:
				qUri = ElementContract.CtLocationColumns.contentUri;
				break;
			// CTDETAIL is also counted without a selection; its rows carry site and cell fields
			// but no op_unit_id.
			case 6:
				qUri = ElementContract.CtDetailColumns.contentUri;
				break;
			case 7:
				qUri = ElementContract.FixedCableColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 8:
				qUri = ElementContract.CableJointColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 9:
				qUri = ElementContract.PinHasNoteColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 10:
				qUri = ElementContract.ElementHasPinColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 11:
				qUri = ElementContract.NoteColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 12:
				qUri = ElementContract.PhotoColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 13:
				qUri = ElementContract.NoteHasPhotoColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 14:
				qUri = ElementContract.ElementHasNoteColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			case 15:
				qUri = ElementContract.NoteHasTagColumns.contentUri;
				qWhere = "op_unit_id=" + opUnitId;
				break;
			// NOTE_TAG and APP_EXCEPTION (code 17 below) are counted whole, like the two location
			// tables.
			case 16:
				qUri = ElementContract.NoteTagColumns.contentUri;
				break;
			case 17:
				qUri = ElementContract.AppExceptionColumns.contentUri;
				break;
			// Unknown names reach this branch through code -1 and return before any query is made.
			default:
				return -1;
		}
		
		// Count the matching rows.
		Cursor mCursor = context.getContentResolver().query(qUri, new String[] {"count(*) AS count"}, qWhere, null, null);
		// A null cursor returns -1, the same value as an unknown table, so a caller seeing -1 gets
		// no hint which of the two happened.
		if (mCursor == null) {
			return -1;
		}
		// Starts at 0, but the getInt below always overwrites it before it is returned.
		int result = 0;
		// An aggregate count(*) without GROUP BY returns one row, so moving to the first row and
		// reading column 0 gives the count. It is 0 when nothing matches.
		mCursor.moveToFirst();
		result = mCursor.getInt(0);
		mCursor.close();
		return result;
	}
	
	/**
	 * Builds an array the same length as jsonArray, where index i holds the ContentValues for
	 * element i, using the column names of the named table. Each element is parsed in its own try
	 * block. A JSONException from a missing required key or a non-object element is logged, that
	 * slot stays null, and the loop goes on. An unknown table name leaves every slot null.
	 * Optional keys use isNull(key) ? null : get(key); isNull is true for a missing key as well as
	 * a JSON null, and either way the column is put as NULL.
	 */
	public static ContentValues[] toContentValues(JSONArray jsonArray, String table) {
		
		// Slots are filled only by a successful branch below, so the returned array can contain
		// nulls next to built rows.
		ContentValues[] valuesArr = new ContentValues[jsonArray.length()];
		
		// Logs the table and the input size once per call, before any element is parsed.
		Logger.log(TAG, "cc- getContentValuesFromJson() -> table: " + table + ", rows: " + jsonArray.length());
		
		// The name switch below is evaluated again for every element. Its result never changes
		// within one call, because table is fixed.
		for (int cnt = 0; cnt < jsonArray.length(); cnt++) {
			int tableType;
			// These codes are local to this method and differ from those in countRows and
			// bulkInsertJson. They only pick a case in the switch that follows.
			switch (table) {
				case "ELEMENT_HAS_PIN":
					tableType = 9;
					break;
				case "PIN":
					tableType = 8;
					break;
				case "PIN_HAS_NOTE":
					tableType = 11;
					break;
				case "NOTE":
					tableType = 10;
					break;
				case "ELEMENT_HAS_NOTE":
					tableType = 15;
					break;
				case "PHOTO":
					tableType = 12;
					break;
				case "NOTEHASPHOTO":
					tableType = 13;
					break;
				case "CABLE_JOINT":
					tableType = 4;
					break;
				case "FIXED_CABLE":
					tableType = 5;
					break;
				case "BOX":
					tableType = 2;
					break;
				case "CABIN":
					tableType = 1;
					break;
				case "DSLAM":
					tableType = 3;
					break;
				case "LINE_EXCHANGE":
					tableType = 0;
					break;
				case "CTLOCATION":
					tableType = 6;
					break;
				case "CTDETAIL":
					tableType = 7;
					break;
				case "NOTE_TAG":
					tableType = 14;
					break;
				case "NOTE_HAS_TAG":
					tableType = 16;
					break;
				case "APP_EXCEPTION":
					tableType = 17;
					break;
				default:
					tableType = -1;
					break;
			}
			// This switch has no default branch, so code -1 (an unknown table) does nothing and
			// the slot stays null.
			switch (tableType) {
				case 0:
					try {
						// getJSONObject throws JSONException when element cnt is not an object.
						// That exception is caught like a missing key, and only this slot is lost.
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						// le_sk, op_unit_id, code and name are required. tek, lat and lon may be
						// missing or null.
						String lexSk = jsonObject.getString("le_sk");
						String tek = jsonObject.isNull("tek") ? null : jsonObject.getString("tek");
						int op_unit_id = jsonObject.getInt("op_unit_id");
						String lexCode = jsonObject.getString("code");
						String lexName = jsonObject.getString("name");
						// lat and lon are boxed Doubles, so a missing coordinate can be put as
						// NULL; a primitive double has no null.
						Double lat = jsonObject.isNull("lat") ? null : jsonObject.getDouble("lat");
						Double lon = jsonObject.isNull("lon") ? null : jsonObject.getDouble("lon");
						
						ContentValues lineExchange = new ContentValues();
						lineExchange.put("le_sk", lexSk);
						lineExchange.put("tek", tek);
						lineExchange.put("op_unit_id", op_unit_id);
						lineExchange.put("code", lexCode);
						// The JSON key "name" is stored under the column le_name. Every other key
						// here keeps its own name as the column.
						lineExchange.put("le_name", lexName);
						lineExchange.put("lat", lat);
						lineExchange.put("lon", lon);
						valuesArr[cnt] = lineExchange;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->LINE_EXCHANGE, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						// Besides the keys, parent_kv_sk, tek and kentro are required for a cabin
						// row. A record without any of them is logged and leaves this slot null.
						String kvSk = jsonObject.getString("kv_sk");
						String parentKvSk = jsonObject.getString("parent_kv_sk");
						String kvId = jsonObject.getString("kv_id");
						String kvType = jsonObject.getString("kv_type");
						String tek = jsonObject.getString("tek");
						String kentro = jsonObject.getString("kentro");
						int opUnitId = jsonObject.getInt("op_unit_id");
						// Only lat, lon, kv_address and cabinet_type are optional for this table.
						Double lat = jsonObject.isNull("lat") ? null : jsonObject.getDouble("lat");
						Double lon = jsonObject.isNull("lon") ? null : jsonObject.getDouble("lon");
						String kvAddress = jsonObject.isNull("kv_address") ? null : jsonObject.getString("kv_address");
						String cabinetType = jsonObject.isNull("cabinet_type") ? null : jsonObject.getString("cabinet_type");
						// active_ind and par_dt are required strings and are stored as they are.
						String activeInd = jsonObject.getString("active_ind");
						String parDt = jsonObject.getString("par_dt");
						
						ContentValues cabin = new ContentValues();
						cabin.put("kv_sk", kvSk);
						cabin.put("parent_kv_sk", parentKvSk);
						cabin.put("kv_id", kvId);
						cabin.put("kv_type", kvType);
						cabin.put("tek", tek);
						cabin.put("kentro", kentro);
						cabin.put("op_unit_id", opUnitId);
						cabin.put("lat", lat);
						cabin.put("lon", lon);
						cabin.put("kv_address", kvAddress);
						cabin.put("cabinet_type", cabinetType);
						cabin.put("active_ind", activeInd);
						cabin.put("par_dt", parDt);
						valuesArr[cnt] = cabin;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->CABIN, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						// Every box field is required: all fifteen keys are read with getString or
						// getInt. A single missing key therefore drops the whole box row.
						String boxSk = jsonObject.getString("box_sk");
						String kvSk = jsonObject.getString("kv_sk");
						String kvId = jsonObject.getString("kv_id");
						String fixedCableId = jsonObject.getString("fixed_cable_id");
						String boxId = jsonObject.getString("box_id");
						String boxType = jsonObject.getString("box_type");
						String tek = jsonObject.getString("tek");
						String kentro = jsonObject.getString("kentro");
						String leKey = jsonObject.getString("le_key");
						// op_unit_id is the only int column here. countRows filters the box table
						// by this column.
						int opUnitId = jsonObject.getInt("op_unit_id");
						String boxAddress = jsonObject.getString("box_address");
						String fixedCableSk = jsonObject.getString("fixed_cable_sk");
						String activeInd = jsonObject.getString("active_ind");
						String spareInd = jsonObject.getString("spare_ind");
						String parDt = jsonObject.getString("par_dt");
						
						ContentValues box = new ContentValues();
						box.put("box_sk", boxSk);
						box.put("kv_sk", kvSk);
						box.put("kv_id", kvId);
						box.put("fixed_cable_id", fixedCableId);
						box.put("box_id", boxId);
						box.put("box_type", boxType);
						box.put("tek", tek);
						box.put("kentro", kentro);
						box.put("le_key", leKey);
						box.put("op_unit_id", opUnitId);
						box.put("box_address", boxAddress);
						box.put("fixed_cable_sk", fixedCableSk);
						box.put("active_ind", activeInd);
						box.put("spare_ind", spareInd);
						box.put("par_dt", parDt);
						valuesArr[cnt] = box;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->BOX, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// For a DSLAM row only dslam_sk, dslam_code, kentro, op_unit_id and par_dt are
				// required. Every other key is optional and is put as NULL when it is missing or
				// null.
				case 3:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String dslamSk = jsonObject.getString("dslam_sk");
						String dslamCode = jsonObject.getString("dslam_code");
						String eettCode = jsonObject.isNull("eett_code") ? null : jsonObject.getString("eett_code");
						String tek = jsonObject.isNull("tek") ? null : jsonObject.getString("tek");
						String kentro = jsonObject.getString("kentro");
						String kvSk = jsonObject.isNull("kv_sk") ? null : jsonObject.getString("kv_sk");
						int opUnitId = jsonObject.getInt("op_unit_id");
						String promId = jsonObject.isNull("prom_id") ? null : jsonObject.getString("prom_id");
						String dslamName = jsonObject.isNull("dslam_name") ? null : jsonObject.getString("dslam_name");
						String siteDescription = jsonObject.isNull("site_description") ? null : jsonObject.getString("site_description");
						String site = jsonObject.isNull("site") ? null : jsonObject.getString("site");
						String onuCode = jsonObject.isNull("onu_code") ? null : jsonObject.getString("onu_code");
						// onu_sk is read as a Double, unlike the other _sk keys in this class,
						// which are read as strings.
						Double onuSk = jsonObject.isNull("onu_sk") ? null : jsonObject.getDouble("onu_sk");
						String dslamVendor = jsonObject.isNull("dslam_vendor") ? null : jsonObject.getString("dslam_vendor");
						String dslamType = jsonObject.isNull("dslam_type") ? null : jsonObject.getString("dslam_type");
						String dslamTechnology = jsonObject.isNull("dslam_technology") ? null : jsonObject.getString("dslam_technology");
						String dslamIptvcapableInd = jsonObject.isNull("dslam_iptvcapable_ind") ? null : jsonObject.getString("dslam_iptvcapable_ind");
						String dslamPremiumcapableInd = jsonObject.isNull("dslam_premiumcapable_ind") ? null : jsonObject.getString("dslam_premiumcapable_ind");
						String dslamOpapcapableInd = jsonObject.isNull("dslam_opapcapable_ind") ? null : jsonObject.getString("dslam_opapcapable_ind");
						String dslamOnuInd = jsonObject.isNull("dslam_onu_ind") ? null : jsonObject.getString("dslam_onu_ind");
						String dslamCabinetInd = jsonObject.isNull("dslam_cabinet_ind") ? null : jsonObject.getString("dslam_cabinet_ind");
						String dslamSource = jsonObject.isNull("dslam_source") ? null : jsonObject.getString("dslam_source");
						// Subscriber counts are read as Integer and rates, traffic and percentages
						// as Double. The type of the boxed value decides which ContentValues.put
						// overload stores it.
						Integer subsRadius = jsonObject.isNull("subs_radius") ? null : jsonObject.getInt("subs_radius");
						Integer subsDslBrond = jsonObject.isNull("subs_dsl_brond") ? null : jsonObject.getInt("subs_dsl_brond");
						// The local variable names differ from the keys (subsVobb for vobb_subs
						// and so on), but each put below uses the same string as its read. The
						// stored column name always equals the JSON key.
						Integer subsVobb = jsonObject.isNull("vobb_subs") ? null : jsonObject.getInt("vobb_subs");
						Integer subsMsan = jsonObject.isNull("msan_subs") ? null : jsonObject.getInt("msan_subs");
						Integer subsIptv = jsonObject.isNull("iptv_subs") ? null : jsonObject.getInt("iptv_subs");
						Double avgDnRate = jsonObject.isNull("avg_dn_rate") ? null : jsonObject.getDouble("avg_dn_rate");
						Double avgUpRate = jsonObject.isNull("avg_up_rate") ? null : jsonObject.getDouble("avg_up_rate");
						Double trafficInMb = jsonObject.isNull("traffic_in_mb") ? null : jsonObject.getDouble("traffic_in_mb");
						Double trafficOutMb = jsonObject.isNull("traffic_out_mb") ? null : jsonObject.getDouble("traffic_out_mb");
						Integer disconTotal = jsonObject.isNull("disconnections_total") ? null : jsonObject.getInt("disconnections_total");
						Integer subsRetrains = jsonObject.isNull("subs_with_retrains") ? null : jsonObject.getInt("subs_with_retrains");
						Integer withDisc = jsonObject.isNull("subs_with_disc") ? null : jsonObject.getInt("subs_with_disc");
						Double disconPct = jsonObject.isNull("subs_disc_pct") ? null : jsonObject.getDouble("subs_disc_pct");
						Integer subs2m = jsonObject.isNull("subs_2m") ? null : jsonObject.getInt("subs_2m");
						Integer subs4m = jsonObject.isNull("subs_4m") ? null : jsonObject.getInt("subs_4m");
						Integer subs24m = jsonObject.isNull("subs_24m") ? null : jsonObject.getInt("subs_24m");
						Integer subs30m = jsonObject.isNull("subs_30m") ? null : jsonObject.getInt("subs_30m");
						Integer subs50m = jsonObject.isNull("subs_50m") ? null : jsonObject.getInt("subs_50m");
						Integer subs100m = jsonObject.isNull("subs_100m") ? null : jsonObject.getInt("subs_100m");
						Integer subs200m = jsonObject.isNull("subs_200m") ? null : jsonObject.getInt("subs_200m");
						Integer subsOpap = jsonObject.isNull("subs_opap") ? null : jsonObject.getInt("subs_opap");
						Integer subsShdsl = jsonObject.isNull("subs_shdsl") ? null : jsonObject.getInt("subs_shdsl");
						Integer subsVdsl = jsonObject.isNull("subs_vdslsym") ? null : jsonObject.getInt("subs_vdslsym");
						Integer subsEggsmeno = jsonObject.isNull("subs_eggyhmeno") ? null : jsonObject.getInt("subs_eggyhmeno");
						Integer subsOther = jsonObject.isNull("subs_other") ? null : jsonObject.getInt("subs_other");
						// One column per slot, subs_slot0 through subs_slot19. Anything beyond
						// slot 19 is carried as the single count subs_slot_gr_19.
						Integer subsSlot0 = jsonObject.isNull("subs_slot0") ? null : jsonObject.getInt("subs_slot0");
						Integer subsSlot1 = jsonObject.isNull("subs_slot1") ? null : jsonObject.getInt("subs_slot1");
						Integer subsSlot2 = jsonObject.isNull("subs_slot2") ? null : jsonObject.getInt("subs_slot2");

						Integer subsSlot3 = jsonObject.isNull("subs_slot3") ? null : jsonObject.getInt("subs_slot3");
						Integer subsSlot4 = jsonObject.isNull("subs_slot4") ? null : jsonObject.getInt("subs_slot4");
						Integer subsSlot5 = jsonObject.isNull("subs_slot5") ? null : jsonObject.getInt("subs_slot5");
						Integer subsSlot6 = jsonObject.isNull("subs_slot6") ? null : jsonObject.getInt("subs_slot6");
						Integer subsSlot7 = jsonObject.isNull("subs_slot7") ? null : jsonObject.getInt("subs_slot7");
						Integer subsSlot8 = jsonObject.isNull("subs_slot8") ? null : jsonObject.getInt("subs_slot8");
						Integer subsSlot9 = jsonObject.isNull("subs_slot9") ? null : jsonObject.getInt("subs_slot9");
						Integer subsSlot10 = jsonObject.isNull("subs_slot10") ? null : jsonObject.getInt("subs_slot10");
						Integer subsSlot11 = jsonObject.isNull("subs_slot11") ? null : jsonObject.getInt("subs_slot11");
						Integer subsSlot12 = jsonObject.isNull("subs_slot12") ? null : jsonObject.getInt("subs_slot12");
						Integer subsSlot13 = jsonObject.isNull("subs_slot13") ? null : jsonObject.getInt("subs_slot13");
						Integer subsSlot14 = jsonObject.isNull("subs_slot14") ? null : jsonObject.getInt("subs_slot14");
						Integer subsSlot15 = jsonObject.isNull("subs_slot15") ? null : jsonObject.getInt("subs_slot15");
						Integer subsSlot16 = jsonObject.isNull("subs_slot16") ? null : jsonObject.getInt("subs_slot16");
						Integer subsSlot17 = jsonObject.isNull("subs_slot17") ? null : jsonObject.getInt("subs_slot17");
						Integer subsSlot18 = jsonObject.isNull("subs_slot18") ? null : jsonObject.getInt("subs_slot18");
						Integer subsSlot19 = jsonObject.isNull("subs_slot19") ? null : jsonObject.getInt("subs_slot19");
						Integer subsSlotsGr19 = jsonObject.isNull("subs_slot_gr_19") ? null : jsonObject.getInt("subs_slot_gr_19");

						// Slot and port capacity figures: totals and reserved counts are integers,
						// and the two percentages are doubles.
						Integer totalSlots = jsonObject.isNull("total_slots") ? null : jsonObject.getInt("total_slots");
						Integer totalPorts = jsonObject.isNull("total_ports") ? null : jsonObject.getInt("total_ports");
						Integer slotsReserved = jsonObject.isNull("slots_reserved") ? null : jsonObject.getInt("slots_reserved");
						Integer portsReserved = jsonObject.isNull("ports_reserved") ? null : jsonObject.getInt("ports_reserved");
						Double slotsUtilPct = jsonObject.isNull("slots_utilization_pct") ? null : jsonObject.getDouble("slots_utilization_pct");
						Double portsCapacityPct = jsonObject.isNull("ports_capacity_pct") ? null : jsonObject.getDouble("ports_capacity_pct");
						
						Double maxDnRate = jsonObject.isNull("max_dn_rate") ? null : jsonObject.getDouble("max_dn_rate");
						Double maxUpRate = jsonObject.isNull("max_up_rate") ? null : jsonObject.getDouble("max_up_rate");
						// The DSLAM position and its parent site position are separate optional
						// pairs. Either pair can be NULL independently of the other.
						Double dslamLat = jsonObject.isNull("dslam_lat") ? null : jsonObject.getDouble("dslam_lat");
						Double dslamLon = jsonObject.isNull("dslam_lon") ? null : jsonObject.getDouble("dslam_lon");
						Double parentSiteLat = jsonObject.isNull("parent_site_lat") ? null : jsonObject.getDouble("parent_site_lat");
						Double parentSiteLon = jsonObject.isNull("parent_site_lon") ? null : jsonObject.getDouble("parent_site_lon");
						
						// par_dt is read last and is required, so a DSLAM record without it is
						// dropped after all the optional reads.
						String parDt = jsonObject.getString("par_dt");
						
						// Each column name matches its JSON key exactly. Adding a field means one
						// read above and one put here, using the same string.
						ContentValues dslam = new ContentValues();
						dslam.put("dslam_sk", dslamSk);
						dslam.put("dslam_code", dslamCode);
						dslam.put("eett_code", eettCode);
						dslam.put("tek", tek);
						dslam.put("kentro", kentro);
						dslam.put("kv_sk", kvSk);
						dslam.put("op_unit_id", opUnitId);
						dslam.put("prom_id", promId);
						dslam.put("dslam_name", dslamName);
						dslam.put("site_description", siteDescription);
						dslam.put("site", site);
						dslam.put("onu_code", onuCode);
						dslam.put("onu_sk", onuSk);
						dslam.put("dslam_vendor", dslamVendor);
						dslam.put("dslam_type", dslamType);
						dslam.put("dslam_technology", dslamTechnology);
						dslam.put("dslam_iptvcapable_ind", dslamIptvcapableInd);
						dslam.put("dslam_premiumcapable_ind", dslamPremiumcapableInd);
						dslam.put("dslam_opapcapable_ind", dslamOpapcapableInd);
						dslam.put("dslam_onu_ind", dslamOnuInd);
						dslam.put("dslam_cabinet_ind", dslamCabinetInd);
						dslam.put("dslam_source", dslamSource);
						dslam.put("subs_radius", subsRadius);
						dslam.put("subs_dsl_brond", subsDslBrond);
						dslam.put("vobb_subs", subsVobb);
						dslam.put("msan_subs", subsMsan);
						dslam.put("iptv_subs", subsIptv);
						dslam.put("avg_dn_rate", avgDnRate);
						dslam.put("avg_up_rate", avgUpRate);
						dslam.put("traffic_in_mb", trafficInMb);
						dslam.put("traffic_out_mb", trafficOutMb);
						dslam.put("disconnections_total", disconTotal);
						dslam.put("subs_with_retrains", subsRetrains);
						dslam.put("subs_with_disc", withDisc);
						dslam.put("subs_disc_pct", disconPct);
						dslam.put("subs_2m", subs2m);
						dslam.put("subs_4m", subs4m);
						dslam.put("subs_24m", subs24m);
						dslam.put("subs_30m", subs30m);
						dslam.put("subs_50m", subs50m);
						dslam.put("subs_100m", subs100m);
						dslam.put("subs_200m", subs200m);
						dslam.put("subs_opap", subsOpap);
						dslam.put("subs_shdsl", subsShdsl);
						dslam.put("subs_vdslsym", subsVdsl);
						dslam.put("subs_eggyhmeno", subsEggsmeno);
						dslam.put("subs_other", subsOther);
						dslam.put("subs_slot0", subsSlot0);
						dslam.put("subs_slot1", subsSlot1);
						dslam.put("subs_slot2", subsSlot2);
						dslam.put("subs_slot3", subsSlot3);
						dslam.put("subs_slot4", subsSlot4);
						dslam.put("subs_slot5", subsSlot5);
						dslam.put("subs_slot6", subsSlot6);
						dslam.put("subs_slot7", subsSlot7);
						dslam.put("subs_slot8", subsSlot8);
						dslam.put("subs_slot9", subsSlot9);
						dslam.put("subs_slot10", subsSlot10);
						dslam.put("subs_slot11", subsSlot11);
						dslam.put("subs_slot12", subsSlot12);
						dslam.put("subs_slot13", subsSlot13);
						dslam.put("subs_slot14", subsSlot14);
						dslam.put("subs_slot15", subsSlot15);
						dslam.put("subs_slot16", subsSlot16);
						dslam.put("subs_slot17", subsSlot17);
						dslam.put("subs_slot18", subsSlot18);
						dslam.put("subs_slot19", subsSlot19);
						dslam.put("subs_slot_gr_19", subsSlotsGr19);

						dslam.put("total_slots", totalSlots);
						dslam.put("total_ports", totalPorts);
						dslam.put("slots_reserved", slotsReserved);
						dslam.put("ports_reserved", portsReserved);
						dslam.put("slots_utilization_pct", slotsUtilPct);
						dslam.put("ports_capacity_pct", portsCapacityPct);

						dslam.put("max_dn_rate", maxDnRate);
						dslam.put("max_up_rate", maxUpRate);

						dslam.put("dslam_lat", dslamLat);
						dslam.put("dslam_lon", dslamLon);
						dslam.put("parent_site_lat", parentSiteLat);
						dslam.put("parent_site_lon", parentSiteLon);

						dslam.put("par_dt", parDt);
						valuesArr[cnt] = dslam;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->DSLAM, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// Unlike most tables here, CABLE_JOINT leaves optional fields out of the
				// ContentValues entirely instead of putting them as NULL. Omitted columns are
				// simply not written by the insert.
				case 4:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						// The row key column here is the generic _key, not a table-specific *_pk
						// name. markAllSynced and markRowSent rely on this through their _key
						// defaults.
						String cableJointKey = jsonObject.getString("_key");
						
						// in case sync_status is not included in JSON, default to null
						String syncStatus = null;
						
						ContentValues cableJoint = new ContentValues();
						
						cableJoint.put("_key", cableJointKey);
						// code is optional and is put only when present and not null.
						if (!jsonObject.isNull("code")) {
							cableJoint.put("code", jsonObject.getString("code"));
						}
						// type is required.
						cableJoint.put("type", jsonObject.getString("type"));
						// depth is optional and is stored as a double only when present.
						if (!jsonObject.isNull("depth")) {
							cableJoint.put("depth", jsonObject.getDouble("depth"));
						}
						// lat, lon, created_user_id and created_datetime are required.
						// created_datetime is a JSON number stored as a double, not a string.
						cableJoint.put("lat", jsonObject.getDouble("lat"));
						cableJoint.put("lon", jsonObject.getDouble("lon"));
						cableJoint.put("created_user_id", jsonObject.getInt("created_user_id"));
						cableJoint.put("created_datetime", jsonObject.getDouble("created_datetime"));
						// Presence is checked with has() rather than isNull(), unlike the optional
						// fields around it.
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						cableJoint.put("sync_status", syncStatus);
						// record_status is required. getPendingJson copies it back when the joint
						// is sent.
						cableJoint.put("record_status", jsonObject.getString("record_status"));
						// pending_remote_operation is copied only when present and not null;
						// otherwise the column is left out of this insert.
						if (!jsonObject.isNull("pending_remote_operation")) {
							cableJoint.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						// op_unit_id is read last but is required, so a joint without it is
						// dropped after everything else has been read.
						cableJoint.put("op_unit_id", jsonObject.getInt("op_unit_id"));
						valuesArr[cnt] = cableJoint;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->CABLE_JOINT, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// For a fixed-cable row only fixed_cable_sk, active_ind, op_unit_id and par_dt are
				// required. All kvrep_ and date fields are optional. Most kvrep_ values are
				// Doubles, including counts of pairs and boxes. The string ones are
				// kvrep_kd_cable_id, kvrep_kd_cable_descr, kvrep_brond_measure_date and
				// kvrep_onu_type.
				case 5:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String fixedCableSk = jsonObject.getString("fixed_cable_sk");
						String tek = jsonObject.isNull("tek") ? null : jsonObject.getString("tek");
						String kentro = jsonObject.isNull("kentro") ? null : jsonObject.getString("kentro");
						String fixedCableId = jsonObject.isNull("fixed_cable_id") ? null : jsonObject.getString("fixed_cable_id");
						// citycenter_sk is read as a Double, like onu_sk in the DSLAM branch.
						Double citycenterSk = jsonObject.isNull("citycenter_sk") ? null : jsonObject.getDouble("citycenter_sk");
						String activeInd = jsonObject.getString("active_ind");
						int opUnitId = jsonObject.getInt("op_unit_id");
						String source = jsonObject.isNull("source") ? null : jsonObject.getString("source");
						Double vdslFromAk = jsonObject.isNull("kvrep_vdsl_from_ak") ? null : jsonObject.getDouble("kvrep_vdsl_from_ak");
						Double kvInOut = jsonObject.isNull("kvrep_kv_in_out_pairs_cnt") ? null : jsonObject.getDouble("kvrep_kv_in_out_pairs_cnt");
						String cableId = jsonObject.isNull("kvrep_kd_cable_id") ? null : jsonObject.getString("kvrep_kd_cable_id");
						Double kdPairs = jsonObject.isNull("kvrep_kd_pairs") ? null : jsonObject.getDouble("kvrep_kd_pairs");
						Double kdDamaged = jsonObject.isNull("kvrep_kd_damaged_pairs") ? null : jsonObject.getDouble("kvrep_kd_damaged_pairs");
						Double kdUsed = jsonObject.isNull("kvrep_kd_used_pairs") ? null : jsonObject.getDouble("kvrep_kd_used_pairs");
						Double kdFree = jsonObject.isNull("kvrep_kd_free_pairs") ? null : jsonObject.getDouble("kvrep_kd_free_pairs");
						Double kdReserved = jsonObject.isNull("kvrep_kd_reserved_pairs") ? null : jsonObject.getDouble("kvrep_kd_reserved_pairs");
						Double kdSpare = jsonObject.isNull("kvrep_kd_spare_pairs") ? null : jsonObject.getDouble("kvrep_kd_spare_pairs");
						String kdDescr = jsonObject.isNull("kvrep_kd_cable_descr") ? null : jsonObject.getString("kvrep_kd_cable_descr");
						Double kdEstm = jsonObject.isNull("kvrep_kd_cable_estm_lgth") ? null : jsonObject.getDouble("kvrep_kd_cable_estm_lgth");
						Double boxes = jsonObject.isNull("kvrep_boxes") ? null : jsonObject.getDouble("kvrep_boxes");
						Double entries = jsonObject.isNull("kvrep_entries") ? null : jsonObject.getDouble("kvrep_entries");
						Double boxes3free = jsonObject.isNull("kvrep_boxes_less3_free_pairs") ? null : jsonObject.getDouble("kvrep_boxes_less3_free_pairs");
						Double boxesNoFree = jsonObject.isNull("kvrep_boxes_no_free_pairs") ? null : jsonObject.getDouble("kvrep_boxes_no_free_pairs");
						Double connx = jsonObject.isNull("kvrep_connx") ? null : jsonObject.getDouble("kvrep_connx");
						Double brondMeasured = jsonObject.isNull("kvrep_brond_measured") ? null : jsonObject.getDouble("kvrep_brond_measured");
						Double pstn = jsonObject.isNull("kvrep_pstn") ? null : jsonObject.getDouble("kvrep_pstn");
						Double bra = jsonObject.isNull("kvrep_isdn_bra") ? null : jsonObject.getDouble("kvrep_isdn_bra");
						Double pra = jsonObject.isNull("kvrep_isdn_pra") ? null : jsonObject.getDouble("kvrep_isdn_pra");
						Double sharedLlu = jsonObject.isNull("kvrep_shared_llu") ? null : jsonObject.getDouble("kvrep_shared_llu");
						Double fullLlu = jsonObject.isNull("kvrep_full_llu") ? null : jsonObject.getDouble("kvrep_full_llu");
						Double pstnWlr = jsonObject.isNull("kvrep_pstn_wlr") ? null : jsonObject.getDouble("kvrep_pstn_wlr");
						Double wlrIsdn = jsonObject.isNull("kvrep_isdn_bra_wlr") ? null : jsonObject.getDouble("kvrep_isdn_bra_wlr");
						Double pcm = jsonObject.isNull("kvrep_pcm") ? null : jsonObject.getDouble("kvrep_pcm");
						// The numbers in these variable names are not used anywhere. Only the key
						// string decides which column gets the value, and each put below repeats
						// that key.
						Double akSpeed2 = jsonObject.isNull("kvrep_ak_speed_c") ? null : jsonObject.getDouble("kvrep_ak_speed_c");
						Double akSpeed10 = jsonObject.isNull("kvrep_ak_speed_d") ? null : jsonObject.getDouble("kvrep_ak_speed_d");
						Double akSpeed15 = jsonObject.isNull("kvrep_ak_speed_e") ? null : jsonObject.getDouble("kvrep_ak_speed_e");
						Double akSpeed24 = jsonObject.isNull("kvrep_ak_speed_f") ? null : jsonObject.getDouble("kvrep_ak_speed_f");
						Double akSpeed30 = jsonObject.isNull("kvrep_ak_speed_k") ? null : jsonObject.getDouble("kvrep_ak_speed_k");
						Double akSpeed40 = jsonObject.isNull("kvrep_ak_speed_l") ? null : jsonObject.getDouble("kvrep_ak_speed_l");
						Double akSpeed50 = jsonObject.isNull("kvrep_ak_speed_m") ? null : jsonObject.getDouble("kvrep_ak_speed_m");
						Double akSpeed60 = jsonObject.isNull("kvrep_ak_speed_n") ? null : jsonObject.getDouble("kvrep_ak_speed_n");
						Double akSpeed70 = jsonObject.isNull("kvrep_ak_speed_o") ? null : jsonObject.getDouble("kvrep_ak_speed_o");
						Double akSpeed100 = jsonObject.isNull("kvrep_ak_speed_p") ? null : jsonObject.getDouble("kvrep_ak_speed_p");
						Double akSpeed130 = jsonObject.isNull("kvrep_ak_speed_q") ? null : jsonObject.getDouble("kvrep_ak_speed_q");
						Double akIptv = jsonObject.isNull("kvrep_ak_iptv") ? null : jsonObject.getDouble("kvrep_ak_iptv");
						Double akMsan = jsonObject.isNull("kvrep_ak_msan") ? null : jsonObject.getDouble("kvrep_ak_msan");
						Double akSpeed155 = jsonObject.isNull("kvrep_ak_speed_s") ? null : jsonObject.getDouble("kvrep_ak_speed_s");
						Double akSpeed200 = jsonObject.isNull("kvrep_ak_speed_t") ? null : jsonObject.getDouble("kvrep_ak_speed_t");
						Double akVobb = jsonObject.isNull("kvrep_ak_vobb") ? null : jsonObject.getDouble("kvrep_ak_vobb");
						Double cabSpeed2 = jsonObject.isNull("kvrep_cab_speed_c") ? null : jsonObject.getDouble("kvrep_cab_speed_c");
						Double cabSpeed10 = jsonObject.isNull("kvrep_cab_speed_d") ? null : jsonObject.getDouble("kvrep_cab_speed_d");
						Double cabSpeed15 = jsonObject.isNull("kvrep_cab_speed_e") ? null : jsonObject.getDouble("kvrep_cab_speed_e");
						Double cabSpeed24 = jsonObject.isNull("kvrep_cab_speed_f") ? null : jsonObject.getDouble("kvrep_cab_speed_f");
						Double cabSpeed30 = jsonObject.isNull("kvrep_cab_speed_k") ? null : jsonObject.getDouble("kvrep_cab_speed_k");
						Double cabSpeed40 = jsonObject.isNull("kvrep_cab_speed_l") ? null : jsonObject.getDouble("kvrep_cab_speed_l");
						Double cabSpeed50 = jsonObject.isNull("kvrep_cab_speed_m") ? null : jsonObject.getDouble("kvrep_cab_speed_m");
						Double cabSpeed60 = jsonObject.isNull("kvrep_cab_speed_n") ? null : jsonObject.getDouble("kvrep_cab_speed_n");
						Double cabSpeed70 = jsonObject.isNull("kvrep_cab_speed_o") ? null : jsonObject.getDouble("kvrep_cab_speed_o");
						Double cabSpeed100 = jsonObject.isNull("kvrep_cab_speed_p") ? null : jsonObject.getDouble("kvrep_cab_speed_p");
						Double cabSpeed130 = jsonObject.isNull("kvrep_cab_speed_q") ? null : jsonObject.getDouble("kvrep_cab_speed_q");
						Double cabIptv = jsonObject.isNull("kvrep_cab_iptv") ? null : jsonObject.getDouble("kvrep_cab_iptv");
						Double cabMsan = jsonObject.isNull("kvrep_cab_msan") ? null : jsonObject.getDouble("kvrep_cab_msan");
						Double cabSpeed155 = jsonObject.isNull("kvrep_cab_speed_s") ? null : jsonObject.getDouble("kvrep_cab_speed_s");
						Double cabSpeed200 = jsonObject.isNull("kvrep_cab_speed_t") ? null : jsonObject.getDouble("kvrep_cab_speed_t");
						Double cabVobb = jsonObject.isNull("kvrep_cab_vobb") ? null : jsonObject.getDouble("kvrep_cab_vobb");
						// Up and down line averages: max rate, current rate, attenuation and SNR,
						// each an optional Double.
						Double upMaxRate = jsonObject.isNull("kvrep_up_maxrate_avg") ? null : jsonObject.getDouble("kvrep_up_maxrate_avg");
						Double upCurRate = jsonObject.isNull("kvrep_up_crtrate_avg") ? null : jsonObject.getDouble("kvrep_up_crtrate_avg");
						Double upAttn = jsonObject.isNull("kvrep_up_sign_attn_avg") ? null : jsonObject.getDouble("kvrep_up_sign_attn_avg");
						Double upSnr = jsonObject.isNull("kvrep_up_snr_avg") ? null : jsonObject.getDouble("kvrep_up_snr_avg");
						Double dnMaxRate = jsonObject.isNull("kvrep_down_maxrate_avg") ? null : jsonObject.getDouble("kvrep_down_maxrate_avg");
						Double dnCurRate = jsonObject.isNull("kvrep_down_crtrate_avg") ? null : jsonObject.getDouble("kvrep_down_crtrate_avg");
						Double dnAttn = jsonObject.isNull("kvrep_down_sign_atn_avg") ? null : jsonObject.getDouble("kvrep_down_sign_atn_avg");
						Double dnSnr = jsonObject.isNull("kvrep_down_snr_avg") ? null : jsonObject.getDouble("kvrep_down_snr_avg");
						String brondMeasDate = jsonObject.isNull("kvrep_brond_measure_date") ? null : jsonObject.getString("kvrep_brond_measure_date");
						// Bucketed counts of lines by max downstream rate. The bucket limits come
						// only from the key names; the code does no range logic.
						Double dnMax2kCnt = jsonObject.isNull("kvrep_dnmax_less2k_cnt") ? null : jsonObject.getDouble("kvrep_dnmax_less2k_cnt");
						Double dnMax4kCnt = jsonObject.isNull("kvrep_dnmax_from2k_to4k_cnt") ? null : jsonObject.getDouble("kvrep_dnmax_from2k_to4k_cnt");
						Double dnMax8kCnt = jsonObject.isNull("kvrep_dnmax_from4k_to8k_cnt") ? null : jsonObject.getDouble("kvrep_dnmax_from4k_to8k_cnt");
						Double dnMax15kCnt = jsonObject.isNull("kvrep_dnmax_from8k_to15k_cnt") ? null : jsonObject.getDouble("kvrep_dnmax_from8k_to15k_cnt");
						Double dnMaxMore8kCnt = jsonObject.isNull("kvrep_dnmax_more8k_cnt") ? null : jsonObject.getDouble("kvrep_dnmax_more8k_cnt");
						Double dnMaxMore15kCnt = jsonObject.isNull("kvrep_dnmax_more15k_cnt") ? null : jsonObject.getDouble("kvrep_dnmax_more15k_cnt");
						Double dnMaxMore30kCnt = jsonObject.isNull("kvrep_dnmax_more30k_cnt") ? null : jsonObject.getDouble("kvrep_dnmax_more30k_cnt");
						Double cabC000Cnt = jsonObject.isNull("kvrep_cab_c000_cnt") ? null : jsonObject.getDouble("kvrep_cab_c000_cnt");
						Double cabBCnt = jsonObject.isNull("kvrep_cab_b_cnt") ? null : jsonObject.getDouble("kvrep_cab_b_cnt");
						// The ins_, upd_ and del_ run and system dates are kept as strings. No
						// parsing or time-zone handling happens here.
						String insRunDate = jsonObject.isNull("ins_run_date") ? null : jsonObject.getString("ins_run_date");
						String insSysDate = jsonObject.isNull("ins_sysdate") ? null : jsonObject.getString("ins_sysdate");
						String updRunDate = jsonObject.isNull("upd_run_date") ? null : jsonObject.getString("upd_run_date");
						String updSysDate = jsonObject.isNull("upd_sysdate") ? null : jsonObject.getString("upd_sysdate");
						String delRunDate = jsonObject.isNull("del_run_date") ? null : jsonObject.getString("del_run_date");
						String delSysDate = jsonObject.isNull("del_sysdate") ? null : jsonObject.getString("del_sysdate");
						Double ddPairs = jsonObject.isNull("kvrep_dd_pairs") ? null : jsonObject.getDouble("kvrep_dd_pairs");
						Double ddDamaged = jsonObject.isNull("kvrep_dd_damaged_pairs") ? null : jsonObject.getDouble("kvrep_dd_damaged_pairs");
						Double ddUsed = jsonObject.isNull("kvrep_dd_used_pairs") ? null : jsonObject.getDouble("kvrep_dd_used_pairs");
						Double ddFree = jsonObject.isNull("kvrep_dd_free_pairs") ? null : jsonObject.getDouble("kvrep_dd_free_pairs");
						Double ddReserved = jsonObject.isNull("kvrep_dd_reserved_pairs") ? null : jsonObject.getDouble("kvrep_dd_reserved_pairs");
						String onuType = jsonObject.isNull("kvrep_onu_type") ? null : jsonObject.getString("kvrep_onu_type");
						Double kvDistAk = jsonObject.isNull("kvrep_kv_dist_from_ak_gis") ? null : jsonObject.getDouble("kvrep_kv_dist_from_ak_gis");
						Double avgBoxDistKv = jsonObject.isNull("kvrep_avg_box_dist_from_kv_gis") ? null : jsonObject.getDouble("kvrep_avg_box_dist_from_kv_gis");
						Double maxBoxDistKv = jsonObject.isNull("kvrep_max_box_dist_from_kv_gis") ? null : jsonObject.getDouble("kvrep_max_box_dist_from_kv_gis");
						// rural_eligibility_ind is a Double, while rural_eligibility_lot and the
						// two *_new fields are strings.
						Double ruralEligibInd = jsonObject.isNull("rural_eligibility_ind") ? null : jsonObject.getDouble("rural_eligibility_ind");
						String ruralEligibLot = jsonObject.isNull("rural_eligibility_lot") ? null : jsonObject.getString("rural_eligibility_lot");
						String maxVdslSpeedNew = jsonObject.isNull("max_vdsl_speed_new") ? null : jsonObject.getString("max_vdsl_speed_new");
						String vdslIptvFeaseNew = jsonObject.isNull("vdsl_iptv_feasibility_new") ? null : jsonObject.getString("vdsl_iptv_feasibility_new");
						// par_dt is required here too, read after all the optional fields.
						String parDt = jsonObject.getString("par_dt");
						
						// The put list mirrors the reads in the same order, with every column
						// named as its JSON key.
						ContentValues fixedCable = new ContentValues();
						fixedCable.put("fixed_cable_sk", fixedCableSk);
						fixedCable.put("tek", tek);
						fixedCable.put("kentro", kentro);
						fixedCable.put("fixed_cable_id", fixedCableId);
						fixedCable.put("citycenter_sk", citycenterSk);
						fixedCable.put("active_ind", activeInd);
						fixedCable.put("op_unit_id", opUnitId);
						fixedCable.put("source", source);
						fixedCable.put("kvrep_vdsl_from_ak", vdslFromAk);
						fixedCable.put("kvrep_kv_in_out_pairs_cnt", kvInOut);
						fixedCable.put("kvrep_kd_cable_id", cableId);
						fixedCable.put("kvrep_kd_pairs", kdPairs);
						fixedCable.put("kvrep_kd_damaged_pairs", kdDamaged);
						fixedCable.put("kvrep_kd_used_pairs", kdUsed);
						fixedCable.put("kvrep_kd_free_pairs", kdFree);
						fixedCable.put("kvrep_kd_reserved_pairs", kdReserved);
						fixedCable.put("kvrep_kd_spare_pairs", kdSpare);
						fixedCable.put("kvrep_kd_cable_descr", kdDescr);
						fixedCable.put("kvrep_kd_cable_estm_lgth", kdEstm);
						fixedCable.put("kvrep_boxes", boxes);
						fixedCable.put("kvrep_entries", entries);
						fixedCable.put("kvrep_boxes_less3_free_pairs", boxes3free);
						fixedCable.put("kvrep_boxes_no_free_pairs", boxesNoFree);
						fixedCable.put("kvrep_connx", connx);
						fixedCable.put("kvrep_brond_measured", brondMeasured);
						fixedCable.put("kvrep_pstn", pstn);
						fixedCable.put("kvrep_isdn_bra", bra);
						fixedCable.put("kvrep_isdn_pra", pra);
						fixedCable.put("kvrep_shared_llu", sharedLlu);
						fixedCable.put("kvrep_full_llu", fullLlu);
						fixedCable.put("kvrep_pstn_wlr", pstnWlr);
						fixedCable.put("kvrep_isdn_bra_wlr", wlrIsdn);
						fixedCable.put("kvrep_pcm", pcm);
						fixedCable.put("kvrep_ak_speed_c", akSpeed2);
						fixedCable.put("kvrep_ak_speed_d", akSpeed10);
						fixedCable.put("kvrep_ak_speed_e", akSpeed15);
						fixedCable.put("kvrep_ak_speed_f", akSpeed24);
						fixedCable.put("kvrep_ak_speed_k", akSpeed30);
						fixedCable.put("kvrep_ak_speed_l", akSpeed40);
						fixedCable.put("kvrep_ak_speed_m", akSpeed50);
						fixedCable.put("kvrep_ak_speed_n", akSpeed60);
						fixedCable.put("kvrep_ak_speed_o", akSpeed70);
						fixedCable.put("kvrep_ak_speed_p", akSpeed100);
						fixedCable.put("kvrep_ak_speed_q", akSpeed130);
						fixedCable.put("kvrep_ak_iptv", akIptv);
						fixedCable.put("kvrep_ak_msan", akMsan);
						fixedCable.put("kvrep_ak_speed_s", akSpeed155);
						fixedCable.put("kvrep_ak_speed_t", akSpeed200);
						fixedCable.put("kvrep_ak_vobb", akVobb);
						fixedCable.put("kvrep_cab_speed_c", cabSpeed2);
						fixedCable.put("kvrep_cab_speed_d", cabSpeed10);
						fixedCable.put("kvrep_cab_speed_e", cabSpeed15);
						fixedCable.put("kvrep_cab_speed_f", cabSpeed24);
						fixedCable.put("kvrep_cab_speed_k", cabSpeed30);
						fixedCable.put("kvrep_cab_speed_l", cabSpeed40);
						fixedCable.put("kvrep_cab_speed_m", cabSpeed50);
						fixedCable.put("kvrep_cab_speed_n", cabSpeed60);
						fixedCable.put("kvrep_cab_speed_o", cabSpeed70);
						fixedCable.put("kvrep_cab_speed_p", cabSpeed100);
						fixedCable.put("kvrep_cab_speed_q", cabSpeed130);
						fixedCable.put("kvrep_cab_iptv", cabIptv);
						fixedCable.put("kvrep_cab_msan", cabMsan);
						fixedCable.put("kvrep_cab_speed_s", cabSpeed155);
						fixedCable.put("kvrep_cab_speed_t", cabSpeed200);
						fixedCable.put("kvrep_cab_vobb", cabVobb);
						fixedCable.put("kvrep_up_maxrate_avg", upMaxRate);
						fixedCable.put("kvrep_up_crtrate_avg", upCurRate);
						fixedCable.put("kvrep_up_sign_attn_avg", upAttn);
						fixedCable.put("kvrep_up_snr_avg", upSnr);
						fixedCable.put("kvrep_down_maxrate_avg", dnMaxRate);
						fixedCable.put("kvrep_down_crtrate_avg", dnCurRate);
						fixedCable.put("kvrep_down_sign_atn_avg", dnAttn);
						fixedCable.put("kvrep_down_snr_avg", dnSnr);
						fixedCable.put("kvrep_brond_measure_date", brondMeasDate);
						fixedCable.put("kvrep_dnmax_less2k_cnt", dnMax2kCnt);
						fixedCable.put("kvrep_dnmax_from2k_to4k_cnt", dnMax4kCnt);
						fixedCable.put("kvrep_dnmax_from4k_to8k_cnt", dnMax8kCnt);
						fixedCable.put("kvrep_dnmax_from8k_to15k_cnt", dnMax15kCnt);
						fixedCable.put("kvrep_dnmax_more8k_cnt", dnMaxMore8kCnt);
						fixedCable.put("kvrep_dnmax_more15k_cnt", dnMaxMore15kCnt);
						fixedCable.put("kvrep_dnmax_more30k_cnt", dnMaxMore30kCnt);
						fixedCable.put("kvrep_cab_c000_cnt", cabC000Cnt);
						fixedCable.put("kvrep_cab_b_cnt", cabBCnt);
						fixedCable.put("ins_run_date", insRunDate);
						fixedCable.put("ins_sysdate", insSysDate);
						fixedCable.put("upd_run_date", updRunDate);
						fixedCable.put("upd_sysdate", updSysDate);
						fixedCable.put("del_run_date", delRunDate);
						fixedCable.put("del_sysdate", delSysDate);
						fixedCable.put("kvrep_dd_pairs", ddPairs);
						fixedCable.put("kvrep_dd_damaged_pairs", ddDamaged);
						fixedCable.put("kvrep_dd_used_pairs", ddUsed);
						fixedCable.put("kvrep_dd_free_pairs", ddFree);
						fixedCable.put("kvrep_dd_reserved_pairs", ddReserved);
						fixedCable.put("kvrep_onu_type", onuType);
						fixedCable.put("kvrep_kv_dist_from_ak_gis", kvDistAk);
						fixedCable.put("kvrep_avg_box_dist_from_kv_gis", avgBoxDistKv);
						fixedCable.put("kvrep_max_box_dist_from_kv_gis", maxBoxDistKv);
						fixedCable.put("rural_eligibility_ind", ruralEligibInd);
						fixedCable.put("rural_eligibility_lot", ruralEligibLot);
						fixedCable.put("max_vdsl_speed_new", maxVdslSpeedNew);
						fixedCable.put("vdsl_iptv_feasibility_new", vdslIptvFeaseNew);
						fixedCable.put("par_dt", parDt);

						valuesArr[cnt] = fixedCable;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->FIXED_CABLE, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// A CTLOCATION row has no op_unit_id, which matches countRows counting this table
				// without a filter. site_id, latitude and longitude are required and read into
				// primitives. A record without coordinates is dropped rather than stored with
				// NULL.
				case 6:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						int siteId = jsonObject.getInt("site_id");
						String siteName = jsonObject.isNull("site_name") ? null : jsonObject.getString("site_name");
						String area = jsonObject.isNull("area") ? null : jsonObject.getString("area");
						String prefecture = jsonObject.isNull("prefecture") ? null : jsonObject.getString("prefecture");
						String region = jsonObject.isNull("region") ? null : jsonObject.getString("region");
						String dimos_kallikr = jsonObject.isNull("dimos_kallikr") ? null : jsonObject.getString("dimos_kallikr");
						String postCode = jsonObject.isNull("post_code") ? null : jsonObject.getString("post_code");
						// The keys are latitude and longitude here, stored under those same names,
						// unlike the lat and lon columns of the other tables.
						double lat = jsonObject.getDouble("latitude");
						double lon = jsonObject.getDouble("longitude");
						
						ContentValues ctLocation = new ContentValues();
						ctLocation.put("site_id", siteId);
						ctLocation.put("site_name", siteName);
						ctLocation.put("area", area);
						ctLocation.put("prefecture", prefecture);
						ctLocation.put("region", region);
						ctLocation.put("dimos_kallikr", dimos_kallikr);
						ctLocation.put("post_code", postCode);
						ctLocation.put("latitude", lat);
						ctLocation.put("longitude", lon);
						valuesArr[cnt] = ctLocation;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->CTLOCATION, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// CTDETAIL rows have no op_unit_id either. site_id, site_name and azimuth are
				// required, with azimuth read as an int. The cell name, type, reference date and
				// system type are optional strings.
				case 7:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						int siteId = jsonObject.getInt("site_id");
						String siteName = jsonObject.getString("site_name");
						String cellName = jsonObject.isNull("cellname") ? null : jsonObject.getString("cellname");
						String cellType = jsonObject.isNull("cell_type") ? null : jsonObject.getString("cell_type");
						String refdate = jsonObject.isNull("refdate") ? null : jsonObject.getString("refdate");
						String systemType = jsonObject.isNull("systemtype") ? null : jsonObject.getString("systemtype");
						int azimuth = jsonObject.getInt("azimuth");
						
						ContentValues ctDetail = new ContentValues();
						ctDetail.put("site_id", siteId);
						ctDetail.put("site_name", siteName);
						ctDetail.put("cellname", cellName);
						ctDetail.put("cell_type", cellType);
						ctDetail.put("refdate", refdate);
						ctDetail.put("systemtype", systemType);
						ctDetail.put("azimuth", azimuth);
						valuesArr[cnt] = ctDetail;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->CTDETAIL, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// pin_pk, op_unit_id, lat, lon, type and record_status are required. Address and
				// device fields read with isNull are put as NULL when missing. The four fields in
				// the if blocks at the end are left out of the ContentValues when missing.
				case 8:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String pinPk = jsonObject.getString("pin_pk");
						int opUnitId = jsonObject.getInt("op_unit_id");
						// lat and lon are required even though they are held in boxed Doubles;
						// getDouble throws when they are missing.
						Double lat = jsonObject.getDouble("lat");
						Double lon = jsonObject.getDouble("lon");
						// init_lat and init_lon are optional here. savePinMove always supplies
						// them from the new pin's initial position.
						Double initLat = jsonObject.isNull("init_lat") ? null : jsonObject.getDouble("init_lat");
						Double initLon = jsonObject.isNull("init_lon") ? null : jsonObject.getDouble("init_lon");
						String type = jsonObject.getString("type");
						String addrLine = jsonObject.isNull("address_line") ? null : jsonObject.getString("address_line");
						String thoroughfare = jsonObject.isNull("thoroughfare") ? null : jsonObject.getString("thoroughfare");
						String feature = jsonObject.isNull("feature") ? null : jsonObject.getString("feature");
						String adminRegion = jsonObject.isNull("admin_region") ? null : jsonObject.getString("admin_region");
						String subAdminRegion = jsonObject.isNull("subadmin_region") ? null : jsonObject.getString("subadmin_region");
						String locality = jsonObject.isNull("locality") ? null : jsonObject.getString("locality");
						String postalCode = jsonObject.isNull("postal_code") ? null : jsonObject.getString("postal_code");
						// addr_latitude, addr_longitude and addr_distance come from the address
						// lookup. savePinMove leaves them out when its values are NaN, so they
						// arrive as NULL here.
						Double addrLatitude = jsonObject.isNull("addr_latitude") ? null : jsonObject.getDouble("addr_latitude");
						Double addrLongitude = jsonObject.isNull("addr_longitude") ? null : jsonObject.getDouble("addr_longitude");
						Double addrDistance = jsonObject.isNull("addr_distance") ? null : jsonObject.getDouble("addr_distance");
						// measurement_time is stored as a Double in this branch. getPendingJson
						// reads it back with getLong, and savePinMove fills it from getTime().
						Double measurementTime = jsonObject.isNull("measurement_time") ? null : jsonObject.getDouble("measurement_time");
						// These five device fields depend on the location record level used in
						// savePinMove. Level 1 fills only the tier, and level 2 fills the
						// coordinates, altitude and distance.
						String deviceDistanceTier = jsonObject.isNull("device_distance_tier") ? null : jsonObject.getString("device_distance_tier");
						Double deviceLat = jsonObject.isNull("device_lat") ? null : jsonObject.getDouble("device_lat");
						Double deviceLon = jsonObject.isNull("device_lon") ? null : jsonObject.getDouble("device_lon");
						Double deviceLocationAltitude = jsonObject.isNull("device_location_altitude") ? null : jsonObject.getDouble("device_location_altitude");
						Double deviceDistance = jsonObject.isNull("device_distance") ? null : jsonObject.getDouble("device_distance");
						// record_status is required.
						String recordStatus = jsonObject.getString("record_status");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						
						ContentValues pin = new ContentValues();
						pin.put("pin_pk", pinPk);
						pin.put("op_unit_id", opUnitId);
						pin.put("lat", lat);
						pin.put("lon", lon);
						pin.put("init_lat", initLat);
						pin.put("init_lon", initLon);
						pin.put("type", type);
						pin.put("address_line", addrLine);
						pin.put("thoroughfare", thoroughfare);
						pin.put("feature", feature);
						pin.put("admin_region", adminRegion);
						pin.put("subadmin_region", subAdminRegion);
						pin.put("locality", locality);
						pin.put("postal_code", postalCode);
						pin.put("addr_latitude", addrLatitude);
						pin.put("addr_longitude", addrLongitude);
						pin.put("addr_distance", addrDistance);
						pin.put("measurement_time", measurementTime);
						pin.put("device_distance_tier", deviceDistanceTier);
						pin.put("device_lat", deviceLat);
						pin.put("device_lon", deviceLon);
						pin.put("device_location_altitude", deviceLocationAltitude);
						pin.put("device_distance", deviceDistance);
						pin.put("record_status", recordStatus);
						pin.put("sync_status", syncStatus);
						// The accuracy values are ints, matching the Math.round results that
						// savePinMove puts into its map.
						if (!jsonObject.isNull("device_location_accuracy")) {
							pin.put("device_location_accuracy", jsonObject.getInt("device_location_accuracy"));
						}
						if (!jsonObject.isNull("device_loc_vaccuracy")) {
							pin.put("device_loc_vaccuracy", jsonObject.getInt("device_loc_vaccuracy"));
						}
						// created_user_id is optional for a pin, but getPendingJson copies it
						// unconditionally when the pin is sent.
						if (!jsonObject.isNull("created_user_id")) {
							pin.put("created_user_id", jsonObject.getInt("created_user_id"));
						}
						if (!jsonObject.isNull("pending_remote_operation")) {
							pin.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						
						valuesArr[cnt] = pin;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->PIN, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// This branch builds the row that links an element key to a pin key. ehp_pk,
				// element_key, pin_pk, op_unit_id, created_user_id and record_status are required.
				// sync_status and pending_remote_operation are optional.
				case 9:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String elementHasPinKey = jsonObject.getString("ehp_pk");
						String elementKey = jsonObject.getString("element_key");
						String pinKey = jsonObject.getString("pin_pk");
						int opUnitId = jsonObject.getInt("op_unit_id");
						int createdUserId = jsonObject.getInt("created_user_id");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						String recordStatus = jsonObject.getString("record_status");
						
						ContentValues elementHasPin = new ContentValues();
						elementHasPin.put("ehp_pk", elementHasPinKey);
						elementHasPin.put("element_key", elementKey);
						elementHasPin.put("pin_pk", pinKey);
						elementHasPin.put("op_unit_id", opUnitId);
						elementHasPin.put("created_user_id", createdUserId);
						elementHasPin.put("sync_status", syncStatus);
						elementHasPin.put("record_status", recordStatus);
						if (!jsonObject.isNull("pending_remote_operation")) {
							elementHasPin.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						
						valuesArr[cnt] = elementHasPin;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->ELEMENT_HAS_PIN, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// note_pk, op_unit_id, note_text, created_user_id, created_user_fullname and
				// record_status are required. note_time and pending_remote_operation are optional.
				case 10:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String noteKey = jsonObject.getString("note_pk");
						int opUnitId = jsonObject.getInt("op_unit_id");
						String noteText = jsonObject.getString("note_text");
						int createdUserId = jsonObject.getInt("created_user_id");
						String createdUserFullname = jsonObject.getString("created_user_fullname");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						String recordStatus = jsonObject.getString("record_status");
						
						ContentValues note = new ContentValues();
						note.put("note_pk", noteKey);
						note.put("op_unit_id", opUnitId);
						note.put("created_user_id", createdUserId);
						note.put("note_text", noteText);
						note.put("sync_status", syncStatus);
						note.put("record_status", recordStatus);
						note.put("created_user_id", createdUserId);
						note.put("created_user_fullname", createdUserFullname);
						if (!jsonObject.isNull("pending_remote_operation")) {
							note.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						// note_time is read with getLong and left out when null. getPendingJson
						// reads the column back with getLong for every pending note.
						if (!jsonObject.isNull("note_time")) {
							note.put("note_time", jsonObject.getLong("note_time"));
						}
						
						valuesArr[cnt] = note;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->NOTE, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// This branch builds the row that links a pin key to a note key, with the same
				// required fields as the element-to-pin link row.
				case 11:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String pinHasNoteKey = jsonObject.getString("phn_pk");
						String pinKey = jsonObject.getString("pin_pk");
						String noteKey = jsonObject.getString("note_pk");
						int opUnitId = jsonObject.getInt("op_unit_id");
						int createdUserId = jsonObject.getInt("created_user_id");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						String recordStatus = jsonObject.getString("record_status");
						
						ContentValues pinHasNote = new ContentValues();
						pinHasNote.put("phn_pk", pinHasNoteKey);
						pinHasNote.put("pin_pk", pinKey);
						pinHasNote.put("note_pk", noteKey);
						pinHasNote.put("op_unit_id", opUnitId);
						pinHasNote.put("created_user_id", createdUserId);
						pinHasNote.put("sync_status", syncStatus);
						pinHasNote.put("record_status", recordStatus);
						if (!jsonObject.isNull("pending_remote_operation")) {
							pinHasNote.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						
						valuesArr[cnt] = pinHasNote;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->PIN_HAS_NOTE, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// photo_pk, file_name, op_unit_id, created_user_id and record_status are required.
				// No image data passes through here; the row holds only the file name.
				case 12:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String photoKey = jsonObject.getString("photo_pk");
						String fileName = jsonObject.getString("file_name");
						int opUnitId = jsonObject.getInt("op_unit_id");
						int createdUserId = jsonObject.getInt("created_user_id");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						String recordStatus = jsonObject.getString("record_status");
						
						ContentValues photo = new ContentValues();
						photo.put("photo_pk", photoKey);
						photo.put("file_name", fileName);
						photo.put("op_unit_id", opUnitId);
						photo.put("created_user_id", createdUserId);
						photo.put("sync_status", syncStatus);
						photo.put("record_status", recordStatus);
						// file_upload_status defaults to the literal "N/A" when it is missing or
						// null, so rows built here never have a NULL in that column.
						String fileUploadStatus = "N/A";
						if (!jsonObject.isNull("file_upload_status")) {
							fileUploadStatus = jsonObject.getString("file_upload_status");
						}
						photo.put("file_upload_status", fileUploadStatus);
						if (!jsonObject.isNull("pending_remote_operation")) {
							photo.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						
						valuesArr[cnt] = photo;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->PHOTO, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// This branch builds the row that links a note key to a photo key. Its fields and
				// the sync_status handling follow the other link tables.
				case 13:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String noteHasPhotoKey = jsonObject.getString("nhp_pk");
						String noteKey = jsonObject.getString("note_pk");
						String photoKey = jsonObject.getString("photo_pk");
						int opUnitId = jsonObject.getInt("op_unit_id");
						int createdUserId = jsonObject.getInt("created_user_id");
						
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						String recordStatus = jsonObject.getString("record_status");
						
						ContentValues noteHasPhoto = new ContentValues();
						noteHasPhoto.put("nhp_pk", noteHasPhotoKey);
						noteHasPhoto.put("note_pk", noteKey);
						noteHasPhoto.put("photo_pk", photoKey);
						noteHasPhoto.put("op_unit_id", opUnitId);
						noteHasPhoto.put("created_user_id", createdUserId);
						noteHasPhoto.put("sync_status", syncStatus);
						noteHasPhoto.put("record_status", recordStatus);
						if (!jsonObject.isNull("pending_remote_operation")) {
							noteHasPhoto.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						
						valuesArr[cnt] = noteHasPhoto;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->PIN_HAS_NOTE, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// Tag definitions need _key, name, description and record_status, and have no
				// op_unit_id or sync columns. getPendingJson has no NOTE_TAG branch, so tags are
				// not sent from this class.
				case 14:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String tagKey = jsonObject.getString("_key");
						String name = jsonObject.getString("name");
						String description = jsonObject.getString("description");
						String recordStatus = jsonObject.getString("record_status");
						
						ContentValues noteTag = new ContentValues();
						noteTag.put("_key", tagKey);
						noteTag.put("name", name);
						noteTag.put("description", description);
						noteTag.put("record_status", recordStatus);

						valuesArr[cnt] = noteTag;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->NOTE_TAG, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// This branch builds the row that links an element key to a note key, keyed by
				// ehn_pk. Its layout is the same as ELEMENT_HAS_PIN with note_pk in place of
				// pin_pk.
				case 15:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String elementHasNoteKey = jsonObject.getString("ehn_pk");
						String elementKey = jsonObject.getString("element_key");
						String noteKey = jsonObject.getString("note_pk");
						int opUnitId = jsonObject.getInt("op_unit_id");
						int createdUserId = jsonObject.getInt("created_user_id");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						String recordStatus = jsonObject.getString("record_status");
						
						ContentValues elementHasNote = new ContentValues();
						elementHasNote.put("ehn_pk", elementHasNoteKey);
						elementHasNote.put("element_key", elementKey);
						elementHasNote.put("note_pk", noteKey);
						elementHasNote.put("op_unit_id", opUnitId);
						elementHasNote.put("created_user_id", createdUserId);
						elementHasNote.put("sync_status", syncStatus);
						elementHasNote.put("record_status", recordStatus);
						if (!jsonObject.isNull("pending_remote_operation")) {
							elementHasNote.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						
						valuesArr[cnt] = elementHasNote;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->ELEMENT_HAS_NOTE, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// This branch builds the row that links a note to a tag. Its key column is _key,
				// matching the _key defaults in markAllSynced and markRowSent.
				case 16:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String noteHasTagKey = jsonObject.getString("_key");
						String noteKey = jsonObject.getString("note_pk");
						String tagKey = jsonObject.getString("tag_key");
						int opUnitId = jsonObject.getInt("op_unit_id");
						int createdUserId = jsonObject.getInt("created_user_id");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						String recordStatus = jsonObject.getString("record_status");
						ContentValues noteHasTag = new ContentValues();
						noteHasTag.put("_key", noteHasTagKey);
						noteHasTag.put("note_pk", noteKey);
						noteHasTag.put("tag_key", tagKey);
						noteHasTag.put("op_unit_id", opUnitId);
						noteHasTag.put("created_user_id", createdUserId);
						noteHasTag.put("sync_status", syncStatus);
						noteHasTag.put("record_status", recordStatus);
						if (!jsonObject.isNull("pending_remote_operation")) {
							noteHasTag.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						valuesArr[cnt] = noteHasTag;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->NOTE_HAS_TAG, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				// Exception records need _key, app_version, class_name, created_user_id,
				// occurrence_time, exception_type and exception_text. No record_status or
				// op_unit_id is read or stored.
				case 17:
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(cnt);
						
						String key = jsonObject.getString("_key");
						String appVersion = jsonObject.getString("app_version");
						String className = jsonObject.getString("class_name");
						int createdUserId = jsonObject.getInt("created_user_id");
						// occurrence_time is a double, and getPendingJson reads it back with
						// getDouble.
						double occurrenceTime = jsonObject.getDouble("occurrence_time");
						String exceptionType = jsonObject.getString("exception_type");
						String exceptionText = jsonObject.getString("exception_text");
						String syncStatus = null;
						if (jsonObject.has("sync_status")) {
							syncStatus = jsonObject.getString("sync_status");
						}
						
						ContentValues appException = new ContentValues();
						appException.put("_key", key);
						appException.put("app_version", appVersion);
						appException.put("class_name", className);
						appException.put("created_user_id", createdUserId);
						appException.put("occurrence_time", occurrenceTime);
						appException.put("exception_type", exceptionType);
						appException.put("exception_text", exceptionText);
						appException.put("sync_status", syncStatus);
						if (!jsonObject.isNull("pending_remote_operation")) {
							appException.put("pending_remote_operation", jsonObject.getString("pending_remote_operation"));
						}
						valuesArr[cnt] = appException;
					} catch (JSONException e) {
						Logger.log(TAG, "cc- error for table->APP_EXCEPTION, msg->" + e.getMessage());
						e.printStackTrace();
					}
					break;
			}
		}
		// Callers get the array with the same length as the input, which may include null slots
		// for elements that failed to parse.
		return valuesArr;
	}
	
	/**
	 * Collects the rows of one table that wait to be sent for one operation, and returns one JSON
	 * object per row. A row matches when sync_status is "PE" and pending_remote_operation equals
	 * the argument. For every table except CABLE_JOINT and APP_EXCEPTION, op_unit_id must also
	 * equal the stored op unit id. Only the listed columns are copied; sync_status and
	 * pending_remote_operation are not. An unknown table, a null cursor or no matches all return
	 * an empty array.
	 */
	public static JSONArray getPendingJson(Context context, String table, String pendingRemoteOperation) {
		
		JSONArray jsonArray = new JSONArray();
		// Read once per call and concatenated into every selection that filters by op unit.
		int opUnitId = AppPreferences.getOpUnitId(context);
		switch (table) {
			case "PIN":
				Uri uriPins = ElementContract.PinColumns.contentUri;
				// Example: opUnitId 7 with operation "C" gives the selection "sync_status IS NOT
				// NULL AND sync_status=? AND op_unit_id=7 AND pending_remote_operation=?" with the
				// arguments "PE" and "C".
				String selectionPin = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId +
						" AND pending_remote_operation=?";
				// String.valueOf turns a null operation into the text "null", so a null argument
				// matches only rows whose column holds that text; it does not throw.
				String[] selectionArgsPin = { "PE", String.valueOf(pendingRemoteOperation) };
				// A null projection returns every column. Each value below is then located by name
				// with getColumnIndex.
				Cursor mCursor = context.getContentResolver().query(uriPins, null, selectionPin, selectionArgsPin, null);
				if (mCursor == null) {
					return jsonArray;
				}
				// Both branches close the cursor and return the same array. The non-empty branch
				// also logs the row count.
				if (mCursor.getCount() > 0) {
					// moveToNext starts from the position before the first row, so the loop visits
					// each row exactly once.
					while (mCursor.moveToNext()) {
						// The row is collected in a HashMap and wrapped with new JSONObject(map),
						// so key order in the JSON is not fixed.
						Map<String, Object> pinRecJson = new HashMap<String, Object>();
						pinRecJson.put("pin_pk", mCursor.getString(mCursor.getColumnIndex("pin_pk")));
						pinRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						pinRecJson.put("lat", mCursor.getDouble(mCursor.getColumnIndex("lat")));
						pinRecJson.put("lon", mCursor.getDouble(mCursor.getColumnIndex("lon")));
						pinRecJson.put("init_lat", mCursor.getDouble(mCursor.getColumnIndex("init_lat")));
						pinRecJson.put("init_lon", mCursor.getDouble(mCursor.getColumnIndex("init_lon")));
						pinRecJson.put("type", mCursor.getString(mCursor.getColumnIndex("type")));
						// Nullable address and device columns are copied only when not NULL, so
						// the JSON leaves the key out instead of sending a value.
						if (!mCursor.isNull(mCursor.getColumnIndex("address_line"))) {
							pinRecJson.put("address_line", mCursor.getString(mCursor.getColumnIndex("address_line")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("thoroughfare"))) {
							pinRecJson.put("thoroughfare", mCursor.getString(mCursor.getColumnIndex("thoroughfare")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("feature"))) {
							pinRecJson.put("feature", mCursor.getString(mCursor.getColumnIndex("feature")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("admin_region"))) {
							pinRecJson.put("admin_region", mCursor.getString(mCursor.getColumnIndex("admin_region")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("subadmin_region"))) {
							pinRecJson.put("subadmin_region", mCursor.getString(mCursor.getColumnIndex("subadmin_region")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("locality"))) {
							pinRecJson.put("locality", mCursor.getString(mCursor.getColumnIndex("locality")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("postal_code"))) {
							pinRecJson.put("postal_code", mCursor.getString(mCursor.getColumnIndex("postal_code")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("addr_latitude"))) {
							pinRecJson.put("addr_latitude", mCursor.getDouble(mCursor.getColumnIndex("addr_latitude")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("addr_longitude"))) {
							pinRecJson.put("addr_longitude", mCursor.getDouble(mCursor.getColumnIndex("addr_longitude")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("addr_distance"))) {
							pinRecJson.put("addr_distance", mCursor.getDouble(mCursor.getColumnIndex("addr_distance")));
						}

						if (!mCursor.isNull(mCursor.getColumnIndex("device_distance_tier"))) {
							pinRecJson.put("device_distance_tier", mCursor.getString(mCursor.getColumnIndex("device_distance_tier")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("device_lat"))) {
							pinRecJson.put("device_lat", mCursor.getDouble(mCursor.getColumnIndex("device_lat")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("device_lon"))) {
							pinRecJson.put("device_lon", mCursor.getDouble(mCursor.getColumnIndex("device_lon")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("device_location_accuracy"))) {
							pinRecJson.put("device_location_accuracy", mCursor.getInt(mCursor.getColumnIndex("device_location_accuracy")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("device_location_altitude"))) {
							pinRecJson.put("device_location_altitude", mCursor.getDouble(mCursor.getColumnIndex("device_location_altitude")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("device_loc_vaccuracy"))) {
							pinRecJson.put("device_loc_vaccuracy", mCursor.getInt(mCursor.getColumnIndex("device_loc_vaccuracy")));
						}
						if (!mCursor.isNull(mCursor.getColumnIndex("device_distance"))) {
							pinRecJson.put("device_distance", mCursor.getDouble(mCursor.getColumnIndex("device_distance")));
						}
						// measurement_time, created_user_id and record_status are copied without a
						// NULL check.
						pinRecJson.put("measurement_time", mCursor.getLong(mCursor.getColumnIndex("measurement_time")));

						pinRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						pinRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));

						jsonArray.put(new JSONObject(pinRecJson));
					}
					// Only the first selection argument ("PE") is logged, not the operation.
					Logger.log(TAG, "cc- sendupd, found " + mCursor.getCount() + " pending pins | selection: " + selectionPin + ", " + selectionArgsPin[0]);
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}
			
			// Same selection shape as PIN. Each link row sends both keys, the op unit, the creator
			// and record_status.
			case "ELEMENT_HAS_PIN":
				Uri uriEHP = ElementContract.ElementHasPinColumns.contentUri;
				String selectionEHP = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId + " AND pending_remote_operation=?";
				String[] selectionArgsEHP = { "PE", String.valueOf(pendingRemoteOperation) };
				// mCursor was declared in the PIN case. Java switch cases share one scope, so the
				// later cases reuse and reassign it.
				mCursor = context.getContentResolver().query(uriEHP, null, selectionEHP, selectionArgsEHP, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> ehpRecJson = new HashMap<String, Object>();
						ehpRecJson.put("ehp_pk", mCursor.getString(mCursor.getColumnIndex("ehp_pk")));
						ehpRecJson.put("element_key", mCursor.getString(mCursor.getColumnIndex("element_key")));
						ehpRecJson.put("pin_pk", mCursor.getString(mCursor.getColumnIndex("pin_pk")));
						ehpRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						
						ehpRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						ehpRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						
						jsonArray.put(new JSONObject(ehpRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}
				
			// For a note, the text, note_time and creator name are sent along with the key and
			// record_status.
			case "NOTE":
				Uri uriNote = ElementContract.NoteColumns.contentUri;
				String selectionNote = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId + " AND pending_remote_operation=?";
				String[] selectionArgsNote = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriNote, null, selectionNote, selectionArgsNote, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> noteRecJson = new HashMap<String, Object>();
						noteRecJson.put("note_pk", mCursor.getString(mCursor.getColumnIndex("note_pk")));
						noteRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						noteRecJson.put("note_text", mCursor.getString(mCursor.getColumnIndex("note_text")));
						// note_time is read without a NULL check, unlike the pin's optional
						// columns.
						noteRecJson.put("note_time", mCursor.getLong(mCursor.getColumnIndex("note_time")));
						noteRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						noteRecJson.put("created_user_fullname", mCursor.getString(mCursor.getColumnIndex("created_user_fullname")));

						noteRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						
						jsonArray.put(new JSONObject(noteRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}
				
			// Element-to-note link rows, filtered and copied the same way as the element-to-pin
			// links.
			case "ELEMENT_HAS_NOTE":
				Uri uriEHN = ElementContract.ElementHasNoteColumns.contentUri;
				String selectionEHN = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId + " AND pending_remote_operation=?";
				String[] selectionArgsEHN = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriEHN, null, selectionEHN, selectionArgsEHN, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> ehnRecJson = new HashMap<String, Object>();
						ehnRecJson.put("ehn_pk", mCursor.getString(mCursor.getColumnIndex("ehn_pk")));
						ehnRecJson.put("element_key", mCursor.getString(mCursor.getColumnIndex("element_key")));
						ehnRecJson.put("note_pk", mCursor.getString(mCursor.getColumnIndex("note_pk")));
						ehnRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						
						ehnRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						ehnRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						
						jsonArray.put(new JSONObject(ehnRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}
				
			// Pin-to-note link rows, with the same selection as the other link tables.
			case "PIN_HAS_NOTE":
				Uri uriPhn = ElementContract.PinHasNoteColumns.contentUri;
				String selectionPhn = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId + " AND pending_remote_operation=?";
				String[] selectionArgsPhn = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriPhn, null, selectionPhn, selectionArgsPhn, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> phnRecJson = new HashMap<String, Object>();
						phnRecJson.put("phn_pk", mCursor.getString(mCursor.getColumnIndex("phn_pk")));
						phnRecJson.put("pin_pk", mCursor.getString(mCursor.getColumnIndex("pin_pk")));
						phnRecJson.put("note_pk", mCursor.getString(mCursor.getColumnIndex("note_pk")));
						phnRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						
						phnRecJson.put("created_user_id", mCursor.getString(mCursor.getColumnIndex("created_user_id")));
						phnRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						
						jsonArray.put(new JSONObject(phnRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}

			// Note-to-tag link rows, keyed by _key, with note_pk and tag_key as the two ends.
			case "NOTE_HAS_TAG":
				Uri uriNht = ElementContract.NoteHasTagColumns.contentUri;
				String selectionNht = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId + " AND pending_remote_operation=?";
				String[] selectionArgsNht = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriNht, null, selectionNht, selectionArgsNht, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> nhtRecJson = new HashMap<String, Object>();
						nhtRecJson.put("_key", mCursor.getString(mCursor.getColumnIndex("_key")));
						nhtRecJson.put("note_pk", mCursor.getString(mCursor.getColumnIndex("note_pk")));
						nhtRecJson.put("tag_key", mCursor.getString(mCursor.getColumnIndex("tag_key")));
						nhtRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						
						nhtRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						nhtRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						
						jsonArray.put(new JSONObject(nhtRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}
			
			// A photo is sent as its key, file name, op unit, creator and record_status.
			// file_upload_status is not included.
			case "PHOTO":
				Uri uriPhoto = ElementContract.PhotoColumns.contentUri;
				String selectionPhoto = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId + " AND pending_remote_operation=?";
				String[] selectionArgsPhoto = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriPhoto, null, selectionPhoto, selectionArgsPhoto, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> photoRecJson = new HashMap<String, Object>();
						photoRecJson.put("photo_pk", mCursor.getString(mCursor.getColumnIndex("photo_pk")));
						photoRecJson.put("file_name", mCursor.getString(mCursor.getColumnIndex("file_name")));
						photoRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						photoRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						photoRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						jsonArray.put(new JSONObject(photoRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}
			
			// Note-to-photo link rows are sent with both keys, the op unit, the creator and
			// record_status.
			case "NOTEHASPHOTO":
				Uri uriNotePhoto = ElementContract.NoteHasPhotoColumns.contentUri;
				String selectionNotePhoto = "sync_status IS NOT NULL AND sync_status=?" + " AND op_unit_id=" + opUnitId + " AND pending_remote_operation=?";
				String[] selectionArgsNotePhoto = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriNotePhoto, null, selectionNotePhoto, selectionArgsNotePhoto, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> nhpRecJson = new HashMap<String, Object>();
						nhpRecJson.put("nhp_pk", mCursor.getString(mCursor.getColumnIndex("nhp_pk")));
						nhpRecJson.put("note_pk", mCursor.getString(mCursor.getColumnIndex("note_pk")));
						nhpRecJson.put("photo_pk", mCursor.getString(mCursor.getColumnIndex("photo_pk")));
						nhpRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						nhpRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						nhpRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						jsonArray.put(new JSONObject(nhpRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}

			// There is no op_unit_id filter here, so pending cable joints of every op unit are
			// returned. Each row's own op_unit_id is still included in its JSON.
			case "CABLE_JOINT":
				Uri uriCableJoint = ElementContract.CableJointColumns.contentUri;
				String selectionCableJoint = "sync_status IS NOT NULL AND sync_status=?" + " AND pending_remote_operation=?";
				String[] selectionArgsCableJoint = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriCableJoint, null, selectionCableJoint, selectionArgsCableJoint, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> cjRecJson = new HashMap<String, Object>();
						cjRecJson.put("_key", mCursor.getString(mCursor.getColumnIndex("_key")));
						cjRecJson.put("code", mCursor.getString(mCursor.getColumnIndex("code")));
						cjRecJson.put("type", mCursor.getString(mCursor.getColumnIndex("type")));
						// code and depth are copied without a NULL check, although toContentValues
						// may have left them out when the joint was stored.
						cjRecJson.put("depth", mCursor.getDouble(mCursor.getColumnIndex("depth")));
						cjRecJson.put("lat", mCursor.getDouble(mCursor.getColumnIndex("lat")));
						cjRecJson.put("lon", mCursor.getDouble(mCursor.getColumnIndex("lon")));
						cjRecJson.put("created_datetime", mCursor.getDouble(mCursor.getColumnIndex("created_datetime")));
						cjRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						cjRecJson.put("record_status", mCursor.getString(mCursor.getColumnIndex("record_status")));
						cjRecJson.put("op_unit_id", mCursor.getInt(mCursor.getColumnIndex("op_unit_id")));
						jsonArray.put(new JSONObject(cjRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}

			// There is no op_unit_id filter either; the rows built for this table in
			// toContentValues have no such column.
			case "APP_EXCEPTION":
				Uri uriAppExcep = ElementContract.AppExceptionColumns.contentUri;
				String selectionAppExcep = "sync_status IS NOT NULL AND sync_status=?" + " AND pending_remote_operation=?";
				String[] selectionArgsAppExcep = { "PE", String.valueOf(pendingRemoteOperation) };
				mCursor = context.getContentResolver().query(uriAppExcep, null, selectionAppExcep, selectionArgsAppExcep, null);
				if (mCursor == null) {
					return jsonArray;
				}
				if (mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						Map<String, Object> exceptionRecJson = new HashMap<String, Object>();
						exceptionRecJson.put("_key", mCursor.getString(mCursor.getColumnIndex("_key")));
						exceptionRecJson.put("app_version", mCursor.getString(mCursor.getColumnIndex("app_version")));
						exceptionRecJson.put("class_name", mCursor.getString(mCursor.getColumnIndex("class_name")));
						exceptionRecJson.put("created_user_id", mCursor.getInt(mCursor.getColumnIndex("created_user_id")));
						exceptionRecJson.put("occurrence_time", mCursor.getDouble(mCursor.getColumnIndex("occurrence_time")));
						exceptionRecJson.put("exception_type", mCursor.getString(mCursor.getColumnIndex("exception_type")));
						exceptionRecJson.put("exception_text", mCursor.getString(mCursor.getColumnIndex("exception_text")));
						jsonArray.put(new JSONObject(exceptionRecJson));
					}
					mCursor.close();
					return jsonArray;
				} else {
					mCursor.close();
					return jsonArray;
				}
		}
		
		// Reached only for a table name that no case handles, because every case returns on its
		// own.
		return jsonArray;
	}
	
	/**
	 * Inserts a JSON array of rows into the named table and returns the count the provider
	 * reports. A null array returns -1 and an unknown table returns 0, both without touching the
	 * provider. APP_EXCEPTION is not among the names accepted here. savePinMove treats any result
	 * other than 1 for its one-row array as a failed insert.
	 */
	public static int bulkInsertJson(Context context, JSONArray jsonArray, String table) {
		if (jsonArray == null) {
			return -1;
		}
		
		Uri uri = null;
		int qType;
		// These codes are local again and differ from countRows and toContentValues. They only
		// pick the URI below.
		switch (table) {
			case "ELEMENT_HAS_PIN":
				qType = 9;
				break;
			case "PIN":
				qType = 5;
				break;
			case "PIN_HAS_NOTE":
				qType = 11;
				break;
			case "NOTE":
				qType = 10;
				break;
			case "ELEMENT_HAS_NOTE":
				qType = 14;
				break;
			case "PHOTO":
				qType = 15;
				break;
			case "NOTEHASPHOTO":
				qType = 16;
				break;
			case "CABLE_JOINT":
				qType = 3;
				break;
			case "FIXED_CABLE":
				qType = 6;
				break;
			case "BOX":
				qType = 2;
				break;
			case "CABIN":
				qType = 1;
				break;
			case "DSLAM":
				qType = 4;
				break;
			case "LINE_EXCHANGE":
				qType = 0;
				break;
			case "CTLOCATION":
				qType = 7;
				break;
			case "CTDETAIL":
				qType = 8;
				break;
			case "NOTE_TAG":
				qType = 12;
				break;
			case "NOTE_HAS_TAG":
				qType = 13;
				break;
			default:
				qType = -1;
				break;
		}
		switch (qType) {
			case 0:
				uri = ElementContract.LineExchangeColumns.contentUri;
				break;
			case 1:
				uri = ElementContract.CabinColumns.contentUri;
				break;
			case 2:
				uri = ElementContract.BoxColumns.contentUri;
				break;
			case 3:
				uri = ElementContract.CableJointColumns.contentUri;
				break;
			case 4:
				uri = ElementContract.DslamColumns.contentUri;
				break;
			case 5:
				uri = ElementContract.PinColumns.contentUri;
				break;
			case 6:
				uri = ElementContract.FixedCableColumns.contentUri;
				break;
			case 7:
				uri = ElementContract.CtLocationColumns.contentUri;
				break;
			case 8:
				uri = ElementContract.CtDetailColumns.contentUri;
				break;
			case 9:
				uri = ElementContract.ElementHasPinColumns.contentUri;
				break;
			case 10:
				uri = ElementContract.NoteColumns.contentUri;
				break;
			case 11:
				uri = ElementContract.PinHasNoteColumns.contentUri;
				break;
			case 12:
				uri = ElementContract.NoteTagColumns.contentUri;
				break;
			case 13:
				uri = ElementContract.NoteHasTagColumns.contentUri;
				break;
			case 14:
				uri = ElementContract.ElementHasNoteColumns.contentUri;
				break;
			case 15:
				uri = ElementContract.PhotoColumns.contentUri;
				break;
			case 16:
				uri = ElementContract.NoteHasPhotoColumns.contentUri;
				break;
			// An unknown table returns 0 before the rows are parsed, so nothing is logged for it.
			default:
				return 0;
		}
		
		// The same table name goes to toContentValues, so the column names built there belong to
		// the URI chosen above.
		ContentValues[] cvs = toContentValues(jsonArray, table);
		int rows = context.getContentResolver().bulkInsert(uri, cvs);
		return rows;
	}
	
	/**
	 * Soft-deletes one row by its key. It sets record_status "D", sync_status "PE",
	 * pending_remote_operation "U" and updated_at, so the next getPendingJson for "U" includes the
	 * row. The key column depends on the table; CABLE_JOINT and NOTE_HAS_TAG use _key. There is no
	 * op_unit_id filter. Returns the number of rows updated, or 0 for a table that is not listed.
	 */
	public static int invalidateRecord(String table, String recordKey, int pinVersion, Context context) {
		String whereClause = null;
		Uri uri = null;
		ContentValues cv = new ContentValues();
		
		int qType;
		switch (table) {
			case "ELEMENT_HAS_PIN":
				qType = 1;
				break;
			case "PIN":
				qType = 0;
				break;
			case "PIN_HAS_NOTE":
				qType = 5;
				break;
			case "NOTE":
				qType = 3;
				break;
			case "ELEMENT_HAS_NOTE":
				qType = 4;
				break;
			case "PHOTO":
				qType = 6;
				break;
			case "NOTEHASPHOTO":
				qType = 7;
				break;
			case "CABLE_JOINT":
				qType = 2;
				break;
			case "NOTE_HAS_TAG":
				qType = 8;
				break;
			default:
				qType = -1;
				break;
		}
		switch (qType) {
			case 0:
				uri = ElementContract.PinColumns.contentUri;
				
				whereClause = "pin_pk=?";
				break;
			case 1:
				uri = ElementContract.ElementHasPinColumns.contentUri;
				
				whereClause = "ehp_pk=?";
				break;
			case 2:
				uri = ElementContract.CableJointColumns.contentUri;
				
				whereClause = "_key=?";
				break;
			case 3:
				uri = ElementContract.NoteColumns.contentUri;
				
				whereClause = "note_pk=?";
				break;
			case 4:
				uri = ElementContract.ElementHasNoteColumns.contentUri;
				
				whereClause = "ehn_pk=?";
				break;
			case 5:
				uri = ElementContract.PinHasNoteColumns.contentUri;
				
				whereClause = "phn_pk=?";
				break;
			case 6:
				uri = ElementContract.PhotoColumns.contentUri;
				
				whereClause = "photo_pk=?";
				break;
			case 7:
				uri = ElementContract.NoteHasPhotoColumns.contentUri;
				
				whereClause = "nhp_pk=?";
				break;
			case 8:
				uri = ElementContract.NoteHasTagColumns.contentUri;
				
				whereClause = "_key=?";
				break;
			default:
				return 0;
		}
		// Example: ("PIN", "p1") updates the row where pin_pk = "p1". A key that matches no row
		// returns 0, and nothing else is written.
		String[] whereArgs = { String.valueOf(recordKey) };
		cv.put("sync_status", "PE");
		cv.put("pending_remote_operation", "U");
		// The row stays in the table, marked by "D". updateNoteText matches only record_status
		// 'A', so it no longer finds a note once that note has been invalidated.
		cv.put("record_status", "D");
		// updated_at, sync_last_update and created_at in this class all take their value from
		// Logger.getTimestamp("h", 0).
		cv.put("updated_at", Logger.getTimestamp("h", 0));
		
		int rows = context.getContentResolver().update(uri, cv, whereClause, whereArgs);
		Logger.log(TAG, "cc- sendupd, invalidate, uri->" + uri + ", whereClause->" + whereClause + ", rows->" + rows);
		getPendingJson(context, "PIN", "U");
		return rows;
	}
	
	/**
	 * After a successful create batch, flips the rows of the table that were sent in it and are
	 * still pending as "C" to "OK"; a row created while the batch was in flight stays pending. It
	 * clears pending_remote_operation to an empty string, not NULL, and stamps sync_last_update.
	 * Rows pending as "U" are left alone. Returns the number of rows changed, or 0 for an unknown
	 * table.
	 */
	public static int markAllSynced(Context context, String element, JSONArray sent) {
		// Stays null only on the default path, which returns before it is used.
		Uri uri = null;
		ContentValues dataToInsert = new ContentValues();
		String where = "sync_status=? AND pending_remote_operation=?";
		// Default key column, kept by CABLE_JOINT, NOTE_HAS_TAG and APP_EXCEPTION, whose rows are
		// keyed by _key.
		String key = "_key";
		
		switch (element) {
			case "PIN":
				uri = ElementContract.PinColumns.contentUri;
				key = "pin_pk";
				break;
			case "ELEMENT_HAS_PIN":
				uri = ElementContract.ElementHasPinColumns.contentUri;
				key = "ehp_pk";
				break;
			case "NOTE":
				uri = ElementContract.NoteColumns.contentUri;
				key = "note_pk";
				break;
			case "ELEMENT_HAS_NOTE":
				uri = ElementContract.ElementHasNoteColumns.contentUri;
				key = "ehn_pk";
				break;
			case "PIN_HAS_NOTE":
				uri = ElementContract.PinHasNoteColumns.contentUri;
				key = "phn_pk";
				break;
			case "PHOTO":
				uri = ElementContract.PhotoColumns.contentUri;
				key = "photo_pk";
				break;
			case "CABLE_JOINT":
				uri = ElementContract.CableJointColumns.contentUri;
				break;
			case "NOTEHASPHOTO":
				uri = ElementContract.NoteHasPhotoColumns.contentUri;
				key = "nhp_pk";
				break;
			case "NOTE_HAS_TAG":
				uri = ElementContract.NoteHasTagColumns.contentUri;
				break;
			case "APP_EXCEPTION":
				uri = ElementContract.AppExceptionColumns.contentUri;
				break;
			default:
				return 0;
		}
		
		dataToInsert.put("sync_status", "OK");
		// Once this is an empty string, a getPendingJson call comparing the column with "C" or "U"
		// no longer selects the row.
		dataToInsert.put("pending_remote_operation", "");
		dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
		
		int rows = 0;
		// One update per sent object, matched on its key and on "PE"/"C". Example: sent holds PIN
		// objects with pin_pk "a" and "b", and only "a" is still pending as "C"; the result is 1.
		// optString returns "" for an object that lacks the key column, and that empty string
		// becomes the key argument.
		for (int i = 0; i < sent.length(); i++) {
			rows += context.getContentResolver().update(uri, dataToInsert, key + "=? AND " + where,
					new String[] { sent.optJSONObject(i).optString(key), "PE", "C" });
		}
		return rows;
	}
	
	/**
	 * Marks one row that was sent as an update ("PE"/"U") as synced ("OK"), and returns the number
	 * of rows changed. The where clause and the whereArgs must have the same number of '?'
	 * placeholders: key, status and operation. pinVersion is not used (PIN has no version column).
	 */
	public static int markRowSent(Context context, String table, String key, int pinVersion) {
		Uri uri = null;
		ContentValues dataToInsert = new ContentValues();
		
		int qType;
		// The arguments are always key, "PE", "U", in that order, matching the three placeholders
		// of every where string below.
		String[] whereArgs = new String[] { key, "PE", "U" };

		switch (table) {
			case "ELEMENT_HAS_PIN":
				qType = 1;
				break;
			case "PIN":
				qType = 0;
				break;
			case "PIN_HAS_NOTE":
				qType = 4;
				break;
			case "NOTE":
				qType = 2;
				break;
			case "ELEMENT_HAS_NOTE":
				qType = 3;
				break;
			case "PHOTO":
				qType = 6;
				break;
			case "CABLE_JOINT":
				qType = 5;
				break;
			case "NOTEHASPHOTO":
				qType = 7;
				break;
			case "NOTE_HAS_TAG":
				qType = 8;
				break;
			default:
				qType = -1;
				break;
		}
		// Default where clause, kept by CABLE_JOINT and NOTE_HAS_TAG, whose key column is _key.
		// The other cases replace it with their own key column.
		String where = "_key=? AND sync_status=? AND pending_remote_operation=?";
		switch (qType) {
			case 0:
				uri = ElementContract.PinColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				where = "pin_pk=? AND sync_status=? AND pending_remote_operation=?";
				break;
			case 1:
				uri = ElementContract.ElementHasPinColumns.contentUri;
				
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				where = "ehp_pk=? AND sync_status=? AND pending_remote_operation=?";
				break;
			case 2:
				uri = ElementContract.NoteColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				where = "note_pk=? AND sync_status=? AND pending_remote_operation=?";
				break;
			case 3:
				uri = ElementContract.ElementHasNoteColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				where = "ehn_pk=? AND sync_status=? AND pending_remote_operation=?";
				break;
			case 4:
				uri = ElementContract.PinHasNoteColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				where = "phn_pk=? AND sync_status=? AND pending_remote_operation=?";
				break;
			case 5:
				uri = ElementContract.CableJointColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				break;
			case 6:
				uri = ElementContract.PhotoColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				where = "photo_pk=? AND sync_status=? AND pending_remote_operation=?";
				break;
			case 7:
				uri = ElementContract.NoteHasPhotoColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				where = "nhp_pk=? AND sync_status=? AND pending_remote_operation=?";
				break;
			case 8:
				uri = ElementContract.NoteHasTagColumns.contentUri;
				dataToInsert.put("sync_status", "OK");
				dataToInsert.put("pending_remote_operation", "");
				dataToInsert.put("sync_last_update", Logger.getTimestamp("h", 0));
				break;
			default:
				return 0;
		}
		
		// Every branch sets the same three values; only the URI and the key column differ. A key
		// that is not pending as "PE"/"U" updates nothing and returns 0.
		int row = context.getContentResolver().update(uri, dataToInsert, where, whereArgs);
		Logger.log(TAG, "cc- sendupd, updatedAsSent " + row + " rows in " + table + ", args->" + whereArgs[0]);
		return row;
	}
	
	/**
	 * Replaces the text of one active note and flags it for sending. It first queries rows with
	 * note_pk = noteKey and record_status 'A'. No match, or more than one, returns 0 without
	 * writing. Exactly one match is updated with the new text, updated_at and sync_status "PE".
	 * Returns the count from the provider's update.
	 */
	public static int updateNoteText(Context context, String noteKey, String newNoteText) {
		
		Uri uri = ElementContract.NoteColumns.contentUri;
		ContentValues dataToInsert = new ContentValues();
		// Defaults to "U". It becomes "C" below only when the note is still pending as "C", so an
		// edit before the create has been sent stays in the create batch.
		String opType = "U";
		String where = "note_pk=? AND record_status='A'";
		String[] whereArgs = { String.valueOf(noteKey) };
		// The lookup uses the application context's resolver, while the update below uses the
		// context passed in.
		Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, null, where, whereArgs, null);
		// A null cursor is logged with the same message as an empty result.
		if (cursor == null) {
			Logger.log(TAG, "cc- note with key '" + noteKey + "' not found in local db");
			return 0;
		} else if (cursor.getCount() == 0) {
			cursor.close();
			Logger.log(TAG, "cc- note with key '" + noteKey + "' not found in local db");
			return 0;
		} else if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			// A NULL column gives null here, which, like any value other than "C", keeps opType
			// "U".
			String recordState = cursor.getString(cursor.getColumnIndex("pending_remote_operation"));
			if (recordState != null && recordState.equals("C")) {
				opType = "C";
			}
			cursor.close();
			dataToInsert.put("sync_status", "PE");
			dataToInsert.put("pending_remote_operation", opType);
			dataToInsert.put("note_text", newNoteText);
			dataToInsert.put("updated_at", Logger.getTimestamp("h", 0));
			// The same where clause and argument are used for the update, so it targets the single
			// active row found above.
			return context.getContentResolver().update(uri, dataToInsert, where, whereArgs);
		} else {
			// A duplicate key among active notes is logged and nothing is changed.
			cursor.close();
			Logger.log(TAG, "cc- found multiple notes with key '" + noteKey + "' in local db");
			return 0;
		}
	}
	
	/**
	 * Moves a pin by creating a new pin row under a new key at newPosition, with a fresh address
	 * and the old pin's element and note links, and then soft-deleting the old row. The insert comes first, so a failed insert returns false and
	 * leaves the old pin active and unchanged. Returns true once the insert has succeeded, even if
	 * invalidating the old row reports a row count other than 1.
	 */
	public static boolean savePinMove(Context context, LatLng newPosition, MapPin2 oldPin, Location lastLocation) {
		
		// The new pin is derived from the old one at newPosition, using the address MarkerManager
		// currently holds.
		MapPin2 newPin = oldPin.withAddress(newPosition, MarkerManager.getAddress());
		Logger.log(TAG, "cc- got new Pin (old|new). key->" + oldPin.getKey() + "|" + newPin.getKey() + ", pos->" + oldPin.getPosition() + "|" + newPin.getPosition() + ", version->" + oldPin.getPinType() + "|" + newPin.getPinType());
		
		// The map mirrors the PIN columns that toContentValues reads. pin_pk, op_unit_id, lat,
		// lon, type and record_status must all be present, or that parse fails and the insert
		// below does not report 1.
		Map<String, Object> pinMap = new HashMap<String, Object>();
		
		pinMap.put("pin_pk", newPin.getKey());
		pinMap.put("op_unit_id", AppPreferences.getOpUnitId(context));
		pinMap.put("lat", newPin.getPosition().latitude);
		pinMap.put("lon", newPin.getPosition().longitude);
		// The type column takes getKind(). The log line and invalidateRecord receive getPinType()
		// instead.
		pinMap.put("type", newPin.getKind());
		
		// init_lat and init_lon are always written, taken from the new pin's initial position
		// rather than newPosition.
		pinMap.put("init_lat", newPin.getInitLatLng().latitude);
		pinMap.put("init_lon", newPin.getInitLatLng().longitude);
		// Null address strings are left out of the map, and toContentValues then stores them as
		// NULL.
		if (newPin.getAddressText() != null) {
			pinMap.put("address_line", newPin.getAddressText());
		}
		if (newPin.getThoroughfare() != null) {
			pinMap.put("thoroughfare", newPin.getThoroughfare());
		}
		if (newPin.getFeature() != null) {
			pinMap.put("feature", newPin.getFeature());
		}
		if (newPin.getAdminRegion() != null) {
			pinMap.put("admin_region", newPin.getAdminRegion());
		}
		if (newPin.getSubAdminRegion() != null) {
			pinMap.put("subadmin_region", newPin.getSubAdminRegion());
		}
		if (newPin.getLocality() != null) {
			pinMap.put("locality", newPin.getLocality());
		}
		if (newPin.getPostalCode() != null) {
			pinMap.put("postal_code", newPin.getPostalCode());
		}
		// NaN marks an address number with no value. Leaving the key out stores NULL.
		if (!Double.isNaN(newPin.getAddrLatitude())) {
			pinMap.put("addr_latitude", newPin.getAddrLatitude());
		}
		if (!Double.isNaN(newPin.getAddrLongitude())) {
			pinMap.put("addr_longitude", newPin.getAddrLongitude());
		}
		if (!Double.isNaN(newPin.getAddrDistance())) {
			pinMap.put("addr_distance", newPin.getAddrDistance());
		}

		// The creator and op unit come from AppPreferences, the same source insertLocalRecord uses
		// for the link rows.
		pinMap.put("created_user_id", AppPreferences.getUserId(context));
		// sync_status "PE" together with pending_remote_operation "C" below puts the pin into
		// getPendingJson(context, "PIN", "C").
		pinMap.put("sync_status", "PE");
		pinMap.put("record_status", "A");

		// The device location comes from MainActivity.getLastLocation(). When it is null, no
		// device field is recorded at any level.
		Location currLoc = MainActivity.getLastLocation();
		// The level decides how much about the device position is stored. 1 stores only the
		// distance tier, 2 stores coordinates, accuracy, altitude and distance, and any other
		// value stores nothing.
		int recLocLevel = AppPreferences.getLocationRecordLevel(context);
		if (currLoc != null) {
			// A bare Location holds the pin position so that distanceTo can give the distance in
			// metres between the pin and the device.
			Location pinPos = new Location("");
			pinPos.setLatitude(newPin.getPosition().latitude);
			pinPos.setLongitude(newPin.getPosition().longitude);
			double locDiff = pinPos.distanceTo(currLoc);
			
			// Example: a pin 42.5 m from the device gets "< 100m". Exactly 10 m also falls in "<
			// 100m", and exactly 100 m gets "> 100m".
			String gpsDistTier = "> 100m";
			if (locDiff < 10) {
				gpsDistTier = "< 10m";
			} else if (locDiff < 100) {
				gpsDistTier = "< 100m";
			}
			if (recLocLevel == 1) {
				pinMap.put("device_distance_tier", gpsDistTier);
			} else if (recLocLevel == 2) {
				pinMap.put("device_lat", currLoc.getLatitude());
				pinMap.put("device_lon", currLoc.getLongitude());
				// Accuracy is a float in metres, rounded to an int to match the int column that
				// toContentValues writes.
				if (currLoc.hasAccuracy()) {
					pinMap.put("device_location_accuracy", Math.round(currLoc.getAccuracy()));
				}
				if (currLoc.hasAltitude()) {
					pinMap.put("device_location_altitude", currLoc.getAltitude());
				}
				// Vertical accuracy is available only from API level 26, so the SDK check keeps
				// older devices from calling it.
				if (Build.VERSION.SDK_INT >= 26 && currLoc.hasVerticalAccuracy()) {
					pinMap.put("device_loc_vaccuracy", Math.round(currLoc.getVerticalAccuracyMeters()));
				}
				// The raw distance in metres is stored only at level 2; level 1 keeps just the
				// tier.
				pinMap.put("device_distance", locDiff);
			}
		}
		// "C" is put whatever the level, so the new pin is always queued as a create.
		pinMap.put("pending_remote_operation", "C");
		// measurement_time comes from Logger.getDate, and created_at from Logger.getTimestamp,
		// both with the arguments ("h", 0).
		pinMap.put("measurement_time", Logger.getDate("h", 0).getTime());
		pinMap.put("created_at", Logger.getTimestamp("h", 0));
		
		JSONObject json = new JSONObject(pinMap);
		JSONArray arr = new JSONArray();
		arr.put(json);
		
		// The single row goes through the same path as rows from the server. A result other than 1
		// ends the move before any link is copied or the old pin is touched.
		int rowsPin = bulkInsertJson(context, arr, "PIN");
		if (rowsPin == 1) {
			Logger.log(TAG, "cc- inserted new Pin to DB");
		} else {
			Logger.log(TAG, "cc- error inserting new Pin to DB");
			return false;
		}
		// The new pin keeps the old one's elements and notes. An unknown pin's own placeholder box is
		// not carried, but its notes go to the new pin's placeholder box.
		for (MapItem element : NetworkDataCache.getElementsForPin(oldPin.getKey())) {
			if (!element.isEmptyBx()) {
				// Each link row is inserted with record status "A" and operation "C", so it is
				// sent as a create alongside the new pin.
				insertLocalRecord("ELEMENT_HAS_PIN", element.getKey(), newPin.getKey(), context, "A", "C");
			} else {
				String newBoxKey = new Box(context, newPin).getKey();
				for (Note note : NetworkDataCache.getNotesForElement(element.getKey())) {
					insertLocalRecord("ELEMENT_HAS_NOTE", newBoxKey, note.getNoteKey(), context, "A", "C");
				}
			}
		}
		// Notes linked directly to the old pin are linked to the new pin's key. The old
		// PIN_HAS_NOTE rows are not changed by this method.
		for (Note note : NetworkDataCache.getNotesForPin(oldPin.getKey())) {
			insertLocalRecord("PIN_HAS_NOTE", newPin.getKey(), note.getNoteKey(), context, "A", "C");
		}
		// This soft-deletes the old pin. A count other than 1 is only logged and does not change
		// the returned value.
		rowsPin = invalidateRecord("PIN", oldPin.getKey(), oldPin.getPinType(), context);
		if (rowsPin != 1) {
			Logger.log(TAG, "cc- error updating old Pin to DB..");
		} else {
			Logger.log(TAG, "cc- sendupd, update old Pin to DB");
			invalidateRecord("PIN", oldPin.getKey(), oldPin.getPinType(), context);
		}
		// The cache swaps the pins after the database writes, whatever count the invalidation
		// reported.
		NetworkDataCache.replacePin(oldPin, newPin);
		Logger.log(TAG, "cc- sendupd-1");
		invalidateRecord("PIN", oldPin.getKey(), oldPin.getPinType(), context);
		return true;
	}
	
	/**
	 * Inserts one link row between key1 and key2 and returns the inserted count. The row key is
	 * key1 + ":" + key2, so linking the same pair twice produces the same key value. Which columns
	 * key1 and key2 fill depends on the table; for ELEMENT_HAS_NOTE they are element_key and
	 * note_pk. The row gets sync_status "PE", the given record status and operation, and the user
	 * and op unit ids from AppPreferences.
	 */
	public static int insertLocalRecord(String table, String key1, String key2, Context context, String recordStatus, String remoteOperation) {
		int userId = AppPreferences.getUserId(context);
		int opUnit = AppPreferences.getOpUnitId(context);
		Map<String, Object> recMap = new HashMap<String, Object>();
		JSONArray jsonArray = new JSONArray();
		
		// Example: element "E1" and pin "P9" for ELEMENT_HAS_PIN give ehp_pk "E1:P9", element_key
		// "E1" and pin_pk "P9".
		String filterKey = key1 + ":" + key2;
		
		int qType;
		switch (table) {
			case "ELEMENT_HAS_NOTE":
				qType = 0;
				break;
			case "ELEMENT_HAS_PIN":
				qType = 1;
				break;
			case "NOTEHASPHOTO":
				qType = 2;
				break;
			case "PIN_HAS_NOTE":
				qType = 3;
				break;
			case "NOTE_HAS_TAG":
				qType = 4;
				break;
			default:
				qType = -1;
				break;
		}
		// There is no default branch. An unlisted table gets no key columns, and the map still
		// goes to bulkInsertJson under that table name.
		switch (qType) {
			case 0:
				recMap.put("ehn_pk", filterKey);
				recMap.put("element_key", key1);
				recMap.put("note_pk", key2);
				break;
			case 1:
				recMap.put("ehp_pk", filterKey);
				recMap.put("element_key", key1);
				recMap.put("pin_pk", key2);
				break;
			case 2:
				recMap.put("nhp_pk", filterKey);
				recMap.put("note_pk", key1);
				recMap.put("photo_pk", key2);
				break;
			case 3:
				recMap.put("phn_pk", filterKey);
				recMap.put("pin_pk", key1);
				recMap.put("note_pk", key2);
				break;
			case 4:
				recMap.put("_key", filterKey);
				recMap.put("note_pk", key1);
				recMap.put("tag_key", key2);
				break;
		}
		// These four are set for every table, which covers the op_unit_id, created_user_id and
		// record_status that toContentValues requires for each link table.
		recMap.put("op_unit_id", opUnit);
		recMap.put("created_user_id", userId);
		recMap.put("record_status", recordStatus);
		recMap.put("sync_status", "PE");
		recMap.put("pending_remote_operation", remoteOperation);
		jsonArray.put(new JSONObject(recMap));
		// The map goes through the same JSON-to-ContentValues path as data from the server, so
		// column names here must match the reads in toContentValues.
		int rows = bulkInsertJson(context, jsonArray, table);
		return rows;
	}

}
