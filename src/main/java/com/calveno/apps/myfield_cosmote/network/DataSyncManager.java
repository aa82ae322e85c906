/*
 * Keeps the device's local records in step with the REST server through Volley requests queued on
 * SecureRequestQueue, and also fetches some items on demand: battery orders, speed measurements,
 * polygons, the user profile and a fresh token. A sync runs as a chain. fetchUser saves the
 * profile and, when the map data is not loaded yet, calls sendUpdates, which PUTs each locally
 * edited row. Once every PUT has answered, syncUploads POSTs the new rows per entity type, and
 * once those have answered, one of three things follows: the tech department picker, a full load
 * (requestAllData) or an incremental download (syncDownloads). Each phase tracks its progress in a
 * static map from request tag to a status string, and it moves on only when no tag is still
 * pending. The full load caches its 17 responses by tag and starts the database update service
 * only after all 17 have arrived and none of them is null.
 */
package com.calveno.apps.myfield_cosmote.network;

import com.calveno.apps.myfield_cosmote.R;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import app.admin.users.PinMeasurementsFragment;
import app.field.model.BatteryOrder;
import app.field.model.Cabinet;
import app.field.model.Dslam;
import app.field.model.LocalExchange;
import app.field.model.MapItem;
import app.field.model.Photo;
import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.activity.BaseActivity;
import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.control.TechDepartmentPicker;
import com.calveno.apps.myfield_cosmote.data.UpdateDbIntentService;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of each phase in static fields. downloadStatus and uploadStatus are cleared at
 * the start of their phases, so a phase started while another round is still running shares those
 * maps and resets them while the earlier round's callbacks still write to them.
 */
public class DataSyncManager {

    /**
     * These are the status values kept in downloadStatus and uploadStatus. isAllStatusDone treats
     * only statusPending as unfinished, so statusOk and statusFailed both count as answered.
     */
    private static String statusOk = "syncOk";
    private static String statusPending = "SyncPending";
    private static String statusFailed = "SyncFailed";
    /**
     * Context used for content-provider queries, resources and preferences. It is the context
     * passed to the first getInstance call, because later calls return the existing instance
     * unchanged.
     */
    private Context appContext;
    private static DataSyncManager instance;
    /**
     * Full-load responses keyed by request tag, such as request_le. A failed request is stored as
     * a null value, so containsKey reports it as received while containsValue(null) shows that it
     * failed.
     */
    private static Map<String, JSONArray> responseCache = new HashMap<>();
    /**
     * Incremental-download round, mapping each get...Tag to its status. Each syncDownloads call
     * clears it and refills it with ten pending tags.
     */
    private static Map<String, String> downloadStatus = new HashMap<>();
    /**
     * Create-upload round, mapping each send...Tag to its status. Each syncUploads call clears it
     * and refills it with nine pending tags.
     */
    private static Map<String, String> uploadStatus = new HashMap<>();
    /**
     * Set when an incremental download on MainActivity inserted pins, cable joints or element-pin
     * links. It is read through isMainRefreshPending and reset only by clearMainRefreshPending.
     */
    private static boolean mainRefreshPending = false;
    /**
     * True from the start of syncUploads until its last tag answers. The login branch of
     * syncDownloads checks it before starting a full load.
     */
    private static boolean uploadPending = false;
    /**
     * Last token read from preferences. requestTagData, syncUploads, sendUpdates and
     * updateTermsAccepted each overwrite it before they send.
     */
    private static String authToken;
    /**
     * Running total of rows received by full loads, raised by addRecordCount on each successful
     * response.
     */
    private static int recordCount = 0;

    /**
     * Tag passed to Logger.log for every message of this class.
     */
    private static final String logTag = "b";

    /**
     * Rows waiting to be sent, one array per entity type. The ...ToSend arrays hold rows fetched
     * with state C by syncUploads, and the ...UpdatesToSend arrays hold rows fetched with state U
     * by sendUpdates. getPendingArray maps a request tag back to its array, so the response
     * handler can mark the posted rows.
     */
    private JSONArray pinsToSend = new JSONArray();
    private JSONArray pinUpdatesToSend = new JSONArray();
    private JSONArray ehpToSend = new JSONArray();
    private JSONArray ehpUpdatesToSend = new JSONArray();
    private JSONArray notesToSend = new JSONArray();
    private JSONArray notesUpdatesToSend= new JSONArray();
    private JSONArray ehnToSend= new JSONArray();
    private JSONArray ehnUpdatesToSend = new JSONArray();
    private JSONArray nhtToSend = new JSONArray();
    private JSONArray nhtUpdatesToSend = new JSONArray();
    private JSONArray cableJointsToSend = new JSONArray();
    private JSONArray cableJointUpdatesToSend = new JSONArray();
    private JSONArray photosToSend = new JSONArray();
    private JSONArray nhpToSend = new JSONArray();
    private JSONArray nhpUpdatesToSend = new JSONArray();
    private JSONArray phnToSend = new JSONArray();
    private JSONArray phnUpdatesToSend = new JSONArray();
    

    /**
     * Private, so getInstance is the only way to create an instance. It keeps the context exactly
     * as given.
     */
    private DataSyncManager(Context context) {
        this.appContext = context;
    }

    /**
     * Lets the map screen ask whether the last incremental download changed pins, cable joints or
     * element-pin links. Reading the flag does not clear it.
     */
    public static boolean isMainRefreshPending(){
        return mainRefreshPending;
    }

    /**
     * Adds the given number of loaded records to the running record count.
     * @param recordsLoadedInMemory number of records just loaded
     */
    public static void addRecordCount(int recordsLoadedInMemory){
        recordCount += recordsLoadedInMemory;
    }

    /**
     * Returns true when no entry of the map is statusPending. Failed, ok and null values all count
     * as done, and an empty map counts as done. Example: {getPinsTag=syncOk,
     * getNotesTag=SyncFailed} gives true, while a single SyncPending entry gives false. Each call
     * also logs every entry.
     */
    private boolean isAllStatusDone(Map<String,String> rqStatus){
        boolean allDone = true;
        for (String tag : rqStatus.keySet()) {
            String status = rqStatus.get(tag);
            Logger.log(logTag, "cc- rq.status: " + tag + " -> " + status);
            if (status != null && status.equals(statusPending)) {
                allDone = false;
            }
        }
        return allDone;
    }

    /**
     * Checks that all 17 full-load tags are present in responseCache, including tags cached as
     * null after an error. requestAllData adds its own null check before it starts the database
     * update.
     */
    public static boolean allRequestsReceived(){

        // The size test alone cannot tell the 17 expected tags from 17 arbitrary ones, because
        // cacheResponse accepts any tag. The key checks below pin down the exact set, and the size
        // test rejects an 18th, stray tag.
        if (responseCache.size() != 17){
            return false;
        }
        if (!responseCache.containsKey("request_le")){
            return false;
        }
        if (!responseCache.containsKey("request_cabins")){
            return false;
        }
        if (!responseCache.containsKey("request_boxes")){
            return false;
        }
        if (!responseCache.containsKey("request_pins")){
            return false;
        }
        if (!responseCache.containsKey("request_celltower_location")){
            return false;
        }
        if (!responseCache.containsKey("request_celltower_detail")){
            return false;
        }
        if (!responseCache.containsKey("request_dslams")){
            return false;
        }
        if (!responseCache.containsKey("request_fixed_cables")){
            return false;
        }
        if (!responseCache.containsKey("request_cable_joints")){
            return false;
        }
        if (!responseCache.containsKey("request_ehp")){
            return false;
        }
        if (!responseCache.containsKey("request_notes")){
            return false;
        }

        if (!responseCache.containsKey("request_tags")){
            return false;
        }
        if (!responseCache.containsKey("request_ehn")){
            return false;
        }
        if (!responseCache.containsKey("request_nht")){
            return false;    
        }
        if (!responseCache.containsKey("request_nhp")){
            return false;
        }
        if (!responseCache.containsKey("request_phn")){
            return false;
        }
        if (!responseCache.containsKey("request_photos")){
            return false;
        }

        return true;
    }

    /**
     * Reads the photo's image from its content URI and posts it. Both the URI and the file name
     * are needed, because the name labels the multipart part. Nothing is marked here; the row
     * changes only when postPhoto gets a successful response.
     */
    public static void uploadPhoto(final Context context, final Photo material){

        String imageUrl = material.getImageUrl();
        String fileName = material.getFileName();

        // A missing URL or file name is logged and the photo is skipped, leaving its row as it
        // was.
        if (imageUrl == null || fileName == null){
            Logger.log(logTag, "cc- uploadphoto. problem with imageUrl or file_name");
            return;
        }
        Uri uri = Uri.parse(imageUrl);
        Bitmap bitmap = null;

        try {
            // MediaStore.Images.Media.getBitmap decodes the whole image into memory. A missing or
            // unreadable file throws IOException, so the photo is skipped and nothing is posted
            // for it.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            postPhoto(context, bitmap, material);

        } catch (IOException e) {
            Logger.log(logTag, "cc- photo was not found on disk. path->" + imageUrl);
        }
    }

    /** Sends the file of every photo whose upload is still pending ("PE"); each is marked on the server's answer. */
    private void uploadPendingPhotos() {
        Cursor cursor = appContext.getContentResolver().query(ElementContract.PhotoColumns.contentUri, null,
                "file_upload_status=?", new String[] {"PE"}, null);
        // Each row is read by its cursor position i. A null cursor from the provider means no
        // photos are posted.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            uploadPhoto(appContext, new Photo(cursor, i));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public static void clearMainRefreshPending(){
        mainRefreshPending = false;
    }
    /**
     * Stores or replaces the response for a tag. Null is accepted and marks that request as failed
     * for the full-load completion test.
     */
    public static void cacheResponse(String tag, JSONArray response){
        responseCache.put(tag, response);
    }

    /**
     * Starts UpdateDbIntentService with an intent that carries no extras. requestAllData calls
     * this only once all 17 responses are cached and none is null.
     */
    private void startDbUpdate(){
        Intent updateDbIntent = new Intent(appContext, UpdateDbIntentService.class);
        appContext.startService(updateDbIntent);
    }
    
    /**
     * Sends the bitmap as a multipart POST to photo_upload with the user's token. On a SUCCESS!
     * message the photo row is marked uploaded; otherwise the message is only logged.
     */
    private static void postPhoto(final Context context, Bitmap bitmap, final Photo photoForDb){

        String userToken = AppPreferences.getUserToken(context);

        MultipartRequest multipartRequest = new MultipartRequest(userToken,
                Request.Method.POST,
                context.getString(R.string.server_url) + "photo_upload",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // The body is decoded with the platform default charset and must be a
                            // JSON object with a message field. A parse failure only prints the
                            // stack trace.
                            String resultResponse = new String(response.data);
                            JSONObject result = new JSONObject(resultResponse);
                            String status = result.getString("message");
                            // Only the exact string SUCCESS! counts. Any other message leaves the
                            // photo row unmarked.
                            if (!status.equals("SUCCESS!")){
                                Logger.log(logTag, "cc- uploadphoto.?, msg->" + status);
                            } else {
                                int rows = photoForDb.markUploaded(context);
                                Logger.log(logTag, "cc- uploadphoto.ok, db-updated,rows->" + rows);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are shown to the user as a long toast carrying Volley's message,
                        // and are also logged.
                        Toast.makeText(context.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        Logger.log(logTag, "cc- error uploading image->" + error.getMessage());
                    }
                }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put("image", new DataPart(photoForDb.getFileName(), Logger.toBytes(bitmap)));
                return params;
            }
        };
        // Queued on the shared SecureRequestQueue, like every request in this class.
        SecureRequestQueue.getInstance(context).addToRequestQueue(multipartRequest,context);
    }

    /**
     * Empties the full-load cache so a new round starts counting from zero. requestAllData calls
     * it before sending.
     */
    public static void clearResponseCache(){
        responseCache.clear();
    }

    /**
     * Maps a send tag to this instance's pending array for that tag; an unknown tag gets a new
     * empty array. It returns the field's current value, and syncUploads and sendUpdates reassign
     * these fields on each call. A response handler therefore marks whatever array the field holds
     * when the answer arrives.
     */
    private JSONArray getPendingArray(String tag){

        JSONArray items = new JSONArray();

        switch (tag){
            case "sendCableJointsTag":
                items = this.cableJointsToSend;
                break;
            case "sendCableJointsUpdateTag":
                items = this.cableJointUpdatesToSend;
                break;
            case "sendPinsTag":
                items = this.pinsToSend;
                break;
            case "sendPinUpdateTag":
                items = this.pinUpdatesToSend;
                break;
            case "sendEhpTag":
                items = this.ehpToSend;
                break;
            case "sendEhpUpdateTag":
                items = this.ehpUpdatesToSend;
                break;
            case "sendNotesTag":
                items = this.notesToSend;
                break;
            case "sendNotesUpdateTag":
                items = this.notesUpdatesToSend;
                break;
            case "sendEhnTag":
                items = this.ehnToSend;
                break;
            case "sendEhnUpdateTag":
                items = this.ehnUpdatesToSend;
                break;
            case "sendNhtTag":
                items = this.nhtToSend;
                break;
            case "sendNhtUpdateTag":
                items = this.nhtUpdatesToSend;
                break;
            case "sendPhotosTag":
                items = this.photosToSend;
                break;
            case "sendPhnTag":
                items = this.phnToSend;
                break;
            case "sendPhnUpdateTag":
                items = this.phnUpdatesToSend;
                break;
            case "sendNhpTag":
                items = this.nhpToSend;
                break;
            case "sendNhpUpdateTag":
                items = this.nhpUpdatesToSend;
                break;
        }
        return items;
    }

    /**
     * Loads battery orders and passes the parsed list to NetworkDataCache.loadRecords with a
     * success flag. A null orderId loads all orders; otherwise only the order with that id is
     * loaded.
     */
    public static void fetchBatteryOrders(final Context context, final String orderId){

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onError(VolleyError volleyError, String tag) {
                // The callback ignores answers for any other tag.
                if (!tag.equals("getBatteryOrdersTag")){
                    return;
                }
                Logger.log(logTag, "cc- error getting battery orders.. err->" + volleyError.getMessage());
                // On a network error, loadRecords gets a null list with false, not an empty list.
                NetworkDataCache.loadRecords(null, false);
            }

            @Override
            public void onSuccess(JSONArray response, String tag) {

                if (!tag.equals("getBatteryOrdersTag")){
                    return;
                }

                List<BatteryOrder> models = new ArrayList<>();

                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject item = response.getJSONObject(i);
                        models.add(new BatteryOrder(item, context));
                    }
                } catch (JSONException e) {
                    Logger.log(logTag, "cc- error reading batteryorders response from server -> " + e.getMessage());
                    // On a parse error the partial list is loaded as failed only.
                    NetworkDataCache.loadRecords(models, false);
                    return;
                }
                // Reached only when every item parsed, so the full list goes in with true.
                NetworkDataCache.loadRecords(models, true);
            }
        };

        String userToken = AppPreferences.getUserToken(context);

        // The order id is appended as a path segment as given, without URL encoding.
        String url = orderId == null ?
                     context.getString(R.string.server_url) + "batteryorders" :
                     context.getString(R.string.server_url) + "batteryorders/" + orderId;

        // -1 takes the place of the unit id, and the body and last optional argument are null. The
        // other single GETs here follow the same pattern.
        ApiRequest apiRequest = new ApiRequest(context, Request.Method.GET, url, null, "getBatteryOrdersTag", -1, userToken, null, callback);
        SecureRequestQueue.getInstance(context).addToRequestQueue(apiRequest.getRequest(), context);
    }

    /**
     * Creates the single instance lazily. The method is synchronized, so two threads calling at
     * once cannot create two instances. The context of the first call is kept for the life of the
     * instance.
     */
    public static synchronized DataSyncManager getInstance(Context context) {
        
        if (instance == null) {
            instance = new DataSyncManager(context);
        }
        return instance;
    }

    /**
     * Requests the speed measurements for one index, caches them under the raw index and passes
     * them to the fragment. On error the fragment gets null. A null fragment still gets the cache
     * filled.
     */
    public static void fetchSpeedMeasurements(Context context,
                                              final String rawSpeedIndex,
                                              final PinMeasurementsFragment fragment){

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onError(VolleyError volleyError, String tag) {
                Logger.log(logTag, "cc- m.err->" + volleyError.getMessage());
                if (fragment != null){
                    fragment.setSpeedData(null);
                }
            }
            @Override
            public void onSuccess(JSONArray response, String tag) {
                Logger.log(logTag, "cc- m.resp->" + response.length());
                // The cache key is the raw, unencoded index, so lookups must use the same string.
                NetworkDataCache.cacheJson(rawSpeedIndex, response);
                if (fragment != null){
                    fragment.setSpeedData(response);
                }
            }
        };

        String userToken = AppPreferences.getUserToken(context);
        String speedIndex = rawSpeedIndex;
        try {
            // URLEncoder uses form encoding, so a space becomes + and a slash becomes %2F. For
            // example, "A B/1" is sent as A+B%2F1, which keeps the index a single path segment.
            speedIndex = URLEncoder.encode(speedIndex, StandardCharsets.UTF_8.displayName());
        } catch (IOException e) {}
        String url = context.getString(R.string.server_url) + "speed/" + speedIndex;
        Logger.log(logTag, "cc- m, url->" + url);
        ApiRequest apiRequest = new ApiRequest(context, Request.Method.GET, url, null,"getSpeedMeasurementsTag", -1, userToken, null, callback);
        SecureRequestQueue.getInstance(context).addToRequestQueue(apiRequest.getRequest(), context);
    }

    /**
     * Builds the GET for one sync tag and queues it with the callback. An unknown tag returns
     * without sending, so a caller that marked that tag pending would never see it answered. Every
     * tag registered by syncDownloads has a case here, as do getUserTag and getUserToken.
     */
    private void requestTagData(Context context, String tag, ApiCallback callback) {

        // Refreshes the shared static token before each request, so a token saved by refreshToken
        // is used by the next call.
        authToken = AppPreferences.getUserToken(context);
        String requestUrl = "";

        switch (tag) {
            case "getUserTag":
                requestUrl = context.getString(R.string.server_url) + "user";
                break;
            case "getPinsTag":
                requestUrl = context.getString(R.string.server_url) + "pins";
                break;
            case "getCableJointsTag":
                requestUrl = context.getString(R.string.server_url) + "cablejoints";
                break;
            case "getEhpTag":
                requestUrl = context.getString(R.string.server_url) + "elementhaspins";
                break;
            case "getNotesTag":
                requestUrl = context.getString(R.string.server_url) + "notes";
                break;
            case "getEhnTag":
                requestUrl = context.getString(R.string.server_url) + "elementhasnotes";
                break;
            case "getNtTag":
                requestUrl = context.getString(R.string.server_url) + "notetags";
                break;
            case "getNhtTag":
                requestUrl = context.getString(R.string.server_url) + "notehastags";
                break;
            case "getNhpTag":
                requestUrl = context.getString(R.string.server_url) + "notehasphotos";
                break;
            case "getPhnTag":
                requestUrl = context.getString(R.string.server_url) + "pinhasnotes";
                break;
            case "getPhotosTag":
                requestUrl = context.getString(R.string.server_url) + "photos";
                break;
            case "getUserToken":
                requestUrl = context.getString(R.string.server_url) + "refreshtoken";
                break;
            default:
                return;
        }

        // Sends no body and -1 instead of a unit id. The tag is passed back to the callback, so
        // one callback can serve many requests.
        ApiRequest apiRequest = new ApiRequest(
                context,
                Request.Method.GET,
                requestUrl,
                null,
                tag,
                -1,
                authToken,
                null,
                callback
        );
        SecureRequestQueue.getInstance(context).addToRequestQueue(apiRequest.getRequest(), context);
    }

    /**
     * Fetches the outline polygon of a local exchange, cabinet or DSLAM, stores its points as a
     * setting keyed by element_key, and shows the given view. Other item types and a null item
     * send nothing.
     */
    public static void loadPolygon(final Context context, MapItem mapItem, final ImageView v) {

        if (mapItem == null) {
            return;
        }

        if (!mapItem.isLocalExchange() && !mapItem.isCabinet() && !mapItem.isDslam()) {
            Logger.log(logTag, "cc- polygon bye! " + mapItem.getTypeCode());
            return;
        }

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onError(VolleyError volleyError, String tag) {
                Logger.log(logTag, "cc- error on getting polygon -> " + volleyError.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response, String tag) {

                Logger.log(logTag, "cc- jsonArray -> " + response.length());
                String elementKey, polygonData;

                try {
                    // Only the first object is used. An empty array leaves both the settings and
                    // the view as they were.
                    if (response.length() > 0) {
                        JSONObject jsonPolygon = response.getJSONObject(0);
                        elementKey = jsonPolygon.getString("element_key");
                        polygonData = jsonPolygon.getString("element_points");

                        // The points are stored under the element_key from the response, not under
                        // the keyId sent, so the server's key decides where they land.
                        NetworkDataCache.setSetting(elementKey,polygonData);

                        v.setVisibility(View.VISIBLE);
                        Logger.log(logTag, "cc- got polygon! -> " + elementKey + ", " + polygonData.length());

                     }
                } catch (JSONException e) {
                    Logger.log(logTag, "cc- error reading polygon results..");
                }

            }
        };

        String url = "";
        String polygonRequestTag = "";
        String keyId = "";

        // These type codes match the three kinds let through above. A Dslam uses its parent
        // cabinet's polygon.
        switch (mapItem.getTypeCode()) {
            case MapItem.LE:

                LocalExchange le = (LocalExchange) mapItem;
                keyId = le.getCodedName();
                url = context.getString(R.string.server_url) + "polygons_le";
                polygonRequestTag = "getLineExchangePolygonTag";
                break;
            case MapItem.CB:
                Cabinet c = (Cabinet) mapItem;
                keyId = c.getCode();
                url = context.getString(R.string.server_url) + "polygons_cab";
                polygonRequestTag = "getCabinPolygonTag";
                break;
            case MapItem.DSLAM:
                Dslam d = (Dslam) mapItem;
                keyId = d.getParentCabinetName();
                url = context.getString(R.string.server_url) + "polygons_cab";
                polygonRequestTag = "getCabinPolygonTag";
                break;
        }

        String userToken = AppPreferences.getUserToken(context);
        // keyId goes in the extra argument of this ApiRequest constructor, and this is the only
        // call here that passes it. The tag differs by item type, but all answers reach the same
        // callback.
        ApiRequest apiRequest = new ApiRequest(context, Request.Method.GET, url, null, polygonRequestTag, -1, userToken, null, keyId, callback);
        SecureRequestQueue.getInstance(context).addToRequestQueue(apiRequest.getRequest(),context);
        Logger.log(logTag, "cc- polygon request sent?");
    }

    /**
     * Returns the cached full-load response for a tag. It returns null both when the tag is
     * missing and when that request failed.
     */
    public static JSONArray getCachedResponse(String tag) {
        return responseCache.get(tag);
    }

    /**
     * Gives the POST endpoint for each create tag. Update tags and unknown tags give an empty
     * string, because updates are PUT to per-key URLs built in sendUpdates.
     */
    private String getSendUrl(String tag){

        String url = "";
        switch (tag) {
            case "sendPinsTag":
                url = appContext.getString(R.string.server_url) + "pins";
                break;
            case "sendCableJointsTag":
                url = appContext.getString(R.string.server_url) + "cablejoints";
                break;
            case "sendEhpTag":
                url = appContext.getString(R.string.server_url) + "elementhaspins";
                break;
            case "sendNotesTag":
                url = appContext.getString(R.string.server_url) + "notes";
                break;
            case "sendEhnTag":
                url = appContext.getString(R.string.server_url) + "elementhasnotes";
                break;
            case "sendNhtTag":
                url = appContext.getString(R.string.server_url) + "notehastags";
                break;
            case "sendPhotosTag":
                url = appContext.getString(R.string.server_url) + "photos";
                break;
            case "sendPhnTag":
                url = appContext.getString(R.string.server_url) + "pinhasnotes";
                break;
            case "sendNhpTag":
                url = appContext.getString(R.string.server_url) + "notehasphotos";
                break;
        }
        return url;
    }
    /**
     * Maps the request tags of all three flows to the entity names SyncDataHelper uses. The get,
     * send and update tags of one type share a name, and an unknown tag gives an empty string.
     */
    private String getEntityType(String tag){

        String entityType = "";

        switch (tag) {
            case "getLineExchangesTag":
                entityType = "LINE_EXCHANGE";
                break;
            case "getCabinsTag":
                entityType = "CABIN";
                break;
            case "getBoxesTag":
                entityType = "BOX";
                break;
            case "getPinsTag":
            case "sendPinsTag":
            case "sendPinUpdateTag":
                entityType = "PIN";
                break;
            case "getDslamsTag":
                entityType = "DSLAM";
                break;
            case "getCTLTag":
                entityType = "CTLOCATION";
                break;
            case "getCTDTag":
                entityType = "CTDETAIL";
                break;
            case "getFixedCablesTag":
                entityType = "FIXED_CABLE";
                break;
            case "getCableJointsTag":
            case "sendCableJointsTag":
                entityType = "CABLE_JOINT";
                break;
            case "getEhpTag":
            case "sendEhpTag":
            case "sendEhpUpdateTag":
                entityType = "ELEMENT_HAS_PIN";
                break;
            case "getNotesTag":
            case "sendNotesTag":
            case "sendNotesUpdateTag":
                entityType = "NOTE";
                break;
            case "getEhnTag":
            case "sendEhnTag":
            case "sendEhnUpdateTag":
                entityType = "ELEMENT_HAS_NOTE";
                break;
            case "getNtTag":
            case "sendNtUpdateTag":
                entityType = "NOTE_TAG";
                break;
            case "getNhtTag":
            case "sendNhtTag":
            case "sendNhtUpdateTag":
                entityType = "NOTE_HAS_TAG";
                break;
            case "getNhpTag":
            case "sendNhpTag":
            case "sendNhpUpdateTag":
                entityType = "NOTEHASPHOTO";
                break;
            case "getPhotosTag":
            case "sendPhotosTag":
                entityType = "PHOTO";
                break;
            case "getPhnTag":
            case "sendPhnTag":
            case "sendPhnUpdateTag":
                entityType = "PIN_HAS_NOTE";
                break;
        }
        return entityType;
    }

    /**
     * Total rows counted by addRecordCount.
     */
    public static int getRecordCount(){
        return recordCount;
    }

    /**
     * Incremental download round. It posts pending photo files, then GETs ten tables and
     * bulk-inserts each answer. When no tag is still pending, it records the sync time (only if
     * none failed) and then either reloads the screen's data or, from the login screen, starts a
     * full load.
     */
    private void syncDownloads(final BaseActivity activity) {

        // The photo files go out first and on their own. Their answers are not tracked in
        // downloadStatus, so the round does not wait for them.
        uploadPendingPhotos();
        // All ten tags are set pending before the first request is queued, so an early answer
        // cannot find the round complete.
        downloadStatus.clear();
        downloadStatus.put("getCableJointsTag", statusPending);
        downloadStatus.put("getPinsTag", statusPending);
        downloadStatus.put("getEhpTag", statusPending);
        downloadStatus.put("getNotesTag", statusPending);
        downloadStatus.put("getEhnTag", statusPending);
        downloadStatus.put("getNtTag", statusPending);
        downloadStatus.put("getNhtTag", statusPending);
        downloadStatus.put("getNhpTag", statusPending);
        downloadStatus.put("getPhnTag", statusPending);
        downloadStatus.put("getPhotosTag", statusPending);

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {

                // An answer for a tag outside this round is only logged, but it still runs the
                // completion check below.
                if (downloadStatus.containsKey(tag)) {
                    int rowsInserted = 0;
                    if (response.length() > 0) {
                        // An empty answer skips the insert and leaves rowsInserted at 0, but the
                        // tag is still marked ok.
                        rowsInserted = SyncDataHelper.bulkInsertJson(appContext, response, getEntityType(tag));
                        if (rowsInserted > 0) {
                            // Only these three tables raise the refresh flag, and only on
                            // MainActivity itself, because getClass().equals does not match
                            // subclasses.
                            if (tag.equals("getCableJointsTag") ||
                                    tag.equals("getPinsTag") ||
                                    tag.equals("getEhpTag")) {
                                if (activity != null) {
                                    if (activity.getClass().equals(MainActivity.class)) {
                                        mainRefreshPending = true;
                                    }
                                }
                            }
                        }
                    }
                    downloadStatus.put(tag, statusOk);
                    Logger.log(logTag, "cc- sync(getUpdates).ok->" + tag + ", got " + rowsInserted + " records");
                } else {
                    Logger.log(logTag, "cc- sync(getUpdates).tag.error->" + tag);
                }

                // Runs when the last answer is a success. If the last answer is an error, onError
                // ends the round instead, and none of the steps below run.
                if (isAllStatusDone(downloadStatus)) {
                    // A round in which every download arrived moves the next round's datefrom on.
                    if (!downloadStatus.containsValue(statusFailed)) {
                        AppPreferences.updateLastSync(appContext);
                    }
                    // A null activity skips the screen handling but still falls through to
                    // loadNetworkData.
                    if (activity == null) {
                        Logger.log(logTag, "cc- sync activity null!");
                    } else {
                        if (activity.getClass().equals(MainActivity.class)) {
                            MainActivity.setLoadingVisible(false);
                        } else if (activity.getClass().equals(LoginActivity.class)) {
                            // From the login screen, the delta just inserted is followed by a full
                            // reload, unless an upload round is still running. The return skips
                            // loadNetworkData in both cases.
                            if (!uploadPending) {
                                activity.showProgress(true, 3); // we will request all the data
                                // Flags the database for recreation and clears the in-memory cache
                                // before requestAllData runs.
                                AppPreferences.setForceDbRecreation(appContext, true);
                                NetworkDataCache.clearAll();
                                requestAllData(appContext, activity);
                            }
                            return;
                        } else {
                            Logger.log(logTag, "cc- sync no activity match!");
                            return;
                        }
                    }
                    // Reached on MainActivity or with a null activity.
                    NetworkDataCache.loadNetworkData(appContext, false);
                }
            }

            @Override
            public void onError(VolleyError volleyError, String tag) {

                // A failed tag counts as done for isAllStatusDone. Its failed value also keeps
                // updateLastSync from running when a later success ends the round.
                if (downloadStatus.containsKey(tag)) {
                    downloadStatus.put(tag, statusFailed);
                }

                Logger.log(logTag, "cc- sync(getUpdates)->" + tag + ", error->" + volleyError.getMessage());

                // When the last download fails, the round ends here: its indicator is hidden and the
                // failed tables are asked for again in the next round.
                if (isAllStatusDone(downloadStatus) && activity != null) {
                    if (activity.getClass().equals(MainActivity.class)) {
                        MainActivity.setLoadingVisible(false);
                    } else {
                        activity.showProgress(false, 0);
                    }
                }
            }
        };

        // HashMap iteration order decides the order in which requests are queued, not the order of
        // the puts above.
        for (String tag : downloadStatus.keySet()) {
            if (Objects.equals(downloadStatus.get(tag), statusPending)) {
                this.requestTagData(appContext, tag, callback);
                Logger.log(logTag, "cc- sync->requesting server data, tag->" + tag);
            }
        }
    }

    /**
     * Full load. It clears the sync date and the response cache, then sends 17 GETs. Each success
     * is cached and counted; each error caches null and hides the progress. The database update
     * starts from the success handler that finds all 17 tags cached with no null.
     */
    public void requestAllData(final Context context, final BaseActivity activity) {
        String userToken = AppPreferences.getUserToken(context);
        int opUnitId =  AppPreferences.getOpUnitId(context);
        Logger.log(logTag, "cc- token: " + (userToken == null ? "none" : "present"));

        AppPreferences.markDbWaitingForData(context);
        // a full load asks for every row, not for those changed since the last sync (datefrom)
        AppPreferences.clearLastSync(context);
        // Clearing here means allRequestsReceived only passes on answers from this round.
        clearResponseCache();
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onError(VolleyError volleyError, String tag) {

                // A 401 gets one fixed message; any other error gets a message naming the tag.
                if (volleyError.networkResponse != null &&
                        volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Toast.makeText(context, "Δεν είναι δυνατή η πρόσβαση στο διακομιστή", Toast.LENGTH_LONG).show();
                } else {
                    // Cell tower errors are silent only when the device has no network. With a
                    // network, or for any other tag, the toast is shown. Example:
                    // request_celltower_detail failing offline shows nothing, while request_pins
                    // failing offline shows the toast.
                    if (Logger.isNetworkAvailable(context) ||
                       !(tag.equals("request_celltower_location") ||
                         tag.equals("request_celltower_detail"))) {

                        Toast.makeText(context,
                                "Παρουσιάστηκε πρόβλημα κατά την ανάκτηση "
                                        + "δεδομένων από το διακομιστή (" + tag + ")",
                                Toast.LENGTH_LONG).show();
                     }
                    Logger.log(logTag, "cc- error! " + volleyError.getMessage());
                }
                // A failed request is cached as null: the round is then complete without a rebuild,
                // so the tables keep their data until a full load succeeds.
                cacheResponse(tag, null);
                Logger.log(logTag, "cc- volleyerror->" + volleyError.getMessage() + ", tag->" + tag);
                // Any single error hides the progress, while the other requests still run and keep
                // filling the cache.
                activity.showProgress(false, 0);
            }

            @Override
            public void onSuccess(JSONArray response, String tag) {

                // These are the same 17 tags that allRequestsReceived checks. An answer with any
                // other tag is not cached, but it still runs the completion check.
                if (tag.equals("request_le") ||
                        tag.equals("request_cabins") ||
                        tag.equals("request_boxes") ||
                        tag.equals("request_pins") ||
                        tag.equals("request_dslams") ||
                        tag.equals("request_celltower_location") ||
                        tag.equals("request_celltower_detail") ||
                        tag.equals("request_fixed_cables") ||
                        tag.equals("request_cable_joints") ||
                        tag.equals("request_ehp") ||
                        tag.equals("request_notes") ||
                        tag.equals("request_tags") ||
                        tag.equals("request_ehn") ||
                        tag.equals("request_nht") ||
                        tag.equals("request_nhp") ||
                        tag.equals("request_photos") ||
                        tag.equals("request_phn")) {

                    DataSyncManager.cacheResponse(tag, response);
                    DataSyncManager.addRecordCount(response.length());
                    // Progress step 4 is shown for every cached answer.
                    activity.showProgress(true, 4);
                    Logger.log(logTag,"cc- response->" + tag + ", size()->" + response.length());
                }

                // Failures are cached as null, so the round completes with all 17 keys present,
                // and the null check keeps a partly failed load from starting the update. If the
                // last answer is an error, this code never runs and no update starts.
                if (DataSyncManager.allRequestsReceived() && !responseCache.containsValue(null)) {
                    startDbUpdate();
                }
            }
        };

        // Ten requests carry the operating unit id: le, cab, boxes, pins, cablejoints,
        // ct_location, ct_detail, dslam, fixed_cable and photos. The seven link and note tables
        // pass -1 instead.
        ApiRequest leRequest            = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "le", null, "request_le", opUnitId, userToken, null, apiCallback);
        ApiRequest cabinRequest         = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "cab", null, "request_cabins", opUnitId, userToken, null, apiCallback);
        ApiRequest boxRequest           = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "boxes", null, "request_boxes", opUnitId, userToken, null, apiCallback);
        ApiRequest pinRequest           = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "pins", null, "request_pins", opUnitId, userToken, null, apiCallback);
        ApiRequest cableJointsRequest   = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "cablejoints", null, "request_cable_joints", opUnitId, userToken, null, apiCallback);
        ApiRequest ctLocationRequest    = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "ct_location", null, "request_celltower_location", opUnitId, userToken, null, apiCallback);
        ApiRequest ctDetailRequest      = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "ct_detail", null, "request_celltower_detail", opUnitId, userToken, null, apiCallback);
        ApiRequest dslamRequest         = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "dslam", null, "request_dslams", opUnitId, userToken, null, apiCallback);
        ApiRequest fixedCableRequest    = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "fixed_cable", null, "request_fixed_cables", opUnitId, userToken, null, apiCallback);
        ApiRequest ehpRequest           = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "elementhaspins", null, "request_ehp", -1, userToken, null, apiCallback);
        ApiRequest notesRequest         = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "notes", null, "request_notes", -1, userToken, null, apiCallback);
        ApiRequest ehnRequest           = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "elementhasnotes", null, "request_ehn", -1, userToken, null, apiCallback);
        ApiRequest noteTagRequest       = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "notetags", null, "request_tags", -1, userToken, null, apiCallback);
        ApiRequest nhtRequest           = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "notehastags", null, "request_nht", -1, userToken, null, apiCallback);
        ApiRequest nhpRequest           = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "notehasphotos", null, "request_nhp", -1, userToken, null, apiCallback);
        ApiRequest phnRequest           = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "pinhasnotes", null, "request_phn", -1, userToken, null, apiCallback);
        ApiRequest photosRequest        = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "photos", null, "request_photos", opUnitId, userToken, null, apiCallback);

        // A 120000 ms timeout with 0 retries: each full-load request waits up to two minutes, then
        // fails once and reaches onError. The backoff multiplier has no effect when there are no
        // retries.
        RetryPolicy longRetryPolicy = new DefaultRetryPolicy(
                120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        leRequest.getRequest().setRetryPolicy(longRetryPolicy);
        cabinRequest.getRequest().setRetryPolicy(longRetryPolicy);
        boxRequest.getRequest().setRetryPolicy(longRetryPolicy);
        pinRequest.getRequest().setRetryPolicy(longRetryPolicy);
        cableJointsRequest.getRequest().setRetryPolicy(longRetryPolicy);
        ctLocationRequest.getRequest().setRetryPolicy(longRetryPolicy);
        ctDetailRequest.getRequest().setRetryPolicy(longRetryPolicy);
        dslamRequest.getRequest().setRetryPolicy(longRetryPolicy);
        fixedCableRequest.getRequest().setRetryPolicy(longRetryPolicy);
        ehpRequest.getRequest().setRetryPolicy(longRetryPolicy);
        notesRequest.getRequest().setRetryPolicy(longRetryPolicy);
        ehnRequest.getRequest().setRetryPolicy(longRetryPolicy);
        noteTagRequest.getRequest().setRetryPolicy(longRetryPolicy);
        nhtRequest.getRequest().setRetryPolicy(longRetryPolicy);
        nhpRequest.getRequest().setRetryPolicy(longRetryPolicy);
        phnRequest.getRequest().setRetryPolicy(longRetryPolicy);
        photosRequest.getRequest().setRetryPolicy(longRetryPolicy);

        // All 17 requests are queued at once, so answers arrive in any order. Completion relies
        // only on the cache contents.
        SecureRequestQueue.getInstance(context).addToRequestQueue(leRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(cabinRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(boxRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(pinRequest.getRequest(),context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(cableJointsRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(ctLocationRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(ctDetailRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(dslamRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(fixedCableRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(ehpRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(notesRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(ehnRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(noteTagRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(nhtRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(nhpRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(phnRequest.getRequest(), context);
        SecureRequestQueue.getInstance(context).addToRequestQueue(photosRequest.getRequest(), context);
    }

    /**
     * Fetches the user's profile and saves it to preferences. When the map data is not loaded yet,
     * it starts the sync chain with sendUpdates. An authentication failure marks the user
     * disabled.
     */
    public void fetchUser(final BaseActivity activity) {

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {
                if (tag.equals("getUserTag")) {

                    String terms;
                    String status;
                    int userId;
                    int locationRecLevel;
                    String readOnly;
                    String timeZone;

                    try {
                        // Only the first object is read. A missing field throws, and the method
                        // returns before saving anything or starting a sync.
                        JSONObject userObject = response.getJSONObject(0);
                        userId = userObject.getInt("id");
                        status = userObject.getString("status");
                        readOnly = userObject.getString("read_only");
                        timeZone = userObject.getString("time_zone");
                        terms = userObject.getString("terms_accepted");
                        locationRecLevel = userObject.getInt("location_record_level");

                        AppPreferences.saveUserData(appContext, userId, status, readOnly, locationRecLevel, timeZone, terms);

                     } catch (JSONException err) {
                        Logger.log(logTag, "cc- Error processing user data->" + err.getMessage());
                        return;
                    }

                    // If the map is already loaded, the profile is saved and no sync starts.
                    if (MapDataStore.isLoaded()) {
                        return;
                    }
                    // Passes false for the picker, so the chain ends in a download or a full load
                    // rather than in TechDepartmentPicker.
                    DataSyncManager.this.sendUpdates(activity,false);
                }
            }

            @Override
            public void onError(VolleyError volleyError, String tag) {
                Logger.log(logTag, "cc- error for tag->" + tag + ", volleyError->" + volleyError.toString());
                // Throwable.toString gives the bare class name only when the message is null, so
                // this equality matches only an AuthFailureError without a message. The
                // NoConnectionError test below uses contains, so it matches with or without a
                // message.
                if (tag.equals("getUserTag") && volleyError.toString().equals("com.android.volley.AuthFailureError")) {

                    if (activity != null) {
                        if (activity.getClass().equals(MainActivity.class)) {
                            MainActivity.setLoadingVisible(false);
                        }
                    }

                    // The user is marked disabled in preferences, and the sync chain is not
                    // started.
                    AppPreferences.markUserStatusDisabled(appContext);

                } else if (volleyError.toString().contains("com.android.volley.NoConnectionError")) {
                    if (activity != null && !activity.getClass().equals(LoginActivity.class)) {
                        if (activity.getClass().equals(MainActivity.class)) {
                            MainActivity.setLoadingVisible(false);
                        }
                    }
                }
            }
        };
        requestTagData(appContext, "getUserTag", callback);
    }

    /**
     * Requests a new token only when preferences report the current one as stale, then saves the
     * returned token with its exp_time.
     */
    public void refreshToken()
    {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {
                if (tag.equals("getUserToken")) {
                    try {
                        JSONObject tokenObject = response.getJSONObject(0);
                        String token = tokenObject.getString("token");
                        // exp_time is read as an int; a value that is not an integer throws, and
                        // nothing is saved.
                        int expirationDate = tokenObject.getInt("exp_time");
                        AppPreferences.saveToken(appContext, token, expirationDate);
                    } catch (JSONException e) {
                        Logger.log(logTag,"cc- error fetching user token ->" + e.getMessage());
                    }
                }
            }
            @Override
            public void onError(VolleyError volleyError, String tag) {
                Logger.log(logTag,"cc- error fetching user token -> " + volleyError.getMessage());
            }
        };

        if (AppPreferences.isTokenStale(appContext)) {
            requestTagData(appContext, "getUserToken", callback);
            Logger.log(logTag,"cc- updating token..");
        } else {
            Logger.log(logTag, "cc- updating token.. not yet!");
        }
    }

    /**
     * POSTs one JSON array body with the given tag and token, passing -1 in place of the unit id.
     * The caller's callback receives the answer.
     */
    public void postData(
            final Context context,
            JSONArray data,
            String newRequestUrl,
            String newRequestTag,
            String userToken,
            final ApiCallback apiCallback) {

        ApiRequest apiRequest = new ApiRequest(context, Request.Method.POST, newRequestUrl, data, newRequestTag, -1, userToken , null, apiCallback);
        SecureRequestQueue.getInstance(context).addToRequestQueue(apiRequest.getRequest(), context);
    }

    /**
     * Create round. It collects rows in state C for nine entity types and POSTs each non-empty
     * array once. When no tag is pending, it goes on to the tech department picker, a full load or
     * an incremental download. The same completion block appears in the success handler, the error
     * handler and the loop for empty arrays, because any of them can see the last tag finish.
     */
    public void syncUploads(final BaseActivity activity, boolean showTechDepPicker) {

        final boolean showPicker = showTechDepPicker;
        authToken = AppPreferences.getUserToken(appContext);

        // Each assignment replaces the field that getPendingArray reads back in the loop below and
        // in the success handler.
        pinsToSend = SyncDataHelper.getPendingJson(appContext, "PIN", "C");
        ehpToSend = SyncDataHelper.getPendingJson(appContext, "ELEMENT_HAS_PIN", "C");
        notesToSend = SyncDataHelper.getPendingJson(appContext, "NOTE", "C");
        ehnToSend = SyncDataHelper.getPendingJson(appContext, "ELEMENT_HAS_NOTE", "C");
        nhtToSend = SyncDataHelper.getPendingJson(appContext, "NOTE_HAS_TAG", "C");
        cableJointsToSend = SyncDataHelper.getPendingJson(appContext, "CABLE_JOINT", "C");
        nhpToSend = SyncDataHelper.getPendingJson(appContext, "NOTEHASPHOTO", "C");

        photosToSend = SyncDataHelper.getPendingJson(appContext, "PHOTO", "C");
        phnToSend = SyncDataHelper.getPendingJson(appContext, "PIN_HAS_NOTE", "C");

        // uploadPending tells the download handler not to start a full reload while an upload is
        // still running.
        uploadPending = true;

        // Nine tags are set pending before any request is queued. The loop below flips a tag whose
        // array is empty to ok without sending a request.
        uploadStatus.clear();
        uploadStatus.put("sendPinsTag", statusPending);
        uploadStatus.put("sendEhpTag", statusPending);
        uploadStatus.put("sendNotesTag", statusPending);
        uploadStatus.put("sendEhnTag", statusPending);
        uploadStatus.put("sendNhtTag", statusPending);
        uploadStatus.put("sendCableJointsTag", statusPending);
        uploadStatus.put("sendNhpTag", statusPending);

        uploadStatus.put("sendPhotosTag", statusPending);
        uploadStatus.put("sendPhnTag", statusPending);

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {

                if (uploadStatus.containsKey(tag)) {
                    // The tag counts as done as soon as an answer arrives, even when the body is
                    // not OK or cannot be parsed. In those cases no rows are marked, so they keep
                    // state C.
                    uploadStatus.put(tag, statusOk);
                    try {
                        JSONObject returnedObject = response.getJSONObject(0);
                        String retStatus = returnedObject.getString("status");
                        // Rows are marked only when the first object has status OK. The entity
                        // name comes from getEntityType; for example, sendNotesTag gives NOTE.
                        if (retStatus.equals("OK")) {
                            // Only the rows that were posted are marked as synced; a row added
                            // while the request was in flight is sent on the next sync.
                            int recordsUpdated = SyncDataHelper.markAllSynced(appContext, getEntityType(tag), getPendingArray(tag));
                            if (recordsUpdated > 0) {
                                Logger.log(logTag, "cc- updated " + recordsUpdated + " records as sent..");
                            }
                        }
                    } catch (JSONException err) {
                        Logger.log(logTag, "cc- error receiving response for new data during sync.. tag->" + tag);
                    }
                    Logger.log(logTag, "cc- sync->" + tag + " (Ok)");
                }

                // Reached on every success, so the last answer to arrive moves the round on.
                // uploadPending is lowered before the next step, so the login branch of the
                // download handler can start a full load.
                if (isAllStatusDone(uploadStatus)) {
                    Logger.log(logTag, "cc- sync->Requesting updates..");
                    uploadPending = false;
                    // When the picker is requested, the round ends by opening
                    // TechDepartmentPicker, and neither a full load nor a download starts here.
                    if (showPicker) {
                        new TechDepartmentPicker(activity);

                    } else {
                        // A forced recreation clears the cache and takes the full-load path;
                        // otherwise only changes are downloaded.
                        if (AppPreferences.isForceDbRecreation(appContext)) {
                            NetworkDataCache.clearAll();
                            requestAllData(appContext, activity);
                        } else {
                            syncDownloads(activity);
                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError volleyError, String tag) {
                // An error marks the tag failed, which still counts as done. The round therefore
                // goes on to the download step even when posts failed, and the unsent rows keep
                // state C.
                if (uploadStatus.containsKey(tag)) {
                    uploadStatus.put(tag, statusFailed);
                    Logger.log(logTag, "cc- sync->" + tag + " (Fail)");
                }

                if (isAllStatusDone(uploadStatus)) {
                    Logger.log(logTag, "cc- sync->Requesting updates..");
                    uploadPending = false;
                    if (showPicker) {
                        new TechDepartmentPicker(activity);
                    } else {
                        if (AppPreferences.isForceDbRecreation(appContext)) {
                            NetworkDataCache.clearAll();
                            requestAllData(appContext, activity);
                        } else {
                            syncDownloads(activity);
                        }
                    }
                }
            }
        };

        // Calling put() while iterating keySet is allowed here: replacing the value of an existing
        // key is not a structural change, so it throws no ConcurrentModificationException.
        for (String tag : uploadStatus.keySet()) {
            JSONArray items = getPendingArray(tag);
            // A posted tag stays pending until its answer arrives, so the inline completion check
            // below passes only when no posted tag is still waiting. With every array empty, it
            // passes on the last key.
            if (items.length() > 0) {
                Logger.log(logTag, "cc- sync->sending data for tag->" + tag);
                postData(appContext, items, getSendUrl(tag), tag, authToken, callback);

            } else {
                uploadStatus.put(tag, statusOk);
                Logger.log(logTag, "cc- sync->sending NO data for tag->" + tag);

                // Same completion block as in the callbacks. It is reached here when the last
                // remaining tags had nothing to send.
                if (isAllStatusDone(uploadStatus)) {
                    Logger.log(logTag, "cc- sync->Sending updates..");
                    uploadPending = false;
                    if (showPicker) {
                        new TechDepartmentPicker(activity);
                    } else {
                        if (AppPreferences.isForceDbRecreation(appContext)) {
                            NetworkDataCache.clearAll();
                            requestAllData(appContext, activity);
                        } else {
                            syncDownloads(activity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Update round. It collects rows in state U for eight entity types and PUTs each row to its
     * own URL; with none pending, it goes straight to syncUploads. The answers are counted down,
     * and after the last one syncUploads runs, unless a PUT failed on MainActivity.
     */
    public void sendUpdates(final BaseActivity activity, boolean showTechDepPicker) {
        authToken = AppPreferences.getUserToken(appContext);

        pinUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "PIN", "U");
        ehpUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "ELEMENT_HAS_PIN", "U");
        notesUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "NOTE", "U");
        ehnUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "ELEMENT_HAS_NOTE", "U");
        nhtUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "NOTE_HAS_TAG", "U");
        cableJointUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "CABLE_JOINT", "U");
        nhpUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "NOTEHASPHOTO", "U");
        phnUpdatesToSend = SyncDataHelper.getPendingJson(appContext, "PIN_HAS_NOTE", "U");

        // Photos have no update array, so only these eight arrays decide whether the PUT step is
        // skipped.
        if (pinUpdatesToSend.length() == 0 &&
                ehpUpdatesToSend.length() == 0 &&
                notesUpdatesToSend.length() == 0 &&
                ehnUpdatesToSend.length()  == 0 &&
                nhtUpdatesToSend.length()  == 0 &&
                cableJointUpdatesToSend.length() == 0 &&
                nhpUpdatesToSend.length() == 0 &&
                phnUpdatesToSend.length() == 0) {

            // With no PUTs to send, the chain continues directly with the creates.
            syncUploads(activity, showTechDepPicker);
            return;
        }

        // Update flow: one PUT per pending row, keyed by its primary key. Each key is put in an
        // active map as true before sending and flipped to false when its response is handled;
        // once every PUT has answered, with success or error, the flow goes on to syncUploads, so
        // the creates are posted after every update has answered.
        final boolean techDepPicker = showTechDepPicker;
        // PUTs sent and not answered yet, and whether one of them failed
        final int[] unanswered = {0};
        final boolean[] failed = {false};

        // flags of updates still waiting for a server response; set to false once the response is handled
        final Map<String, Boolean> activeUpdatePinPks = new HashMap<>();
        final Map<String, Boolean> activeUpdateEhpPks = new HashMap<>();
        final Map<String, Boolean> activeUpdateNotePks = new HashMap<>();
        final Map<String, Boolean> activeUpdateEhnPks = new HashMap<>();
        final Map<String, Boolean> activeUpdateNhtPks = new HashMap<>();
        final Map<String, Boolean> activeUpdateCableJointPks = new HashMap<>();
        final Map<String, Boolean> activeUpdateNhpPks = new HashMap<>();
        final Map<String, Boolean> activeUpdatePhnPks = new HashMap<>();

        // Each map holds row key to a one-element array containing that row, which is the body of
        // its PUT. Keying by primary key means two pending rows with the same key collapse into
        // one request. The count below uses these sizes, so it matches the requests actually sent.
        final Map<String, JSONArray> pinUpdates = new HashMap<>();
        final Map<String, JSONArray> ehpUpdates = new HashMap<>();
        final Map<String, JSONArray> noteUpdates = new HashMap<>();
        final Map<String, JSONArray> ehnUpdates = new HashMap<>();
        final Map<String, JSONArray> nhtUpdates = new HashMap<>();
        final Map<String, JSONArray> cableJointUpdates = new HashMap<>();
        final Map<String, JSONArray> nhpUpdates = new HashMap<>();
        final Map<String, JSONArray> phnUpdates = new HashMap<>();


        ApiCallback updateCallback = new ApiCallback() {
              @Override
            public void onSuccess(JSONArray response, String tag) {

                // Reads a generic key and version from the first object. The cases below override
                // the key where the response names it differently, and the version stays -1 when
                // the field is absent.
                String receivedKey = "";
                int version = -1;

                try{
                    JSONObject responseJsonData = response.getJSONObject(0);
                    if (responseJsonData.has("_key")){
                        receivedKey = responseJsonData.getString("_key");
                    }
                    if (responseJsonData.has("version")){
                        version = responseJsonData.getInt("version");
                    }
                } catch (JSONException err){
                    Logger.log(logTag, "cc- error reading update response from JSONArray, tag->" + tag + ", msg->" + err.getMessage());
                }

                int rowsUpdated = -1;

                // Each case builds the key that markRowSent expects for its table. Composite keys
                // join two fields with a colon; for example, element_key E1 and note_pk N7 give
                // E1:N7.
                switch (tag) {
                    case "sendPinUpdateTag":
                        try {
                            JSONObject returnedObject = response.getJSONObject(0);
                            receivedKey = returnedObject.getString("pin_pk");
                            activeUpdatePinPks.put(receivedKey, false);
                            rowsUpdated = SyncDataHelper.markRowSent(appContext,"PIN",receivedKey,version);
                            // this update (or tag) has been completed, so remove it from the active list
                            activeUpdatePinPks.put(receivedKey, false);

                        } catch (JSONException err) {
                            Logger.log(logTag, "cc- error reading update response from JSONArray, tag->" + tag + ", msg->" + err.getMessage());
                            // A parse failure flips a placeholder key "e" instead of the real one,
                            // because the real key could not be read; the row stays pending.
                            activeUpdatePinPks.put("e", false);
                        }
                        break;

                    case "sendEhpUpdateTag":
                        try {
                            JSONObject returnedObject = response.getJSONObject(0);
                            String elementKey = returnedObject.getString("element_key");
                            String entryPinKey = returnedObject.getString("pin_pk");
                            // element_key and pin_pk are read as well, so the response must
                            // contain all three fields. If either is missing, the read throws into
                            // the catch and the placeholder key is flipped.
                            receivedKey = returnedObject.getString("ehp_pk");
                            rowsUpdated = SyncDataHelper.markRowSent(appContext,"ELEMENT_HAS_PIN",receivedKey,version);
                            // this update (or tag) has been completed, so remove it from the active list
                            activeUpdateEhpPks.put(receivedKey, false);

                        } catch (JSONException err) {
                            Logger.log(logTag, "cc- error reading update response from JSONArray, tag->" + tag + ", msg->" + err.getMessage());
                            activeUpdateEhpPks.put("e", false);
                        }
                        break;

                    case "sendCableJointsUpdateTag":

                        // Cable joints and notes use the _key read above. If the response lacked
                        // _key, receivedKey still has its initial value.
                        rowsUpdated = SyncDataHelper.markRowSent(appContext,"CABLE_JOINT",receivedKey,version);
                        // this update (or tag) has been completed, so remove it from the active list
                        activeUpdateCableJointPks.put(receivedKey, false);

                        break;

                    case "sendNotesUpdateTag":

                        rowsUpdated = SyncDataHelper.markRowSent(appContext,"NOTE",receivedKey,version);
                        // this update (or tag) has been completed, so remove it from the active list
                        activeUpdateNotePks.put(receivedKey, false);

                        break;

                    case "sendEhnUpdateTag":
                    // Element-note PUTs are sent with sendEhnTag, so both tags are handled here.
                    case "sendEhnTag":

                        try {

                            JSONObject returnedObject = response.getJSONObject(0);
                            String entryElementKey = returnedObject.getString("element_key");
                            String entryNoteKey = returnedObject.getString("note_pk");

                            receivedKey = entryElementKey + ":" + entryNoteKey;

                            rowsUpdated = SyncDataHelper.markRowSent(appContext,"ELEMENT_HAS_NOTE",receivedKey,version);
                            // this update (or tag) has been completed, so remove it from the active list

                            activeUpdateEhnPks.put(receivedKey, false);
                        } catch (JSONException err) {
                            Logger.log(logTag, "cc- error reading update response from JSONArray, tag->" + tag + ", msg->" + err.getMessage());
                            activeUpdateEhnPks.put("e", false);
                        }
                        break;

                    case "sendNhtUpdateTag":

                        try {
                            JSONObject returnedObject = response.getJSONObject(0);
                            String notePk = returnedObject.getString("note_pk");
                            String noteTagKey = returnedObject.getString("tag_key");
                            receivedKey = notePk + ":" + noteTagKey;

                            rowsUpdated = SyncDataHelper.markRowSent(appContext,"NOTE_HAS_TAG",receivedKey,version);
                            // this update (or tag) has been completed, so remove it from the active list

                            activeUpdateNhtPks.put(receivedKey, false);
                        } catch (JSONException err) {
                            Logger.log(logTag, "cc- error reading update response from JSONArray, tag->" + tag + ", msg->" + err.getMessage());
                            activeUpdateNhtPks.put("e", false);
                        }

                        break;
                    case "sendNhpUpdateTag":

                        try {
                            JSONObject returnedObject = response.getJSONObject(0);
                            String notePk = returnedObject.getString("note_pk");
                            String photoKey = returnedObject.getString("photo_pk");
                            receivedKey = notePk + ":" + photoKey;

                            rowsUpdated = SyncDataHelper.markRowSent(appContext,"NOTEHASPHOTO",receivedKey,version);
                            // this update (or tag) has been completed, so remove it from the active list

                            activeUpdateNhpPks.put(receivedKey, false);
                        } catch (JSONException err) {
                            Logger.log(logTag, "cc- error reading update response from JSONArray, tag->" + tag + ", msg->" + err.getMessage());
                            activeUpdateNhpPks.put("e", false);
                        }
                        break;
                    case "sendPhnUpdateTag":

                        try {
                            JSONObject returnedObject = response.getJSONObject(0);
                            String entryPinKey = returnedObject.getString("pin_pk");
                            String entryNoteKey = returnedObject.getString("note_pk");
                            receivedKey = entryPinKey + ":" + entryNoteKey;
                            rowsUpdated = SyncDataHelper.markRowSent(appContext,"PIN_HAS_NOTE",receivedKey,version);
                            // this update (or tag) has been completed, so remove it from the active list

                            activeUpdatePhnPks.put(receivedKey, false);
                        } catch (JSONException err) {
                            Logger.log(logTag, "cc- error reading update response from JSONArray, tag->" + tag + ", msg->" + err.getMessage());
                             activeUpdatePhnPks.put("e", false);
                        }
                        break;

                    default:
                        break;
                }

                // check that we are not missing any active update
                Logger.log(logTag, "cc- updated as sent " + rowsUpdated + " row(s) for tag->" + tag);
                // Every answer counts once toward the batch, whatever its case did, including an
                // unknown tag or a failed parse.
                onAnswered();
            }

            @Override
            public void onError(VolleyError volleyError, String tag) {
                Logger.log(logTag, "cc- error in update process -> " + tag);
                // The failure is only recorded here; the decision is made when the last answer
                // arrives.
                failed[0] = true;
                onAnswered();
            }

            /**
             * After the last answer of the batch: the creates. A failed PUT leaves its row pending;
             * on the map the round then ends, so that no download overwrites that row before it is
             * sent again, while the login screen still sends the new rows before its full reload.
             */
            private void onAnswered() {
                // Counts down the batch. With 3 PUTs, the first two answers leave 2 and then 1 and
                // return here; the third reaches 0 and goes on.
                if (--unanswered[0] > 0) {
                    return;
                }
                if (failed[0] && activity != null && activity.getClass().equals(MainActivity.class)) {
                    MainActivity.setLoadingVisible(false);
                } else {
                    syncUploads(activity, techDepPicker);
                }
            }
        };

        // Each loop reads a row's key field, marks the key active and stores the row's body under
        // it. A row missing its key field throws and ends the whole method with a log entry:
        // nothing is sent and syncUploads is not reached.
        try {
            for (int i = 0; i < pinUpdatesToSend.length(); i++) {
                JSONObject item = pinUpdatesToSend.getJSONObject(i);
                String pinPk = item.getString("pin_pk");
                Logger.log(logTag, "cc- pin_pk->" + pinPk);
                activeUpdatePinPks.put(pinPk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                pinUpdates.put(pinPk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data (1): "  + e.getMessage());
            return;
        }

        try {
            for (int i = 0; i < ehpUpdatesToSend.length(); i++) {
                JSONObject item = ehpUpdatesToSend.getJSONObject(i);
                String ehpPk = item.getString("ehp_pk");
                activeUpdateEhpPks.put(ehpPk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                ehpUpdates.put(ehpPk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data(2): "  + e.getMessage());
            return;
        }

        try {
            for (int i = 0; i < notesUpdatesToSend.length(); i++) {
                JSONObject item = notesUpdatesToSend.getJSONObject(i);
                String notePk = item.getString("note_pk");
                activeUpdateNotePks.put(notePk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                noteUpdates.put(notePk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data(3): "  + e.getMessage());
            return;
        }

        try {
            for (int i = 0; i < ehnUpdatesToSend.length(); i++) {
                JSONObject item = ehnUpdatesToSend.getJSONObject(i);
                String ehnPk = item.getString("ehn_pk");
                activeUpdateEhnPks.put(ehnPk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                ehnUpdates.put(ehnPk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data(4): "  + e.getMessage());
            return;
        }

        try {
            for (int i = 0; i < nhtUpdatesToSend.length(); i++) {
                JSONObject item = nhtUpdatesToSend.getJSONObject(i);
                // Note-tag and cable-joint rows are keyed by _key; the other types use a named _pk
                // field.
                String nhtPk = item.getString("_key");
                activeUpdateNhtPks.put(nhtPk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                nhtUpdates.put(nhtPk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data(5): "  + e.getMessage());
            return;
        }

        try {
            for (int i = 0; i < nhpUpdatesToSend.length(); i++) {
                JSONObject item = nhpUpdatesToSend.getJSONObject(i);
                String nhpPk = item.getString("nhp_pk");
                activeUpdateNhpPks.put(nhpPk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                nhpUpdates.put(nhpPk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data(6): "  + e.getMessage());
            return;
        }

        try {
            for (int i = 0; i < cableJointUpdatesToSend.length(); i++) {
                JSONObject item = cableJointUpdatesToSend.getJSONObject(i);
                String cableJointPk = item.getString("_key");
                activeUpdateCableJointPks.put(cableJointPk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                cableJointUpdates.put(cableJointPk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data(7): "  + e.getMessage());
            return;
        }

        try {
            for (int i = 0; i < phnUpdatesToSend.length(); i++) {
                JSONObject item = phnUpdatesToSend.getJSONObject(i);
                String phnPk = item.getString("phn_pk");
                activeUpdatePhnPks.put(phnPk, true);
                JSONArray updateData = new JSONArray();
                updateData.put(item);
                phnUpdates.put(phnPk, updateData);
            }
        } catch (JSONException e){
            Logger.log(logTag, "cc- error on reading update data(8): "  + e.getMessage());
            return;
        }

        // Set before the first PUT is queued, so no answer counts down from a partial total. The
        // early return above guarantees at least one row, so the count starts at one or more.
        unanswered[0] = pinUpdates.size() + ehpUpdates.size() + noteUpdates.size() + ehnUpdates.size()
                + nhtUpdates.size() + cableJointUpdates.size() + nhpUpdates.size() + phnUpdates.size();
        for (String recordKey : pinUpdates.keySet()) {

            // The key is put into the path exactly as read from the row, without URL encoding.
            String url = appContext.getString(R.string.server_url) + "pins/" + recordKey;
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, pinUpdates.get(recordKey), "sendPinUpdateTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }

        for (String recordKey : ehpUpdates.keySet()) {

            String url = appContext.getString(R.string.server_url) + "elementhaspins/" + recordKey;
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, ehpUpdates.get(recordKey), "sendEhpUpdateTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }

        for (String recordKey : noteUpdates.keySet()) {

            String url = appContext.getString(R.string.server_url) + "notes/" + recordKey;
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, noteUpdates.get(recordKey), "sendNotesUpdateTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }

        for (String recordKey : ehnUpdates.keySet()) {

            String url = appContext.getString(R.string.server_url) + "elementhasnotes/" + recordKey;
            // Sent with sendEhnTag rather than sendEhnUpdateTag; the update callback accepts both.
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, ehnUpdates.get(recordKey), "sendEhnTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }

        for (String recordKey : nhtUpdates.keySet()) {

            String url = appContext.getString(R.string.server_url) + "notehastags/" + recordKey;
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, nhtUpdates.get(recordKey), "sendNhtUpdateTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }

        for (String recordKey : cableJointUpdates.keySet()) {

            String url = appContext.getString(R.string.server_url) + "cablejoints/" + recordKey;
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, cableJointUpdates.get(recordKey), "sendCableJointsUpdateTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }

        for (String recordKey : nhpUpdates.keySet()) {

            String url = appContext.getString(R.string.server_url) + "notehasphotos/" + recordKey;
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, nhpUpdates.get(recordKey), "sendNhpUpdateTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }

        for (String recordKey : phnUpdates.keySet()) {

            String url = appContext.getString(R.string.server_url) + "pinhasnotes/" + recordKey;
            ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, phnUpdates.get(recordKey), "sendPhnUpdateTag", -1, authToken, null, updateCallback);
            SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
        }
    }

    /**
     * Sends the locally stored terms_accepted value to the user record with a PUT. On success,
     * preferences record that the value reached the server. On error, only a log entry is written,
     * so the preference keeps its previous value.
     */
    public void updateTermsAccepted() {
         ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {
                AppPreferences.setUserTermsStatusSync(appContext, true);
            }
            @Override
            public void onError(VolleyError volleyError, String tag) {
                Logger.log(logTag, "cc- error on user terms acceptance update");
            }
        };

        JSONArray updateData = new JSONArray();
        JSONObject jSonUserData = new JSONObject();

        String terms = AppPreferences.getUserTermsStatus(appContext);
        int userId = AppPreferences.getUserId(appContext);
        try {

            // The body is a one-element array holding an object with only terms_accepted, so the
            // PUT sends no other user field.
            jSonUserData.put("terms_accepted", terms);

            updateData.put(jSonUserData);
        } catch (JSONException e){
            Logger.log(logTag, "cc- fail to update Users remotely..");
            return;
        }

        // The path is user/{id}, built from the user id in preferences.
        String url = appContext.getString(R.string.server_url) + "user/" + userId;
        authToken = AppPreferences.getUserToken(appContext);
        ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.PUT, url, updateData, "sendUserResponse", -1, authToken, null, callback);
        SecureRequestQueue.getInstance(appContext).addToRequestQueue(apiRequest.getRequest(), appContext);
    }
}
