/*
 * Draws a line chart of daily measurement values for a pin or a single map item, picked by speed
 * tier and by upload/download mode. When the item type is MapItem.CB, it can also compare chosen
 * related elements. onCreateView reads the marker or item from the arguments and builds the list
 * of element names. It then takes speed data from NetworkDataCache, or hands the fragment to
 * DataSyncManager when the cache has none. refreshView builds a LineDataStore from that JSON, sets
 * up the speed buttons, shows or hides the cards and calls updateChart. The fields selectedSpeed,
 * mode, selectedKeys and dataStore are shared by every click handler, and dataStore must exist
 * before any chart or highlight call runs.
 */
package app.admin.users;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.field.model.MapItem;
import app.field.model.MapPin;
import app.map.marker.Logger;

import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.flexbox.FlexboxLayout;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.LineDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;

public class PinMeasurementsFragment extends Fragment {

    private static final String TAG = PinMeasurementsFragment.class.getSimpleName();

    /**
     * Marker whose elements are charted; when it is set, setupElementButtons looks up related
     * items by its first key.
     */
    private MapPin elementMarker;
    /**
     * Single item given directly; it is appended to elements, and its key is used for the related
     * lookup only when there is no marker.
     */
    private MapItem selectedElement;
    /**
     * Items handed to LineDataStore; onCreateView starts it as an empty list, so an item-only
     * argument can still be appended.
     */
    private List<MapItem> elements;

    /**
     * -1 means no speed is chosen; setupSpeedButtons sets it to the lowest speed with data, and a
     * speed click overwrites it.
     */
    private int selectedSpeed = -1;

    /**
     * Names of all elements in list order; the chart uses them as keys for every type except
     * MapItem.CB.
     */
    private List<String> elementKeys;
    /**
     * Names toggled on in the element buttons; it is recreated empty each time setupElementButtons
     * runs, so a speed change drops the selection.
     */
    private List<String> selectedKeys;

    private HashMap<String, Button> keyButtons;
    /**
     * Buttons keyed by speed in Mbps; being a TreeMap, it is walked lowest speed first.
     */
    private TreeMap<Integer, Button> speedButtons;

    private LineChart chart;

    private FlexboxLayout buttonsLayout;

    private CardView elementsCard;
    private CardView measurementsCard;
    private CardView speedCard;

    private TextView noDataView;

    /**
     * Stays -1 until the arguments give a type; it is compared against MapItem.CB to choose
     * between element buttons and whole-list keys.
     */
    private int elementType = -1;

    private ImageButton uploadButton;
    private ImageButton downloadButton;

    /**
     * Either "download" or "upload"; it is passed to every LineDataStore query and is kept in step
     * with the two toggle buttons.
     */
    private String mode;

    /**
     * Raw measurements from the cache or from setSpeedData; refreshView does nothing while this is
     * null.
     */
    private JSONArray speedData;
    private LineDataStore dataStore;
    private String speedKey;

    /**
     * Takes data supplied after the view exists and touches the card views, so it needs
     * onCreateView to have run first. A null argument shows only the no-data message. Otherwise
     * the measurement and speed cards are shown, and refreshView then decides the elements card,
     * and may hide everything again if no speed has data.
     */
    public void setSpeedData(JSONArray measurements) {

        if (measurements == null) {

            measurementsCard.setVisibility(View.GONE);
            speedCard.setVisibility(View.GONE);
            elementsCard.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);

        } else {

            Logger.log(TAG, "cc- m.jr->" + measurements.length());
            speedData = measurements;

            measurementsCard.setVisibility(View.VISIBLE);
            speedCard.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);

            refreshView();
        }
    }

    /**
     * Returns a fragment with no arguments; onCreateView loads data only if arguments are set on
     * it before the view is made.
     */
    static PinMeasurementsFragment newInstance() {

        return new PinMeasurementsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "cc- lc.RESUME!");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(TAG, "cc- lc.DETACH!");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log(TAG, "cc- lc.DESTROY-VIEW!");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_pin_measurements, container, false);

        Bundle args = getArguments();

        chart = rootView.findViewById(R.id.speed_line_chart);

        // Starting with an empty list lets a selected item be added, and lets the name loop run,
        // even when no marker is given.
        this.elements = new ArrayList<>();
        buttonsLayout = rootView.findViewById(R.id.elements_layout);
        elementsCard = rootView.findViewById(R.id.pin_elements_card);
        measurementsCard = rootView.findViewById(R.id.pin_measurements_card);
        speedCard = rootView.findViewById(R.id.pin_speed_card);

        Button speed_2 = rootView.findViewById(R.id.speed_2_btn);
        Button speed_4 = rootView.findViewById(R.id.speed_4_btn);
        Button speed_24 = rootView.findViewById(R.id.speed_24_btn);
        Button speed_30 = rootView.findViewById(R.id.speed_30_btn);
        Button speed_50 = rootView.findViewById(R.id.speed_50_btn);
        Button speed_100 = rootView.findViewById(R.id.speed_100_btn);
        Button speed_200 = rootView.findViewById(R.id.speed_200_btn);

        // Speeds are kept sorted so that setupSpeedButtons selects the lowest speed that has data.
        speedButtons = new TreeMap<>();
        speedButtons.put(2, speed_2);
        speedButtons.put(4, speed_4);
        speedButtons.put(24, speed_24);
        speedButtons.put(30, speed_30);
        speedButtons.put(50, speed_50);
        speedButtons.put(100, speed_100);
        speedButtons.put(200, speed_200);

        noDataView = rootView.findViewById(R.id.no_data_msg);

        uploadButton = rootView.findViewById(R.id.btn_up);
        downloadButton = rootView.findViewById(R.id.btn_down);

        // The default mode is download, and the two buttons below are painted to match it before
        // any click.
        mode = "download";

        downloadButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        downloadButton.setColorFilter(getResources().getColor(R.color.white));

        uploadButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        uploadButton.setColorFilter(getResources().getColor(R.color.grey_40));

        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // setMode runs before the repaint; it redraws only if the mode really changed and
                // data is loaded.
                setMode("upload");

                uploadButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                uploadButton.setColorFilter(getResources().getColor(R.color.white));

                downloadButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                downloadButton.setColorFilter(getResources().getColor(R.color.grey_40));
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setMode("download");

                downloadButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                downloadButton.setColorFilter(getResources().getColor(R.color.white));

                uploadButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                uploadButton.setColorFilter(getResources().getColor(R.color.grey_40));
            }
        });

        if (args != null) {

            // The marker supplies both the element list and the starting element type.
            if (args.containsKey("infoSelectedNetElementMarker")) {

                this.elementMarker = (MapPin) args.getSerializable("infoSelectedNetElementMarker");
                if (this.elementMarker != null) {
                    this.elements = elementMarker.getElements();
                    elementType = elementMarker.getElementType();
                }
            }

            // A selected item is added after the marker's elements, and its type overrides the
            // marker's type.
            if (args.containsKey("infoSelectedNetElementObject")) {
                this.selectedElement = (MapItem) args.getSerializable("infoSelectedNetElementObject");
                this.elements.add(selectedElement);
                elementType = selectedElement.getType();
            }

            // The names are taken after both arguments are read, so they include a directly
            // selected item.
            elementKeys = new ArrayList<>();

            for (MapItem ne : elements) {
                elementKeys.add(ne.getName());
            }

            if (args.containsKey("infoSpeedKey")) {

                this.speedKey = args.getString("infoSpeedKey");
                // A cache hit draws at once; on a miss the fragment is handed to DataSyncManager,
                // and drawing waits for data to arrive.
                this.speedData = NetworkDataCache.getCachedJson(this.speedKey);

                if (this.speedData == null) {

                    Logger.log(TAG, "cc- m->null");
                    DataSyncManager.fetchSpeedMeasurements(getContext(), this.speedKey, this);

                } else {

                    Logger.log(TAG, "cc- m->" + speedData.length());

                    // This must stay after all the findViewById calls above, because refreshView
                    // writes to the cards, the chart and the buttons.
                    refreshView();
                }
            }

            Logger.log(TAG, "cc- m.nel.size()->" + this.elements.size());

        } else {
            Logger.log(TAG, "cc- m.no-luck");
        }

        return rootView;
    }

    private void refreshView() {

        if (speedData == null) return;

        // The store is rebuilt on every refresh, so new data given to setSpeedData replaces the
        // old data completely.
        dataStore = new LineDataStore(speedData, this.elements);
        dataStore.loadFromJson();

        // This must run before the visibility check, because it is what sets selectedSpeed.
        setupSpeedButtons();

        // After setup, -1 means no speed tier has data for this element type, so every card is
        // hidden.
        if (selectedSpeed == -1) {

            measurementsCard.setVisibility(View.GONE);
            speedCard.setVisibility(View.GONE);
            elementsCard.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);

        } else {

            measurementsCard.setVisibility(View.VISIBLE);
            speedCard.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);

            if (elementType == MapItem.CB)
                elementsCard.setVisibility(View.VISIBLE);
            else
                elementsCard.setVisibility(View.GONE);
        }

        // For MapItem.CB the chart starts with only the overall series, because no element is
        // toggled yet. Other types compare the overall series against all element names.
        if (elementType == MapItem.CB) {
            updateChart(selectedSpeed, mode, null);
        } else {
            updateChart(selectedSpeed, mode, elementKeys);
        }
    }

    private void setupSpeedButtons() {

        for (final int speed : speedButtons.keySet()) {

            // Captured for the toast of speeds that have no data.
            final Activity activity = getActivity();

            // A TreeMap iterates speeds in ascending order, so the first speed that has data
            // becomes selected and highlighted. selectedSpeed is never reset to -1 here, so a
            // later refresh keeps the earlier choice, and highlights it again.
            if (dataStore.hasData(speed, elementType)) {

                if (selectedSpeed == -1 || selectedSpeed == speed) {

                    selectedSpeed = speed;

                    Objects.requireNonNull(speedButtons.get(speed))
                            .setBackgroundColor(
                                    getResources()
                                            .getColor(R.color.colorPrimary));

                    Objects.requireNonNull(speedButtons.get(speed))
                            .setTextColor(
                                    getResources()
                                            .getColor(R.color.white));

                } else {

                    Objects.requireNonNull(speedButtons.get(speed))
                            .setBackgroundColor(
                                    getResources()
                                            .getColor(R.color.white));

                    Objects.requireNonNull(speedButtons.get(speed))
                            .setTextColor(
                                    getResources()
                                            .getColor(R.color.grey_40));
                }

                // A click on a speed with data moves the highlight and redraws. For MapItem.CB it
                // also rebuilds the element buttons, which clears the element choice for the new
                // speed.
                Objects.requireNonNull(speedButtons.get(speed)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        highlightSpeed(speed);
                        selectedSpeed = speed;

                        if (elementType == MapItem.CB) {
                            updateChart(selectedSpeed, mode, null);
                            setupElementButtons();
                        } else {
                            updateChart(selectedSpeed, mode, elementKeys);
                        }
                    }
                });

            } else {

                // A speed with no data is greyed, and its listener only shows a toast. On a later
                // refresh this listener replaces any earlier one for that button.
                Objects.requireNonNull(speedButtons.get(speed))
                        .setBackgroundColor(getResources().getColor(R.color.grey_10));

                Objects.requireNonNull(speedButtons.get(speed))
                        .setTextColor(getResources().getColor(R.color.white));

                Objects.requireNonNull(speedButtons.get(speed)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.log(TAG, "cc- m.sp ... " + getTag());

                        Toast.makeText(
                                activity,
                                "\u0394\u03b5\u03bd \u03c5\u03c0\u03ac\u03c1\u03c7\u03bf\u03c5\u03bd \u03bc\u03b5\u03c4\u03c1\u03ae\u03c3\u03b5\u03b9\u03c2 \u03b3\u03b9\u03b1 \u03c3\u03c5\u03bd\u03b4\u03c1\u03bf\u03bc\u03b7\u03c4\u03ad\u03c2 \u03bc\u03b5 \u03c4\u03b1\u03c7\u03cd\u03c4\u03b7\u03c4\u03b1 "
                                        + speed + "Mbps",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }

        // The element buttons are built after the speed loop, because they read selectedSpeed to
        // learn which names have data.
        if (elementType == MapItem.CB) {
            setupElementButtons();
        }
    }

    private void setupElementButtons() {

        // Only MapItem.CB items get element buttons; for every other type, the chart keys come
        // from elementKeys.
        if (elementType != MapItem.CB) {
            Logger.log(TAG, "cc- lc.INITBOXB.return");
            return;
        }

        // Fresh maps mean any earlier selection and earlier buttons are forgotten on each rebuild.
        keyButtons = new HashMap<>();
        selectedKeys = new ArrayList<>();

        Logger.log(TAG, "cc- lc.INITBOXB.go");

        // Old buttons are removed first, so repeated calls do not stack duplicates in the layout.
        buttonsLayout.removeAllViewsInLayout();

        Logger.log(TAG, "cc- lc.INITBOXB.and?");
        Logger.log(TAG, "cc- lc.INITBOXB.AND?");

        String key;

        // The lookup key comes from the marker's first key, or else from the selected item. With
        // neither, no buttons are built.
        if (this.elementMarker != null) {
            Logger.log(TAG, "cc- lc.1");
            key = this.elementMarker.getKeys().get(0);
        } else {
            if (this.selectedElement != null) {
                Logger.log(TAG, "cc- lc.2");
                key = this.selectedElement.getKey();
            } else {
                Logger.log(TAG, "cc- lc.3");
                return;
            }
        }

        final List<MapItem> result = NetworkDataCache.findRelated(key, "listInit");
        Logger.log(TAG, "cc- lc.4, key->" + key + ", result.size->" + result.size());

        // This throws if the fragment is no longer attached to an activity.
        final Context appContext = Objects.requireNonNull(getActivity()).getApplicationContext();

        // Each button is made square, dim by dim.
        int dim = Logger.dp(48, appContext);
        Logger.log(TAG, "cc- dim->" + dim);

        List<String> keys = new ArrayList<>();

        // Without a store, keys stays empty, so every button gets the no-data style below.
        if (dataStore == null) {
            Logger.log(TAG, "cc- m.null sp");
        } else {
            keys = dataStore.getElementKeys(selectedSpeed);
        }

        // Only active related items get a button.
        for (MapItem ne : result) {

            if (ne.isActive()) {

                Button btn = new Button(appContext);

                btn.setWidth(dim);
                btn.setHeight(dim);
                btn.setGravity(Gravity.CENTER);
                btn.setZ(0);

                final String name = ne.getName();

                // Toggles the name and redraws with the current selection. For example, clicking A
                // then B draws the series for [A, B]; clicking A again leaves [B]. An empty list
                // draws only the overall series.
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (selectedKeys.contains(name)) {

                            selectedKeys.remove(name);
                            Objects.requireNonNull(keyButtons.get(name))
                                    .setBackgroundColor(getResources().getColor(R.color.transparent));
                            Objects.requireNonNull(keyButtons.get(name))
                                    .setTextColor(getResources().getColor(R.color.grey_60));

                        } else {

                            selectedKeys.add(name);
                            Objects.requireNonNull(keyButtons.get(name))
                                    .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            Objects.requireNonNull(keyButtons.get(name))
                                    .setTextColor(getResources().getColor(R.color.white));
                        }

                        updateChart(selectedSpeed, mode, selectedKeys);
                    }
                });

                // Names with data at the selected speed keep the toggle listener. Other names are
                // greyed, and their listener is replaced by a toast, so they can never be
                // selected.
                if (keys.contains(name)) {

                    btn.setBackgroundColor(getResources().getColor(R.color.transparent));
                    btn.setTextColor(getResources().getColor(R.color.grey_60));

                } else {

                    btn.setBackgroundColor(getResources().getColor(R.color.grey_10));
                    btn.setTextColor(getResources().getColor(R.color.grey_60));

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(
                                    appContext,
                                    "\u0394\u03b5\u03bd \u03c5\u03c0\u03ac\u03c1\u03c7\u03bf\u03c5\u03bd \u03bc\u03b5\u03c4\u03c1\u03ae\u03c3\u03b5\u03b9\u03c2 \u03b3\u03b9\u03b1 \u03b1\u03c5\u03c4\u03ae \u03c4\u03b7\u03bd \u03c4\u03b1\u03c7\u03cd\u03c4\u03b7\u03c4\u03b1",
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }

                btn.setText(name);

                // Registering the button by name is what lets the toggle listener above repaint
                // it.
                keyButtons.put(name, btn);

                buttonsLayout.addView(btn);
            }
        }
    }

    /**
     * A speed missing from the map changes nothing. Speeds without data keep their grey look,
     * because neither branch touches them.
     */
    private void highlightSpeed(int speed) {

        if (!speedButtons.containsKey(speed)) return;

        for (int key : speedButtons.keySet()) {

            if (key == speed) {

                Objects.requireNonNull(speedButtons.get(key))
                        .setBackgroundColor(
                                getResources()
                                        .getColor(R.color.colorPrimary));

                Objects.requireNonNull(speedButtons.get(key))
                        .setTextColor(getResources().getColor(R.color.white));

            } else if (dataStore.hasData(key, elementType)) {

                Objects.requireNonNull(speedButtons.get(key))
                        .setBackgroundColor(getResources().getColor(R.color.white));

                Objects.requireNonNull(speedButtons.get(key))
                        .setTextColor(getResources().getColor(R.color.grey_40));
            }
        }
    }

    /**
     * A repeated click on the mode that is already active does not redraw. Before the speed data
     * has come the mode is only kept, and refreshView draws it. selectedKeys may still be null for
     * type 1 when no element button has been set up yet.
     */
    private void setMode(String newMode) {

        if (this.mode.equals(newMode)) return;

        this.mode = newMode;
        if (dataStore == null) return;

        if (elementType == MapItem.CB) {
            updateChart(selectedSpeed, newMode, this.selectedKeys);
        } else {
            updateChart(selectedSpeed, newMode, this.elementKeys);
        }
    }

    /**
     * Builds the overall series, and a second series when keys are given, then rebuilds the x-axis
     * labels from the overall day keys.
     */
    private void updateChart(int speedToShow, String mode, List<String> selectedKeys) {

        Logger.log(TAG, "cc- m.setGraphData, v->" + mode + ", s->" + speedToShow);

        //speed
        List<Entry> speedEntries = new ArrayList<>();
        List<Entry> dayEntries = new ArrayList<>();

        // Null keys ask for values over all elements; the TreeMap keeps the days in sorted key
        // order.
        TreeMap<String, Double> speedResult = this.dataStore.getDailyValues(speedToShow, mode, null, null);
        double speedAverage = this.dataStore.getAverage(speedToShow, mode, null, null);

        if (speedResult != null && speedResult.size() > 0) {

            // Points are numbered 0, 1, 2, … in day order; the axis formatter relies on this
            // numbering.
            float x = 0;
            for (String day : speedResult.keySet()) {

                double y = speedResult.get(day);

                speedEntries.add(new Entry(x, (float) y));

                x++;
            }
        }

        // The legend text carries the overall average for the chosen speed and mode.
        LineDataSet dataSet = new LineDataSet(
                speedEntries,
                "KV/CAB (\u039c.\u039f. \u03a3\u03a5\u039d\u0394\u0395\u03a3\u0395\u03a9\u039d: " + speedAverage + ")  ");
        // A text size of zero hides the per-point value labels.
        dataSet.setValueTextSize(0f);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(Color.MAGENTA);
        dataSet.setCircleColor(Color.MAGENTA);

        final List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        // A second series is drawn only for a non-empty key list; null and empty lists both skip
        // it.
        if (selectedKeys != null && selectedKeys.size() > 0) {

            TreeMap<String, Double> keyResult = this.dataStore.getDailyValues(speedToShow, mode, selectedKeys, null);
            // speedAverage is reused here, so the second legend shows the average for the chosen
            // keys, not the overall one.
            speedAverage = this.dataStore.getAverage(speedToShow, mode, selectedKeys, null);

            if (keyResult != null && keyResult.size() > 0) {

                for (String day : keyResult.keySet()) {

                    double y = keyResult.get(day);

                    // placed at the day's index in the overall series, which holds every day
                    dayEntries.add(new Entry(speedResult.headMap(day).size(), (float) y));
                }
            }

            dataSet = new LineDataSet(
                    dayEntries,
                    "BOX/\u0395\u0399\u03a3 (\u039c.\u039f. \u03a3\u03a5\u039d\u0394\u0395\u03a3\u0395\u03a9\u039d: " + speedAverage + ")");
            dataSet.setValueTextSize(0f);
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.BLUE);
            dataSet.setCircleColor(Color.BLUE);

            dataSets.add(dataSet);
        }

        final LineData chartData = new LineData(dataSets);

        // Description Label
        Description description = new Description();
        // An empty description keeps the chart's default description text from showing.
        description.setText("");

        chart.setDescription(description);
        chart.setData(chartData);
        chart.invalidate(); // refresh

        // The x-axis labels are built from the overall series, whose days include those of every
        // per-key series, so the label count follows the overall day count.
        final String[] dayLabels = new String[speedResult.size()];

        // Only the first and last labels are shown, as day/month taken from the yyyyMMdd key
        int index = 0;
        for (String day : speedResult.keySet()) {
            if (
                    (index == 0) ||
                            (index == speedResult.size() - 1)
            ) {
                try {
                    // The day is read from position 6 on and the month from positions 4 to 5.
                    // Integer.valueOf drops leading zeros, so month "07" and day "05" give "5/7".
                    dayLabels[index] = Integer.valueOf(day.substring(6)) + "/" + Integer.valueOf(day.substring(4, 6));
                } catch (Exception e) {
                    // A key that is too short or not numeric makes substring or valueOf throw, and
                    // the raw key is shown instead.
                    dayLabels[index] = day;
                }
            } else {
                dayLabels[index] = "";
            }
            index++;
        }

        ValueFormatter formatter = new ValueFormatter() {

            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The x value is truncated to an int and used as an index into the labels. The
                // overall series numbers its points 0, 1, 2, ... in the TreeMap's sorted key order
                // and the per-key series uses the same index for the same day, so each index
                // matches one day key.
                return dayLabels[(int) value];
            }
        };

        AxisBase xAxis = chart.getXAxis();
        // With a step of 1, labels fall only on whole indices, which the formatter's int cast
        // depends on.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setValueFormatter(formatter);
        // Forcing the label count to the number of days puts one label at each day's index.
        xAxis.setLabelCount(speedResult.size(), true);
    }
}
