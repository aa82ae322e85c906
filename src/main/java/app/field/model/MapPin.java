/*
 * Wraps a network element, a pin or a cable joint as a map cluster item, and answers display
 * questions about it by looking data up in NetworkDataCache on each call. One of three
 * constructors fills the keys, category, kind and positions once. After that, most methods go
 * through getElements, which turns pinKey or elementKey into the current list of elements, and
 * then read the first element or all of them. Nothing is cached in the object, so results follow
 * whatever the cache holds at call time. Category (getType) and kind (getElementType) are separate
 * values, and different methods branch on each.
 */
package app.field.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.map.marker.Logger;
import app.map.marker.MarkerManager;

import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

/***
 * The MapPin class is used as a marker that constitutes a specific element with specific position in the map.
 * Can be instantiated by MapPin2, CableJoint or MapItem objects
 * (along with a latlng object, depending on the case)
 *
 */

public class MapPin implements Serializable, ClusterItem {
    public static final String TAG = MapPin.class.getSimpleName();

    /**
     * An empty pin key means the marker stands for a single element, so getElements and
     * resolveName look up elementKey instead of a pin.
     */
    private String pinKey = "";
    //a reference to the element from which the marker will be constituted
    private String elementKey = "";
    /**
     * Category returned by getType; the badge, detail and label methods return empty text for the
     * note, CT, CL and CJ categories.
     */
    private int category;
    /**
     * Kind returned by getElementType; it stays -1 until a constructor sets it, and it selects the
     * cast in getExtra and the check in getCableJoint.
     */
    private int kind = -1;
    /**
     * When set, getBadge returns ? for categories 701 and 702.
     */
    private boolean flagged = false;
    /**
     * Defaults to - and is replaced only by the cable joint constructor.
     */
    private String code = "-"; //depth text
    private String ownKey; //record key of the source object

    /**
     * Transient like location, so Java serialization leaves both null in a deserialized copy; this
     * is the value the clustering library reads through getPosition.
     */
    private transient LatLng position;
    //position taken on construction (from the linked pin where there is one)
    private transient LatLng location;

    /**
     * Location equals position here, and pinKey stays empty, so getElements resolves the joint by
     * its element key alone.
     */
    public MapPin(CableJoint src) {
        this.ownKey = src.getRecordKey();
        this.elementKey = src.getKey();
        this.category = src.getTypeCode();
        this.kind = src.getType();
        this.position = src.getPosition();
        this.location = position;
        this.code = src.getDepth();
    }

    /**
     * Built from a pin: the element key is the key of the pin's first element, and the kind stays
     * -1 when the pin has no items.
     */
    public MapPin(MapPin2 src) {
        //derives type from parent_level, or marks as problematic if the relevant flag is active
        this.ownKey = src.getRecordKey();
        this.pinKey = src.getKey();
        this.category = src.getParentTypeCode();
        this.position = src.getPosition();
        this.location = src.getInitLatLng();
        this.elementKey = src.getFirstElementKey();

        // Unknown pins return here with kind BX, so the first child's type is never read for them.
        if (src.isUnknown()) { //handled as problematic
            flagged = true;
            kind = MapItem.BX;
            return;
        }

        //kind is taken from the first element of the pin
        List<MapItem> children = src.getParentItems();
        // With no items, kind stays at -1, which matches none of the is... checks on kind.
        if (children != null&&children.size()>0) {
            this.kind = children.get(0).getType();
        }
    }

    //Constructor for an element with a given position; the pin key and location come from the element's pin if it has one
    public MapPin(LatLng pos,MapItem item) {
        this.ownKey=item.getRecordKey();
        this.elementKey = item.getKey();
        this.category = item.getTypeCode();
        this.kind = item.getType();
        this.position = pos;

        // An empty box is flagged so that it can later receive a box number.
        if(item.isEmptyBx()){
            flagged=true;
        }

        // If the element sits on a pin, the marker takes that pin's key and initial location, so
        // getElements then returns every element of the pin rather than this one alone; otherwise
        // location falls back to the given position.
        MapPin2 pushedPin = NetworkDataCache.findPinForElement(item.getKey());
        if (pushedPin != null) {
            this.pinKey = pushedPin.getKey();
            this.location = pushedPin.getInitLatLng();
        } else {
            this.location = this.position;
        }
    }

    public boolean isLocalExchange(){
        return kind==MapItem.LE;
    }

    /**
     * False when there are no elements or the first is null; otherwise the first element's task
     * flag decides.
     */
    public boolean hasFirstMarked(){
        List<MapItem> children=this.getElements();
        if(children.size()==0) return false;
        MapItem elem=children.get(0);
        if(elem==null) return false;
        return elem.isTask();
    }

    /**
     * Set for unknown pins and empty boxes, which can still be given a box number.
     */
    public boolean canAddBoxNumber(){
        return flagged;
    }

    //true only if every element that has a pin has it created by the current user
    public boolean isCreatedByCurrentUser(Context context) {
        // Starts false, so a marker whose elements have no pins, or that has no elements at all,
        // returns false; the first pin whose level differs from the user id ends the loop with
        // false.
        int userId = AppPreferences.getUserId(context);
        boolean result = false;
        List<MapItem> children = getElements();
        for (MapItem item : children) {
            MapPin2 pin = NetworkDataCache.findPinForElement(item.getKey());
            if (pin != null) {
                int creatorId = pin.getLevel();
                if (creatorId != userId) {
                    result = false;
                    break;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String getSnippet() {
        return "snippet";
    }

    public String resolveName(){
        String name="";
        // With no element key, or with more than one element, the pin's detail is used; a single
        // element uses its own detail. If that gives empty text and there is an element key, the
        // detail of the pin holding that element is tried last.
        if(elementKey.equals("") ||getElements().size()>1){
            MapPin2 pin=NetworkDataCache.getPin(pinKey);
            if(pin!=null) name=pin.getDetail();
        }else{
            MapItem item=NetworkDataCache.getElement(elementKey);
            if(item!=null) name=item.getDetail();
        }
        if(name.equals(""))
            if(!elementKey.equals("")){
                MapPin2 pin=NetworkDataCache.findPinForElement(elementKey);
                if(pin!=null) name=pin.getDetail();
            }
        return name;
    }

    /**
     * Keys come out in the order getElements returns them, so for pin-based markers repeats are
     * already removed.
     */
    public List<String> getKeys(){
        List<MapItem> elements=getElements();
        List<String> result=new ArrayList<String>();
        if(elements!=null){
            for(MapItem element:elements){result.add(element.getKey());}
        }
        return result;
    }

    public List<MapItem> getNetElements(){
        return getElements();
    }

    /*returns the elements of the pin, or the single linked element if there is no pin key*/
    public List<MapItem> getElements(){
        // Pin-based markers normally return each element of the pin once, skipping repeats by
        // equals. A note-category pin returns only its own element when that element is found, and
        // falls through to the pin's elements if not. Without any key the list is empty, never
        // null.
        List<MapItem> elements=new ArrayList<MapItem>();
        if((pinKey==null)||(pinKey.equals(""))){
            if((elementKey!=null)&&(!elementKey.equals(""))){
                MapItem item=NetworkDataCache.getElement(elementKey);
                if(item!=null){elements.add(item);}
            }
        }else{
            if(category==MapItem.NT){//is map note
                Logger.log(TAG, "cc- is map note.." + elementKey + ", " + pinKey);
                MapItem element=NetworkDataCache.getElement(this.elementKey);
                if(element!=null){
                    List<MapItem> interimList=new ArrayList<MapItem>();
                    interimList.add(element);
                    return interimList;
                }//else, continue as normal.
            }
            List<MapItem> pinItems=NetworkDataCache.getElementsForPin(pinKey);
            for(MapItem item:pinItems){
                if(!elements.contains(item)){
                    elements.add(item);
                }
            }
        }
        return elements;
    }

    /*shows notes for all linked elements*/
    public List<Note> getNotes(){
        List<Note> result=new ArrayList<Note>();
        // Branches on category: a note marker gets the notes stored against its pin, and any other
        // marker merges the notes of each of its elements, keeping only the first copy of a note
        // seen on more than one element.
        if(getType()==MapItem.NT){
            result=NetworkDataCache.getNotesForPin(pinKey);
            Logger.log(TAG, "cc- found " + result.size() + " notes for pin->" + pinKey);
        }else{
            List<MapItem> elements=getElements();
            Logger.log(TAG, "cc- found "+elements.size()+" associated elements");//debug
            for(MapItem e:elements){
                if(e!=null){
                    String elementKey=e.getKey();
                    List<Note> notes=NetworkDataCache.getNotesForElement(elementKey);
                    Logger.log(TAG, "cc- found " + notes.size() + " notes for element->" + elementKey);//debug
                    for(Note note:notes){if(!result.contains(note)){result.add(note);}}
                }
            }
        }
        return result;
    }

    public MapPin2 getRecord(){
        // Looks the pin up afresh by pinKey on each call.
        return NetworkDataCache.getPin(pinKey);
    }

    public MapPin2 getPin(){
        return getRecord();
    }

    public String getBadge(){
        String result="";
        if((category==MapItem.NT) || category==MapItem.CT || category==MapItem.CL || category==MapItem.CJ){
            return "";
        }
        // Only categories 701 and 702 get a badge; any other category that reaches here yields
        // empty text.
        if((category==701)||(category==702)){
            if(flagged==true){
                Logger.log(TAG, "cc- ALERT1!");
                return "?";
            }
            List<MapItem> elements=getElements();
            if(elements==null||elements.size()==0){
                return "";
            }
            MapItem element=elements.get(0);
            // One element gives its name, and several give the first name with a plus; for
            // example, elements A1 and A2 give A1+.
            result=(elements.size()==1) ? element.getName() : element.getName()+"+";
            if(result.equals("?")){Logger.log(TAG, "cc- ALERT2!");}
        }
        return result;
    }

    @Override
    public String getTitle() {return "title";}

    //for displaying in info window
    public String getFirstDetail(){
        String result="";
        // Same category exclusion as getBadge; otherwise it gives the first element's parent name,
        // or empty text when there are no elements.
        if(category==MapItem.NT || category==MapItem.CT || category==MapItem.CL || category==MapItem.CJ){return "";}
        List<MapItem> elements=getElements();
        if(elements==null||elements.size()==0){return result;}
        MapItem element=elements.get(0);
        if(element==null){return result;}
        result=element.getParentName();
        return result;
    }

    public String getFirstSubtitle(){
        String result="";
        // Same exclusion and empty cases as getFirstDetail, but it reads the first element's
        // parent type.
        if(category==MapItem.NT || category==MapItem.CT || category==MapItem.CL || category==MapItem.CJ){return "";}
        List<MapItem> elements=getElements();
        if(elements==null||elements.size()==0) return result;
        MapItem element=elements.get(0);
        if(element==null){return result;}
        result=element.getParentType();
        return result;
    }

    public CableJoint getCableJoint() {
        CableJoint entry = null;
        // Only a cable joint kind reads the cache, and the cached element for the key is cast to
        // CableJoint.
        if (kind != MapItem.CJ) {
            return entry;
        }
        entry = (CableJoint) NetworkDataCache.getElement(elementKey);
        return entry;
    }

    /**
     * The type of the first element (1 cabinet, 7 box, ...), unlike getType, which is the category.
     */
    public int getElementType(){return kind;}

    @Override
    public LatLng getPosition(){return position;}

    public LatLng getLatLng(){return getPosition();}

    public int getType(){return category;}

    public LatLng getLocation(){return location;}

    public String getCode(){return code;}

    public String getDepth(){return getCode();}

    public String getOwnKey(){return ownKey;}

    public String getSummary(){
        String result="";
        List<MapItem> elements=getElements();
        if(elements==null) return result;
        // One element gives its label, prefixed for a local exchange. Several elements are listed
        // only if all are boxes; any other element makes the whole summary ?. Box names are sorted
        // and joined, so boxes B2 and A1 give BOX: A1, B2. An empty list takes the else branch and
        // returns empty text.
        if(elements.size()==1){
            MapItem element=elements.get(0);
            result=element.getLabel();
            if(element.isLocalExchange()){
                result="Α/Κ: "+result;
            }
        }else{
            String text;
            List<String> names=new ArrayList<String>();
            for(int k=0;k<elements.size();k++){
                MapItem item=elements.get(k);
                boolean isBox=item.isBx();
                if(!isBox){//only boxes can be listed together
                    return "?";
                }
                names.add(item.getName());
            }
            if(names.size()>0){
                Collections.sort(names);
                for(int i=0;i<names.size();i++){
                    text=names.get(i);
                    result=result+text;
                    if(i<names.size()-1)result=result+", ";
                }
                result="BOX: "+result;
            }
        }
        return result;
    }

    public String getDetailLine(){
        String result="";
        // Same category exclusion; the line is the first element's local exchange label followed
        // by its name in brackets.
        if((category==MapItem.NT) || category==MapItem.CT || category==MapItem.CL || category==MapItem.CJ){return "";}
        List<MapItem> elements=getElements();
        MapItem firstElement=elements.get(0);
        result=firstElement.getLocalExchangeLabel()+" ("+firstElement.getLocalExchangeName()+")";
        return result;
    }

    public String getLabel(){
        String result="";
        if((category==MapItem.NT) || category==MapItem.CT || category==MapItem.CL || category==MapItem.CJ){return "";}
        // A local exchange category shows its own element's name, or - if it is missing; other
        // categories show the first element's local exchange name.
        if(category==MapItem.LE){
            MapItem element=NetworkDataCache.getElement(elementKey);
            result=(element!=null) ? element.getName() : "-";
            return result;
        }
        List<MapItem> elements=getElements();
        result=elements.get(0).getLocalExchangeName();
        return result;
    }

    public String getDescription(){
        String result="";
        // With no element key the pin's parent label is used, otherwise the element's.
        if(elementKey.equals("")){
            MapPin2 pin=NetworkDataCache.getPin(pinKey);
            if(pin!=null){result=pin.getParentLabel();}
        }else{
            MapItem element=NetworkDataCache.getElement(elementKey);
            if(element!=null){result=element.getParentLabel();}
        }
        return result;
    }

    //marker of the resolved linked element, if any
    public MapPin resolvePin(){
        MapPin pin;
        // Returns the marker registered under the resolved element's record key, or null when
        // there is no element key or the cache cannot resolve it.
        if(elementKey.equals("")){
            Logger.log(TAG, "cc- gp 1");
            pin=null;
        }else{
            MapItem element=NetworkDataCache.getResolvedElement(elementKey);
            if(element==null){
                Logger.log(TAG, "cc- gp 2, element_key->" + elementKey);
                pin=null;
            }else{
                Logger.log(TAG, "cc- gp 3");
                pin=MarkerManager.getMarker(element.getRecordKey());
            }
        }
        return pin;
    }

    public String getExtra(){
        String result="";
        MapItem element=NetworkDataCache.getElement(elementKey);
        if(element==null){
            return "";
        }else{
            // The element is cast according to kind: coded name for a local exchange, code for a
            // cabinet, parent cabinet name for a DSLAM; any other kind returns empty text.
            switch (kind) {
                case MapItem.LE:
                    result = ((LocalExchange) element).getCodedName();
                    break;
                case MapItem.CB:
                    result = ((Cabinet) element).getCode();
                    break;
                case MapItem.DSLAM:
                    result = ((Dslam) element).getParentCabinetName();
                    break;
            }
            return result;
        }
    }

    public String getAddress(){
        // Empty text when the element key is not in the cache.
        MapItem element=NetworkDataCache.getElement(elementKey);
        if(element==null){return "";}
        else{return element.getDetail();}
    }

    public boolean isLinked(){
        // Delegates to the cache's active check for the element key only; the pin key is not
        // consulted.
        return NetworkDataCache.isActive(elementKey);
    }

    public boolean isCabinet(){return kind==MapItem.CB;}

    public boolean isDslam(){return kind==MapItem.DSLAM;}
}
