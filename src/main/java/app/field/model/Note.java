/*
 * Represents a note that is either typed in by the user and stamped with the user, unit and name
 * from AppPreferences, or read back from one row of a database cursor. getDate formats the time
 * for display, and getPhotoCount counts the photos the cache holds under the note key. saveToDb
 * writes the note into the NOTE table as a pending create, using the same column names that the
 * cursor constructor reads.
 */
package app.field.model;

import android.content.Context;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;

public class Note{
    private static final String TAG="o";
    String noteKey;//primary key for this note instance in local db
    String text;
    int unitId;
    int userId;
    Date time;
    /**
     * Set only by the cursor constructor; getTimeMillis reads time instead.
     */
    long timeMillis;
    String userName;
    /**
     * Kept in memory only; saveToDb does not write it.
     */
    boolean pending=false;

    //instantiated when user enters a note
    public Note(Context context, String text){
        noteKey=Logger.generateKey(MapItem.NT,context);
        this.text=(text!=null)?text:"";
        time=Logger.loadDate("h", 0);
        userId=AppPreferences.getUserId(context);
        unitId=AppPreferences.getOpUnitId(context);
        userName= AppPreferences.getUserFullName(context);
    }

    public Note(Context context, String text, Date date){
        noteKey=Logger.generateKey(MapItem.NT,context);
        this.text=(text!=null)?text:"";
        this.time=date;
        userId=AppPreferences.getUserId(context);
        unitId=AppPreferences.getOpUnitId(context);
        userName=AppPreferences.getUserFullName(context);
    }

    /*used to create note instance from cursor*/
    public Note(Cursor cursor,int index){
        // Moves the cursor to the requested row first. Each named column must be in the cursor's
        // projection, since getColumnIndex gives -1 for a missing one.
        cursor.moveToPosition(index);
        noteKey=cursor.getString(cursor.getColumnIndex("note_pk"));
        text=cursor.getString(cursor.getColumnIndex("note_text"));
        timeMillis=cursor.getLong(cursor.getColumnIndex("note_time"));
        time=new Date(timeMillis);
        userId=cursor.getInt(cursor.getColumnIndex("created_user_id"));
        userName=cursor.getString(cursor.getColumnIndex("created_user_fullname"));
        unitId=cursor.getInt(cursor.getColumnIndex("op_unit_id"));
    }

    /**
     * Throws if time is null, even though getDate allows for a null time.
     */
    public Long getTimeMillis(){return time.getTime();}

    public String getDate(){
        // A new formatter is made per call, because SimpleDateFormat is not thread-safe.
        DateFormat formatter=new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("el_GR"));
        if(time==null){Logger.log(TAG,"cc- null notetime for noteKey->"+noteKey);return noteKey+" ?";}
        String result=formatter.format(time);
        return result;
    }

    public int getUserId(){return userId;}

    public String getNoteKey() {return noteKey;}

    public boolean isPending(){return pending;}

    public String getText(){return text;}

    public int getPhotoCount(){
        List<Photo> photos=NetworkDataCache.getPhotos(this.getNoteKey());
        return photos.size();
    }

    public String getUserName() {
        return userName;
    }

    public void setPending(boolean status){this.pending=status;}

    public void setText(String text){this.text=text;}

    /* saves this note as a pending record in the local db */
    public int saveToDb(Context context){
        JSONArray array=new JSONArray();
        Map<String,Object> map=new HashMap<>();
        map.put("note_pk",noteKey);
        map.put("op_unit_id", unitId);

        map.put("note_text", text);
        // Time is stored as epoch milliseconds, matching the long that the cursor constructor
        // turns back into a Date.
        map.put("note_time", this.time.getTime());
        map.put("created_user_id", userId);
        map.put("created_user_fullname", userName);

        // Marks the row as active and pending a remote create.
        map.put("sync_status","PE");
        map.put("pending_remote_operation", "C");
        map.put("record_status", "A");
        JSONObject jso=new JSONObject(map);
        array.put(jso);
        // Returns what bulkInsertJson reports; Photo treats 0 from the same call as a failed
        // write.
        int result=SyncDataHelper.bulkInsertJson(context, array, "NOTE");
        return result;
    }
}
