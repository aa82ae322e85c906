/*
 * Holds one operator account parsed from a server JSON object and turns its coded fields into
 * display text or flags for the UI. The constructor reads its keys in a fixed order and keeps only
 * some of them. The getters map single-letter codes (status "A", read-only "Y", terms "A", "D" or
 * "P") to Greek labels or booleans. The count setters accept only positive values, so counts never
 * set show "-".
 */
package app.field.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.marker.Logger;

public class AppUser {

    private static final String TAG = "s";
    private int userId; // tablet userid
    private String userName; // tablet username
    private String password; // tablet password
    private String firstName; // operator name
    private String lastName; // operator last name
    private String email; // operator email
    private String status; // user status
    private String opUnitName; // operating unit name
    private String baseOpUnitName; // base operating unit name
    private String readOnly; // Y or N
    private String termsAccepted; // A, D or P (accepted, declined, pending)
    private String vpn; // operator vpn #
    /**
     * Pin and note counts; 0 means unknown. The setters ignore values of 0 or less, so the text
     * getters show "-".
     */
    private int pinCount = 0;
    private int noteCount = 0;

    /**
     * getInt and getString throw on a missing or mistyped key, so parsing stops at the first bad
     * key. Fields assigned before it keep their values and the rest stay null or 0; the error and
     * the object's key names are logged instead of rethrown.
     */
    public AppUser(JSONObject json) {
        super();
        try {
            this.userId = json.getInt("id");
            this.userName = json.getString("user_name");
            // These values are held only in locals, but each key must still be present for parsing
            // to reach the fields after it.
            int opUnitId = json.getInt("op_unit_id");
            this.opUnitName = json.getString("op_unit_name");
            int opUnitLevel = json.getInt("op_unit_level");
            int baseOpUnitId = json.getInt("base_op_unit_id");
            this.baseOpUnitName = json.getString("base_op_unit_name");
            int baseOpUnitLevel = json.getInt("base_op_unit_level");
            this.firstName = json.getString("first_name");
            this.lastName = json.getString("last_name");
            this.email = json.getString("e_mail");
            this.vpn = json.getString("vpn");
            this.password = json.getString("password");
            this.status = json.getString("status");
            String adminPrivlilege = json.getString("admin_privilege");
            String adminPass = json.getString("admin_pass");
            this.readOnly = json.getString("read_only");
            // Read but not kept.
            int locationRecordLevel = json.getInt("location_record_level");
            this.termsAccepted = json.getString("terms_accepted");
            int maxActiveDevices = json.getInt("max_active_devices");
        } catch (JSONException e) {
            Logger.log(TAG, "cc- error creating user. could not read JSONObject->" + e.getMessage());
            // only the keys are logged, the object holds passwords
            Logger.log(TAG, "cc- json->" + json.names());
        }
    }

    public String getBaseOpUnit() {
        return baseOpUnitName;
    }

    public String getFullName() {
        // A null name part appears as the text "null", e.g. a missing last name gives "<first>
        // null".
        return firstName + " " + lastName;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getElementCount() {
        return pinCount > 0 ? (String.valueOf(pinCount)) : "-";
    }

    public String getNoteCount() {
        return noteCount > 0 ? String.valueOf(noteCount) : "-";
    }

    public String getTechDept() {
        return opUnitName;
    }

    public String getPassword() {
        return password;
    }

    public String getStatus() {
        // Only the exact code "A" counts as active; any other code gets the inactive label.
        return this.status.equals("A") ? "ΕΝΕΡΓΟΣ" : "ΑΝΕΝΕΡΓΟΣ";
    }

    public String getTermsStatus() {
        // Any code other than the three handled here yields an empty string instead of a label.
        switch (termsAccepted) {
            case "A":
                return "ΝΑΙ";
            case "D":
                return "ΟΧΙ";
            case "P":
                return "ΣΕ ΕΚΚΡΕΜΟΤΗΤΑ";
            default:
                return "";
        }
    }

    public String getTermsAccepted() {
        return termsAccepted;
    }

    public String getUsername() {
        return userName;
    }

    public String getVpn() {
        // Null, empty and the literal text "null" all display as "-".
        return this.vpn == null ? "-" : vpn.equals("") || vpn.equals("null") ? "-" : this.vpn;
    }

    public String getEmail() {
        return email;
    }

    public void setPinCount(int count) {
        // Zero or negative values are ignored, so once a count is set this setter cannot return it
        // to unknown.
        if (count > 0)
            this.pinCount = count;
    }

    public void setNoteCount(int count) {
        if (count > 0)
            this.noteCount = count;
    }

    public boolean isWriteEnabled() {
        // Only "Y" disables writing; "N" or any other code counts as write-enabled, and
        // getWriteStatus applies the same test.
        return !(readOnly.equals("Y"));
    }

    public String getWriteStatus() {
        return this.readOnly.equals("Y") ? "ΟΧΙ" : "ΝΑΙ";
    }

    public boolean isStatusEnabled() {
        return status.equals("A");
    }
}
