/*
 * Groups JSON line-measurement records first by a speed in Mbps, looked up from each record's
 * "sproto" plan name, and then by date. Callers can then ask for per-date averages and coverage
 * for one speed. The constructor fills the plan-name table and the product names. loadFromJson
 * must run before any query; until then every group lookup misses and getElementKeys, getAverage,
 * getDailyValues and hasData return empty, 0 or false. Each record's code for matching comes from
 * its kv, kv2 and kv3 fields, and speeds with a record matching a product name are listed in
 * matchedSprotoIds.
 */
package com.calveno.apps.myfield_cosmote.data;

import app.field.model.MapItem;

import app.map.marker.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineDataStore {

    //sproto speed key, date, records
    private HashMap<Integer, SprotoGroup> groupsBySproto;
    //plan name, speed in Mbps
    private HashMap<String, Integer> speedByPlanName;
    /**
     * Read only by loadFromJson.
     */
    private JSONArray jsonRecords;
    private List<MapItem> products;
    /**
     * Product names, compared with each record's planSpeed in loadFromJson.
     */
    private List<String> productNames;
    /**
     * Speed keys, possibly including null for unknown plans, that had at least one record whose
     * planSpeed is a product name; hasData checks it for filterType 7.
     */
    private List<Integer> matchedSprotoIds;

    private static final String TAG = "g";


    private String extractSpeedLabel(String speed)
    {
        // Returns the only word of a one-word string or the second word of a two-word string. Any
        // other word count, such as "a b c", gives "". An empty input splits into one empty word
        // and so returns "".
        String speedLabel = "";
        String[] speedContent = speed.split(" ");
        if (speedContent.length == 1)
            speedLabel = speedContent[0];

        else if (speedContent.length == 2)
            speedLabel = speedContent[1];

        return speedLabel;
    }

    public LineDataStore(JSONArray jsonRecords, List<MapItem> products)
    {
        this.jsonRecords = jsonRecords;
        speedByPlanName = new HashMap<>();
        // Copied so that later changes to the caller's list do not affect this store.
        this.products = new ArrayList<>(products);
        productNames = new ArrayList<>();
        groupsBySproto = new HashMap<>();
        matchedSprotoIds = new ArrayList<>();

        for (MapItem m : this.products)
        {
            productNames.add(m.getName());
            Logger.log(TAG, "cc- m. el->"+m.getName());
        }

        // Keys must match a record's "sproto" text exactly; a plan not listed here maps to null,
        // and its record is left out of the groups.
        speedByPlanName.put("1 Play (ADSL=2M)", 2);
        speedByPlanName.put("2 Play (ADSL=2M+IPTv)", 2);
        speedByPlanName.put("Guaranteed 2Mbps for special OTE Customers", 2);

        speedByPlanName.put("1 Play (ADSL=4M)", 4);
        speedByPlanName.put("2 Play (ADSL=4M+IPTv)", 4);

        speedByPlanName.put("1 Play (ADSL=24M)", 24);
        speedByPlanName.put("2 Play (ADSL=24M+IPTv)", 24);

        speedByPlanName.put("1 Play (VDSL=30M)", 30);
        speedByPlanName.put("2 Play (VDSL=30M+IPTv)", 30);

        speedByPlanName.put("1 Play (VDSL=50M)", 50);
        speedByPlanName.put("2 Play (VDSL=50M+IPTv)", 50);

        speedByPlanName.put("Internet up to 100Mbps", 100);
        speedByPlanName.put("Internet up to 100Mbps+IPTv", 100);

        speedByPlanName.put("Internet up to 200Mbps", 200);
        speedByPlanName.put("Internet up to 200Mbps+IPTv", 200);
    }

    public List<String> getElementKeys(int key)
    {
        List<String> result = new ArrayList<>();
        Logger.log(TAG, "cc- m.sp_key->"+key);
        SprotoGroup group = groupsBySproto.get(key);
        if (group != null)
            result = group.getLineNames();

        return result;
    }

    public double getAverage(int key, String dataType, List<String> productLines, List<String> marketLines)
    {
        SprotoGroup group = groupsBySproto.get(key);
        if (group == null)
            return 0;

        // Returns the floored average of connections per date for records whose lineCode is in
        // productLines, or for all records when productLines is null.
        return group.getCoverageScore(dataType, productLines, marketLines);
    }

    public TreeMap<String, Double> getDailyValues(int key, String dataType, List<String> productLines, List<String> marketLines)
    {
        TreeMap<String, Double> result = new TreeMap<>();
        SprotoGroup group = groupsBySproto.get(key);
        if (group == null)
            return result;

        // Only productLines filters the records; each date maps to its connection-weighted average
        // of dataType divided by 1000.
        result = group.getAverageRates(dataType, productLines, null);

        return result;
    }

    // filterType 1 checks all sproto groups, 7 only the groups matching product lines
    public boolean hasData(int key, int filterType)
    {
        if (filterType == 1)
            return groupsBySproto.containsKey(key);

        if (filterType == 7)
            return matchedSprotoIds.contains(key);

        // Any filterType other than 1 or 7 gives false.
        return false;
    }


    public void loadFromJson()
    {

        try{
            // A JSONException on any record ends the whole loop; records read before it stay
            // loaded and the rest are skipped.
            for (int i=0; i<jsonRecords.length(); i++)
            {
                JSONObject record = jsonRecords.getJSONObject(i);
                String par_date = record.getString("par_date");
                String tek = record.getString("tek");
                String center = record.getString("kentro");
                String kv1 = record.getString("kv");
                // A JSON null read with getString comes back as the text "null", which the kv
                // checks below compare against; a missing key throws JSONException.
                String kv2 = record.getString("kv2");
                String kv3 = record.getString("kv3");
                String technology = record.getString("technology");
                String speed = record.getString("speed");
                String profileName = record.getString("prf_name");
                String opmodAnnex = record.getString("opmod_annex");
                String sproto = record.getString("sproto");
                double disconnections = record.getDouble("avg_disconnections");
                double upload = record.getDouble("up_avg_rate");
                double download = record.getDouble("dn_avg_rate");
                int con = record.getInt("connections");

                String line_code = "";
                // When kv3 is set, only the speed comes from it and line_code stays empty;
                // otherwise kv2 and kv1 decide both values.
                String planSpeed = "";

                //get speed and line_code
                if (kv3.equals("null"))
                {
                    if (kv2.equals("null"))
                    {
                        //use kv1
                        String[] kv1Fields = kv1.split(" ");
                        // With kv1 "A B" the code is "A" and the speed "B"; with one word only the
                        // code is set; three or more words leave both empty.
                        if (kv1Fields.length == 1)
                            line_code = kv1Fields[0];
                        else if (kv1Fields.length == 2)
                        {
                            planSpeed = kv1Fields[1];
                            line_code = kv1Fields[0];
                        }
                    }
                    else
                    {
                        //use kv2
                        String[] kv2Fields = kv2.split(" ");
                        // Here the code is the whole kv1, and the speed is the second word of a
                        // two-word kv2.
                        if (kv2Fields.length == 2)
                            planSpeed = kv2Fields[1];
                        line_code = kv1;
                    }
                }
                else
                    planSpeed = extractSpeedLabel(kv3);


                // The Mbps value for the plan name, or null when the name is not in
                // speedByPlanName.
                Integer sproto_key = speedByPlanName.get(sproto);

                //create a record for these data
                LineRecord line = new LineRecord(line_code, planSpeed, profileName, opmodAnnex, sproto, disconnections, upload, download, con);



                //check if a line_group exists with sproto_key
                if (groupsBySproto.containsKey(sproto_key))
                {
                    SprotoGroup sprotoGroup = groupsBySproto.get(sproto_key);
                    if (sprotoGroup != null)
                        sprotoGroup.addRecord(par_date, line);
                }
                else
                {
                    //create a new group record for sproto_key
                    if (sproto_key == null)
                    {
                        // Records of unknown plans are logged and kept out of every group.
                        Logger.log(TAG, "cc- m.sproto? -> "+sproto);
                    }
                    else
                    {
                        SprotoGroup sprotoGroup = new SprotoGroup(sproto_key);
                        sprotoGroup.addRecord(par_date, line);
                        groupsBySproto.put(sproto_key, sprotoGroup);
                    }
                }

                //if this line is included in the product lines check for groups

                if (productNames.contains(planSpeed))
                {
                    // Each key is listed once; a null key can be listed when an unknown plan's
                    // speed matches a product name.
                    if (!matchedSprotoIds.contains(sproto_key))
                        matchedSprotoIds.add(sproto_key);

                    Logger.log(TAG, "cc- m/line->"+par_date+","+sproto_key+",,"+profileName+","+download+","+con);
                }
            }

        }catch(JSONException jsone)
        {
            Logger.log(TAG, "cc- m.error->"+jsone.getMessage());
            jsone.printStackTrace();
        }

        if (matchedSprotoIds.contains(24))
        {
            Logger.log(TAG, "cc- m.TBL.n_codes");
            SprotoGroup group = groupsBySproto.get(24);
            if (group != null)
                group.getAverageRates("download", productNames, null);
        }

        if (groupsBySproto.containsKey(24))
        {
            Logger.log(TAG, "cc- m.ALL");
            SprotoGroup group = groupsBySproto.get(24);
            if (group != null)
                group.getAverageRates("download", null, null);
        }

    }

    /**
     * Holds one speed's records, keyed by each record's par_date string.
     */
    private class SprotoGroup
    {
        //maps every date to its List<LineRecord> objects
        HashMap<String, List<LineRecord>> recordsByDate;

        SprotoGroup(int sproto)
        {
            recordsByDate = new HashMap<>();

        }

        /**
         * Appends to the date's list and creates the list on first use; duplicate records are
         * kept.
         */
        void addRecord(String date, LineRecord line)
        {
            if (recordsByDate.containsKey(date))
                recordsByDate.get(date).add(line);
            else
            {
                List<LineRecord> lines = new ArrayList<>();
                lines.add(line);
                recordsByDate.put(date, lines);
            }
        }



        double getAverageMetric(String date, String type, List<String> productLines)
        {
            // Connection-weighted mean of the chosen metric for one date, counting only records
            // whose lineCode is in productLines, or all records when it is null. Example: download
            // 1000 on 2 connections and 4000 on 1 give (2000 + 4000) / 3 = 2000. An unknown type
            // adds zeros, and no matching connections gives 0.
            List<LineRecord> lines = recordsByDate.get(date);
            if (lines == null)
                return 0;

            double totalValue = 0;
            int count = 0;

            for (int i=0; i<lines.size(); i++)
            {
                double value = 0;
                switch (type){
                    case "download":
                        value = lines.get(i).downloadRate;
                        break;
                    case "upload":
                        value = lines.get(i).uploadRate;
                        break;
                    case "disconnections":
                        value = lines.get(i).disconnections;
                        break;
                    default:
                        break;
                }

                if (productLines != null && !productLines.contains(lines.get(i).lineCode))
                    continue;

                totalValue += (value * lines.get(i).connections);
                count += lines.get(i).connections;
            }

            return (count > 0)? totalValue/count: 0;
        }

        /**
         * Collects the distinct lineCode values over all dates, in the map's iteration order.
         */
        public List<String> getLineNames()
        {
            List<String> names = new ArrayList<>();

            List<List<LineRecord>> records = new ArrayList<>(recordsByDate.values());

            for (int i=0; i<records.size(); i++)
            {
                List<LineRecord> lines = records.get(i);
                for (int j=0; j<lines.size(); j++)
                    if (!names.contains(lines.get(j).lineCode))
                        names.add(lines.get(j).lineCode);
            }

            return names;
        }

        double getCoverageScore(String type, List<String> codes, List<String> marketCodes)
        {
            // Sums countConnections over every date and divides by the number of dates, so a date
            // with no matching lines still lowers the result: 5 connections on one date and none
            // on another give 2.
            double coverageScore = 0d;
            int dateCount = 0;
            int connectionCount = 0;

            //recordsByDate is a map having 'dates' as keys
            for (String date: recordsByDate.keySet())
            {
                connectionCount += countConnections(date, type, codes);
                dateCount++;
            }

            if (dateCount == 0)
                return 0;

            // Integer division truncates before the floor. For example, 7 connections over 2
            // dates give 3.
            coverageScore = connectionCount/dateCount;

            coverageScore = Math.floor(coverageScore);

            Logger.log(TAG, "cc- m. c->"+connectionCount+", d->"+dateCount);
            return coverageScore;
        }

        TreeMap<String, Double> getAverageRates(String type, List<String> codes, List<String> marketCodes)
        {
            TreeMap<String, Double> ratesTimeline;

            ratesTimeline = new TreeMap<>();

            // TreeMap sorts the dates as strings. Each average is rounded to a whole number before
            // dividing by 1000, which keeps three decimals: 1234.6 becomes 1235 and then 1.235.
            for (String date: recordsByDate.keySet())
                ratesTimeline.put(date, (double)Math.round(getAverageMetric(date, type, codes))/1000);

            return ratesTimeline;
        }

        int countConnections(String date, String metric, List<String> lineNames)
        {
            // Sums connections for one date over records whose lineCode is in lineNames, or over
            // all records when it is null; an unknown date gives 0.
            List<LineRecord> lines = recordsByDate.get(date);
            if (lines == null)
                return 0;

            int count = 0;
            for (int i=0; i<lines.size(); i++)
            {
                if (lineNames != null && !lineNames.contains(lines.get(i).lineCode))
                    continue;

                count += lines.get(i).connections;
            }
            return count;
        }
    }

    /**
     * One parsed record, holding only the fields that the averages and filters use.
     */
    private class LineRecord
    {
        String lineCode;

        double disconnections;
        double uploadRate;
        double downloadRate;
        int connections;

        LineRecord(String kvCode, String code, String name, String opmod, String sproto, double disc, double upload, double download, int con)
        {
            // lineCode takes the second argument, which loadFromJson passes as planSpeed, so
            // product and line filters compare against the speed label; kvCode, name, opmod and
            // sproto are not stored.
            lineCode = code;
            disconnections = disc;
            uploadRate = upload;
            downloadRate = download;
            connections = con;
        }
    }
}
