/*
 * Builds a task map item from a row index and a ten-field string array, with coordinates parsed
 * from fields 8 and 9. Its status, stripped of parentheses, drives both the in-progress check and
 * the icon choice. Search matches the title or the status.
 */
package app.field.model;

import com.calveno.apps.myfield_cosmote.R;

@SuppressWarnings("serial")
public class Task extends MapItem {

    private int sequence;
    private String code;
    private String title;
    private String status;
    private String address;
    private String owner;

    /**
     * data must hold at least ten entries, with numeric text in entries 8 and 9, or construction
     * throws. The key joins code and seq, so code A1 with seq 3 gives A1_3.
     */
    public Task(int seq, String[] data) {
        this.sequence = seq;
        // 0 αρ_πακ
        // 1 κωδ_εργ
        // 2 περιεχ
        // 3 τοποθεσία
        // 4 αναθ
        // 5 διεκπεραιωση
        // 6 οδηγιες_γεωτρ
        // 7 status
        // 8 lat
        // 9 lon
        this.owner = data[4];
        this.code = data[1];
        this.status = data[7];
        this.title = data[2];
        this.address = data[3];
        this.latitude = Double.parseDouble(data[8]);
        this.longitude = Double.parseDouble(data[9]);
        // Parentheses are removed so that a status such as (ΕΝΑΡΞΗ) compares equal to the
        // constants used by isInProgress and getIconResId.
        this.status = this.status.replace("(","").replace(")","");
        key = code + "_" + sequence;
        this.type = MapItem.TS;
    }

    public  boolean matchesQuery(String query) {
        if (!isEnabled()) return false;

        String[] chunks = query.toUpperCase().split(" ");
        if (chunks.length == 0) return false;

        int missCount = 0;
        for (int i = 0; i < chunks.length; i++) {
            // Title and status are compared as stored against the uppercased chunks, and any chunk
            // found in neither rejects the task.
            if (!title.contains(chunks[i])
                    && !status.contains(chunks[i])) {
                missCount++;
            }
        }

        return missCount == 0;
    }

    /**
     * Drops everything up to and including the first space, so "12 Main" gives "Main". An address
     * without a space is returned whole because indexOf gives -1.
     */
    public String getDetailName() {
        return address.substring(address.indexOf(" ") + 1);
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    public String getStatus() {
        return this.status;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public boolean isInProgress() {
        return status.equals("ΕΝΑΡΞΗ") || status.equals("ΑΠΟΣΤΟΛΗ");
    }

    public int getIconResource() {
        return getIconResId();
    }

    public int getIconResId() {
        // Any status other than the four listed leaves -1, which is not a drawable id.
        int result = -1;
        switch (status) {
            case "ΑΠΟΣΤΟΛΗ":
                result = R.drawable.task_pending_256;
                break;
            case "ΟΛΟΚΛΗΡΩΣΗ":
                result = R.drawable.task_complete_256;
                break;
            case "ΜΗ ΟΛΟΚΛΗΡΩΣΗ":
                result = R.drawable.task_failed_256;
                break;
            case "ΕΝΑΡΞΗ":
                result = R.drawable.task_ongoing_256;
                break;
        }
        return result;
    }

    public int getLevel() {
        return 0;
    }

    public String getDescription() {
        return "";
    }

    @Override
    public int getTypeCode() {
        return MapItem.TS;
    }

    @Override
    public String getRecordKey() {
        return key;
    }

    public String getLabel() {
        return title;
    }

    public String getParentLabel () {
        return "";
    }

    public String getLookupKey(){
        return "";
    }

}
