/*
 * Represents a photo file in the app's storage directory, either read from a database cursor row
 * or created from a file name with the current user and unit. saveToDb inserts it into the PHOTO
 * table with both upload and sync status pending. markUploaded later moves only that still-pending
 * row to OK.
 */
package app.field.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;

public class Photo{
    private static final String TAG="q";
    private String photoKey;//primary key for this photo instance in local db
    private String fileName;
    private int unitId;
    private int userId;

    public Photo(Cursor cursor, int index){
        // Moves the cursor to the requested row first, and each named column must be in the
        // cursor's projection.
        cursor.moveToPosition(index);
        photoKey=cursor.getString(cursor.getColumnIndex("photo_pk"));
        fileName=cursor.getString(cursor.getColumnIndex("file_name"));
        unitId=cursor.getInt(cursor.getColumnIndex("op_unit_id"));
        userId=cursor.getInt(cursor.getColumnIndex("created_user_id"));
    }

    public Photo(String fileName, Context context){
        this.fileName=fileName;
        this.unitId=AppPreferences.getOpUnitId(context);
        this.userId=AppPreferences.getUserId(context);
        // "MF_userId_fileName(w/o ext)" <- the photoKey value, unless the file name already has the prefix
        this.photoKey=(this.fileName.contains("MF_"))? fileName.replace(".jpg",""):"MF_"+userId+"_"+fileName.replace(".jpg","");
    }

    public String getFileName(){return fileName;}
    public String getKey(){return photoKey;}
    public String getImageUrl(){
        // Builds a file URI from the storage directory path and the file name.
        return "file://"+Logger.getStorageDir().toString()+"/"+fileName;
    }

    public int markUploaded(Context context){
        Uri uri=ElementContract.PhotoColumns.contentUri;
        ContentValues cv=new ContentValues();
        // Because the match also requires the pending status, a second call finds no row and
        // returns 0.
        String selector="photo_pk=? AND file_upload_status=?";
        String[] selectionArgs={photoKey,"PE"};
        cv.put("file_upload_status","OK");
        int rowsUpdated=context.getContentResolver().update(uri,cv,selector,selectionArgs);
        if(rowsUpdated==0)Logger.log(TAG,"cc- photo with key "+this.photoKey+" was not found with pending upload status..");
        else Logger.log(TAG,"cc- photo with key->"+this.photoKey+" as uploaded. rows_updated->"+rowsUpdated);
        return rowsUpdated;
    }

    /*saves this photo as a pending record in the local db*/
    public int saveToDb(Context context){
        JSONArray array=new JSONArray();
        Map<String,Object> map=new HashMap<>();
        map.put("photo_pk",photoKey);
        map.put("file_name",fileName);
        map.put("op_unit_id",unitId);
        map.put("created_user_id",this.userId);
        map.put("file_upload_status","PE");

        map.put("sync_status","PE");//db-related fields
        map.put("pending_remote_operation","C");
        map.put("record_status","A");
        JSONObject jso=new JSONObject(map);
        array.put(jso);
        int result=SyncDataHelper.bulkInsertJson(context, array, "PHOTO");
        // A result of 0 is logged as a failed write, and the count is returned unchanged.
        Logger.log(TAG,(result==0)?("cc- photo with key "+photoKey+" failed to be written to db.")
                :"cc- photo with key "+photoKey+" was inserted into db.");
        return result;
    }
}
