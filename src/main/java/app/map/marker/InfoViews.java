/*
 * Builds the Android views that show map data: short marker labels, a label for one map item or a
 * pin's group of items, detailed info panels, a totals panel and the navigation drawer header.
 * Each builder inflates a layout, chosen either by an integer type or by the item's MapItem type,
 * then finds child views by id and fills them from the item, from NetworkDataCache lookups and
 * from the operating unit name kept in AppPreferences. The group and list entry points take the
 * first element, and when there are several they pass a joined name string down to the single-item
 * builders; only the box cases display it. Counters come from scanning either the related items of
 * one element or every cached item, and several panels show "-" instead of a zero count. All
 * builders are static and inflate fresh views with no parent, so nothing is kept between calls.
 */
package app.map.marker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Property;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.field.model.Box;
import app.field.model.Cabinet;
import app.field.model.CableJoint;
import app.field.model.Cell;
import app.field.model.DatedItem;
import app.field.model.Dslam;
import app.field.model.FixedCable;
import app.field.model.LocalExchange;
import app.field.model.MapItem;
import app.field.model.MapPin;
import app.field.model.NetworkGroup;
import app.field.model.Site;
import app.field.model.Task;

import com.google.android.material.navigation.NavigationView;
import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.List;
import java.util.Map;

/**
 * Holds only static builders; the public no-argument constructor has no state to set up.
 */
public class InfoViews {

    /**
     * Tag passed to Logger.log; it is the simple class name, "InfoViews".
     */
    private static final String logTag = InfoViews.class.getSimpleName();

    static {
        // foreground color property of a frame layout
        new Property<FrameLayout, Integer>(Integer.class, "foregroundColor") {
            // Reads the frame's foreground colour. A foreground that is not a ColorDrawable reads
            // as 0, which is a fully transparent ARGB int.
            @Override
            public Integer get(FrameLayout layout) {
                return layout.getForeground() instanceof ColorDrawable
                        ? ((ColorDrawable) layout.getForeground()).getColor() : 0;
            }

            @Override
            public void set(FrameLayout layout, Integer value) {
                // mutate() gives this frame its own drawable state, so changing the colour does
                // not also recolour other drawables that share the same constant state.
                if (layout.getForeground() instanceof ColorDrawable) {
                    ((ColorDrawable) layout.getForeground().mutate()).setColor(value);
                } else {
                    // Any foreground that is not a plain colour, including none at all, is
                    // replaced with a new ColorDrawable of the requested colour.
                    layout.setForeground(new ColorDrawable(value.intValue()));
                }
            }
        };
    }

    /* default constructor*/
    public InfoViews() {
    }

    // Create a (custom) marker label based on type
    public static View createShortLabel(Activity activity, int type, String[] texts) {

        // Stays null when type is none of 100 to 105, so callers get null for an unknown type.
        // Type 100 and the two types with a slide handle read texts[0] and texts[1]; the rest read
        // only texts[0].
        View view = null;
        LayoutInflater inflater = activity.getLayoutInflater();
        TextView textView;

        switch (type) {
            case 100: // TD
                // Inflating with a null root means the layout's root view has no parent yet, so
                // its layout_ attributes take effect only once the caller adds it somewhere.
                view = inflater.inflate(R.layout.bts_label_td, null);
                TextView tdName = view.findViewById(R.id.td_name);
                TextView leCounter = view.findViewById(R.id.le_counter);
                tdName.setText(texts[0]);
                leCounter.setText(texts[1]);
                break;
            case 104: // my pins
                view = inflater.inflate(R.layout.bts_label_my, null);
                textView = view.findViewById(R.id.mypins_clabel);
                textView.setText(texts[0]);
                break;

            case 102: // search results
                view = inflater.inflate(R.layout.bts_label_search, null);
                textView = view.findViewById(R.id.search_results);
                View searchSlideHandler = view.findViewById(R.id.slide_handler);
                textView.setText(texts[0]);
                // Only the exact, case-sensitive string "N" hides the handle. Any other value, for
                // example "Y" or "n", leaves it as the layout declares it.
                if (texts[1].equals("N"))
                    searchSlideHandler.setVisibility(View.GONE);
                break;

            case 101: // schedule
                view = inflater.inflate(R.layout.bts_label_sch, null);
                TextView tasks = view.findViewById(R.id.count_tasks);
                tasks.setText(texts[0]);
                break;

            case 105: // nearest
                view = inflater.inflate(R.layout.bts_label_nearest, null);
                textView = view.findViewById(R.id.near_description);
                View slideHandler = view.findViewById(R.id.slide_handler);
                textView.setText(texts[0]);
                // Same flag rule as the search-results label: texts[1] equal to "N" removes the
                // handle from layout with GONE, so it takes no space.
                if (texts[1].equals("N"))
                    slideHandler.setVisibility(View.GONE);
                break;
            case 103: // cluster
                view = inflater.inflate(R.layout.bts_label_cluster, null);
                textView = view.findViewById(R.id.count_elements);
                textView.setText(texts[0]);
                break;

        }
        return view;
    }

    /**
     * Returns null for any MapItem type the switch does not list. The info argument matters only
     * for non-empty boxes, where a non-null value selects the multi-box layout and replaces the
     * box name; every other type ignores it.
     */
    public static View createItemLabel(Activity activity, Context context, MapItem item, String info) {
        // Create a label view for a single map item
        View view = null;
        LayoutInflater inflater = activity.getLayoutInflater();
        View slideHandler;

        switch (item.getType()) {

            case MapItem.LE: // local exchange
                // For a local exchange the item's name fills the code field and its label fills
                // the name field, followed by the tek code.
                view = inflater.inflate(R.layout.bts_label_le, null);
                TextView leCode = view.findViewById(R.id.le_code);
                TextView leName = view.findViewById(R.id.le_name);
                TextView tek = view.findViewById(R.id.tek);

                leCode.setText(item.getName());
                leName.setText(item.getLabel());
                tek.setText(item.getTekCode());

                break;

            case MapItem.CB: // cabinet
                view = inflater.inflate(R.layout.bts_label_cb, null);
                TextView cabinetName = view.findViewById(R.id.cab_name);
                TextView cabinetAddress = view.findViewById(R.id.cab_address);
                TextView cabinetLeCode = view.findViewById(R.id.le_code);
                // Visibility is set explicitly in both branches below, so the result does not
                // depend on the handle's default visibility in the layout.
                slideHandler = view.findViewById(R.id.slide_handler);

                cabinetName.setText(item.getLabel());
                cabinetAddress.setText(item.getDetail());
                cabinetLeCode.setText(item.getLocalExchangeName());
                /* slide handler shown only when the item has init items */
                if (item.hasInitItems()) {
                    slideHandler.setVisibility(View.VISIBLE);
                } else {
                    slideHandler.setVisibility(View.GONE);
                }
                break;

            case MapItem.BX: // box
                // An empty box takes this shortcut. It gets the unknown-box layout with its handle
                // hidden, and the break skips all the box fields below, so info is ignored here.
                if (item.isEmptyBx()) {
                    view = inflater.inflate(R.layout.bts_label_bx_unknown, null);
                    /* hide slide handler */
                    View sh = view.findViewById(R.id.slide_handler);
                    sh.setVisibility(View.GONE);
                    break;
                }

                TextView boxLabel;
                // With no info text the single-box layout shows the item's own label. A non-null
                // info, such as the joined names that createGroupLabel builds when a pin holds
                // several items, selects the multi-box layout and shows that text instead.
                if (info == null) {
                    view = inflater.inflate(R.layout.bts_label_bx, null);
                    boxLabel = view.findViewById(R.id.box_name);
                    info = item.getLabel();
                } else {
                    view = inflater.inflate(R.layout.bts_label_bx_multi, null);
                    boxLabel = view.findViewById(R.id.multibox_code);
                }
                
                boxLabel.setText(info);
                TextView boxCabinetName = view.findViewById(R.id.cab_name);
                TextView boxLeCode = view.findViewById(R.id.le_code);
                TextView boxAddress = view.findViewById(R.id.box_address);
                slideHandler = view.findViewById(R.id.slide_handler);

                // The cast to Box is guarded by isBx(). For any other item that reaches this case,
                // the cabinet and exchange fields keep the layout's text, while the address is
                // still set.
                if (item.isBx()) {
                    Box boxItem = (Box) item;
                    String labelText = boxItem.getKvLabel();
                    String leCodeText = item.getLocalExchangeName();
                    boxCabinetName.setText(labelText);
                    boxLeCode.setText(leCodeText);
                }
                boxAddress.setText(item.getDetail());
                /* slide handler shown only when the item has init items */
                if (item.hasInitItems()) {
                    slideHandler.setVisibility(View.VISIBLE);
                } else {
                    slideHandler.setVisibility(View.GONE);
                }
                break;

            case MapItem.FC:
                // Fixed Cable Marker
                view = inflater.inflate(R.layout.bts_label_fc, null);
                TextView fcName = view.findViewById(R.id.fc_name);
                TextView fcLeCode = view.findViewById(R.id.le_code);
                TextView boxNumber = view.findViewById(R.id.box_count);
                slideHandler = view.findViewById(R.id.slide_handler);

                fcName.setText(item.getLabel());       // Fixed Cable Code/Number
                // isFixedCable() guards the cast. The box count is the size of the item's related
                // "listInit" list, so four related items show "4". A null list leaves the count
                // field as the layout has it.
                if (item.isFixedCable()) {
                    String code = ((FixedCable) item).getKentroCode();
                    fcLeCode.setText(code);
                    List<MapItem> itemList = NetworkDataCache.findRelated(item.getKey(), "listInit");
                    if (itemList != null) {
                        boxNumber.setText(String.valueOf(itemList.size()));
                    }
                }
                /* slide handler shown only when the item has init items */
                if (item.hasInitItems()) {
                    slideHandler.setVisibility(View.VISIBLE);
                } else {
                    slideHandler.setVisibility(View.GONE);
                }
                break;

            case MapItem.CT: // site
                view = inflater.inflate(R.layout.bts_label_ct, null);
                // A CT item is cast to Site without a check, so every item of type CT must be a
                // Site instance, or a ClassCastException is thrown.
                Site site = (Site) item;
                ImageView ctIcon = view.findViewById(R.id.ct_icon);
                TextView ctSiteName = view.findViewById(R.id.ct_site_name);
                TextView cti = view.findViewById(R.id.ct_side_id);
                TextView area = view.findViewById(R.id.ct_area);

                // Underscores become spaces for display, so "NORTH_HILL" is shown as "NORTH HILL";
                // the numeric site id is shown as text.
                ctSiteName.setText(site.getName().replace("_", " "));
                cti.setText(String.valueOf(site.getSiteId()));
                area.setText(site.getArea());
                // The icon bitmap is drawn from the site by MarkerManager.createCellIcon using the
                // given context.
                Bitmap cellImage = MarkerManager.createCellIcon(context, site);
                ctIcon.setImageBitmap(cellImage);
                break;

            case MapItem.CL: // cell
                view = inflater.inflate(R.layout.bts_label_cl, null);
                Cell cell = (Cell) item;
                // The parent site is looked up by the cell's key; a cell whose site is not in the
                // cache gets its label without the site's name and area.
                Site parentSite = (Site) NetworkDataCache.getResolvedElement(cell.getKey());
                ImageView clImage = view.findViewById(R.id.cl_image);
                TextView ctCellName = view.findViewById(R.id.ct_cell_name);
                TextView clCi = view.findViewById(R.id.cl_ci);
                TextView clType = view.findViewById(R.id.cl_type);
                TextView clAzimuth = view.findViewById(R.id.cl_azimuth);
                TextView clSiteName = view.findViewById(R.id.ct_site_name);
                TextView clsArea = view.findViewById(R.id.ct_area);

                ctCellName.setText(cell.getLabel());
                clCi.setText(cell.getName());
                clType.setText(cell.getKind());
                // The azimuth is shown as the decimal string of the value getAzimuth() returns.
                clAzimuth.setText(String.valueOf(cell.getAzimuth()));
                if (parentSite != null) {
                    clSiteName.setText(parentSite.getLabel());
                    clsArea.setText(parentSite.getArea());
                }
                // Cells get a signal icon from MarkerManager.createSignalIcon, unlike sites, which
                // use createCellIcon.
                Bitmap signalImage = MarkerManager.createSignalIcon(context, cell);
                clImage.setImageBitmap(signalImage);
                break;

            case MapItem.DSLAM: // DSLAM
                view = inflater.inflate(R.layout.bts_label_dslam, null);
                TextView dslamName = view.findViewById(R.id.dslam_name);
                TextView dslamLeCode = view.findViewById(R.id.le_code);
                TextView dslamCabinetName = view.findViewById(R.id.cab_name);
                TextView siteName = view.findViewById(R.id.site_description);
                View cabinetSeparator = view.findViewById(R.id.cab_separator);
                // Every field is filled only when isDslam() confirms the item can be cast.
                // Otherwise the inflated layout is returned with its default content.
                if (item.isDslam()) {
                    Dslam dslamItem = (Dslam) item;
                    dslamName.setText(dslamItem.getLabel().replace("_", " ")); // view name
                    dslamLeCode.setText(dslamItem.getLocalExchangeName());
                    /* If dslam a connected to cabinet show cabinet name */
                    if (dslamItem.getSiteType().equals("LE")) {
                        // Only a site type exactly equal to "LE" hides the cabinet name and its
                        // separator. Any other type shows both, with the cabinet name filled in. A
                        // null site type would throw from equals.
                        dslamCabinetName.setVisibility(View.GONE);
                        cabinetSeparator.setVisibility(View.GONE);
                    } else {
                        cabinetSeparator.setVisibility(View.VISIBLE);
                        dslamCabinetName.setVisibility(View.VISIBLE);
                        dslamCabinetName.setText(dslamItem.getCabinetName());
                    }
                    String description = dslamItem.getSiteDescription();
                    // The site description has underscores replaced with spaces, like the label
                    // above, and must be non-null because replace is called on it.
                    siteName.setText(description.replace("_", " "));
                }
                break;

            case MapItem.NT: // notes
                // The NT case casts to NetworkGroup. Here both counters are shown as plain
                // numbers, so zero appears as "0", unlike the notes info panel, which shows "-".
                NetworkGroup groupItem = (NetworkGroup) item;
                view = inflater.inflate(R.layout.bts_label_nt, null);
                TextView ntCount = view.findViewById(R.id.note_count);
                TextView ntPhotoCount = view.findViewById(R.id.photo_count);
                TextView noteAddress = view.findViewById(R.id.note_address);

                ntCount.setText(String.valueOf(groupItem.countNotes()));
                ntPhotoCount.setText(String.valueOf(groupItem.countSubItems()));
                // Find location address associated with this point
                String location = MarkerManager.reverseGeocode(context, item.getLocation());
                // The reverse-geocoded address is obtained before the label is returned, so
                // building this label waits for MarkerManager.reverseGeocode to finish.
                noteAddress.setText(location);
                break;

            case MapItem.TS: // task
                view = inflater.inflate(R.layout.bts_label_ts, null);
                ImageView tsIcon = view.findViewById(R.id.ts_icon);
                TextView tsTitle = view.findViewById(R.id.ts_title);
                TextView srNumber = view.findViewById(R.id.sr_num);
                TextView tsAppt = view.findViewById(R.id.appt_info);
                ImageView tsClock = view.findViewById(R.id.appt_clock);
                View separator = view.findViewById(R.id.appt_separator);

                Task currentTask = (Task) item;
                tsIcon.setImageResource(currentTask.getIconResId());
                tsTitle.setText(currentTask.getTitle());
                srNumber.setText(currentTask.getCode());
                String apptString = currentTask.getDetailName();

                // The appointment line is shown only when the text is longer than one character. A
                // null, empty or one-character value, for example "-", hides the text, the clock
                // icon and the separator together.
                if (apptString != null && apptString.length() > 1) {
                    tsAppt.setText(apptString);
                } else {
                    tsAppt.setVisibility(View.GONE);
                    tsClock.setVisibility(View.GONE);
                    separator.setVisibility(View.GONE);
                }
                break;

            /* Cable joint marker ( CJ ) */
            case MapItem.CJ:
                view = inflater.inflate(R.layout.bts_label_cj, null);
                ImageView cjIcon = view.findViewById(R.id.cj_icon);
                TextView cjTitle = view.findViewById(R.id.cj_name);
                TextView cjAddress = view.findViewById(R.id.cj_address);

                // Type code 801 picks the first icon and 802 the second. Any other code leaves the
                // icon that the layout declares.
                switch (item.getTypeCode()) {
                    case 801: // copper
                        cjIcon.setImageResource(R.drawable.cj_copper_144);
                        break;

                    case 802: // optical
                        cjIcon.setImageResource(R.drawable.cj_optical_128);
                        break;
                }

                cjTitle.setText(item.getLabel());
                // Find location address associated with this point
                String cjLocation = MarkerManager.reverseGeocode(context, item.getLocation());
                cjAddress.setText(cjLocation);
                break;
        }
        return view;
    }


    /* create group label (most useful fo MAP)*/
    public static View createGroupLabel(Activity activity, Context context, MapPin pin) {

        // Stays null when the pin holds exactly one element, so createItemLabel uses the
        // single-item layout and the element's own label.
        String boxLabel = null;
        View infoView = null;

        List<MapItem> itemList = pin.getElements();
        if (itemList != null && itemList.size() > 0) {

            // With two or more elements, Logger.joinNames builds one string from all of them. That
            // string is shown only if the first element is a non-empty box.
            if (itemList.size() > 1) {
                boxLabel = Logger.joinNames(itemList);
            }

            MapItem firstItem;
            // Only the first element decides the layout type. The other elements contribute only
            // their names through the joined label.
            firstItem = itemList.get(0);
            infoView = createItemLabel(activity, context, firstItem, boxLabel);

        } else {
            // A pin with a null or empty element list logs this message and yields null, so
            // callers must handle a null view.
            Logger.log(logTag, "cc- not.. ");
        }

        return infoView;
    }

    /* label width limited by the display width minus padding on both sides */
    public static int computeLabelWidth(Activity activity, int padding, int maxLabelWidthDP) {

        // Returns the smaller of two values: the display width minus padding on both sides, and
        // the maximum label width. Both dp amounts are converted to pixels by Logger.dpToPx;
        // padding is doubled before conversion. For example, if the display is 1080 px wide, 2×16
        // dp converts to 96 px and the 300 dp maximum converts to 900 px, the result is min(984,
        // 900) = 900.
        Point point = new Point();
        Display disp = activity.getWindowManager().getDefaultDisplay();
        disp.getSize(point);

        int dispWidthFinal = point.x - Logger.dpToPx(2 * padding, activity.getApplicationContext());
        return Math.min(dispWidthFinal, Logger.dpToPx(maxLabelWidthDP, activity.getApplicationContext()));
    }


    /**
     * Builds the detailed panel for one item and returns null for types the switch does not list.
     * msg is used only for a non-empty box, where it replaces the title.
     */
    public static View createItemInfoView(Activity activity, Context context, MapItem item, String msg) {

        View view = null;
        LayoutInflater inflater = activity.getLayoutInflater();

        switch (item.getType()) {

            case MapItem.CB: // cabinet
                view = inflater.inflate(R.layout.fragment_info_cb, null);
                Cabinet cabinet = (Cabinet) item;
                FrameLayout colorPanel = view.findViewById(R.id.pin_battery_card);
                TextView cabTdName = view.findViewById(R.id.td_name);
                TextView cabName = view.findViewById(R.id.cab_name);
                TextView cabLeName = view.findViewById(R.id.le_name);
                TextView boxCounter = view.findViewById(R.id.box_count);
                TextView eiCounter = view.findViewById(R.id.eis_count);

                // The top line of the cabinet panel is the user's operating unit name from
                // AppPreferences, not a value taken from the cabinet.
                cabTdName.setText(AppPreferences.getUserOpUnitName(context));
                cabName.setText(cabinet.getLabel());
                // The exchange line is built as "label | name", for example "CENTRAL | 123".
                cabLeName.setText(cabinet.getLocalExchangeLabel() + " | " + cabinet.getLocalExchangeName());

                /* show battery info*/
                if (cabinet.hasDatedItems()) {
                    // Only the first dated item is shown on the card. It supplies the model, the
                    // install date and the label of the entity that resolveEntity() returns for
                    // it.
                    List<DatedItem> list = cabinet.getDatedItems();

                    DatedItem battery = list.get(0);

                    colorPanel.setVisibility(View.VISIBLE);
                    TextView batteryModel = view.findViewById(R.id.battery_model);
                    TextView batteryDate = view.findViewById(R.id.battery_inst_date);
                    TextView batteryCab = view.findViewById(R.id.battery_dslam);

                    batteryModel.setText(battery.getLabel());
                    batteryDate.setText(battery.getInstallDate());
                    batteryCab.setText(battery.resolveEntity().getLabel());

                } else {
                    /* hide color panel (card )*/
                    colorPanel.setVisibility(View.GONE);
                }

                int boxCount = 0;
                int eiCount = 0;
                // Related items are counted by type code: 701 adds to the box count and 702 to the
                // EIS count, and other codes are skipped. For codes 701, 701, 702 and 5 the panel
                // shows 2 and 1. A null or empty list leaves both counts at zero, so both show
                // "-".
                List<MapItem> children = NetworkDataCache.findRelated(item.getKey(), "listInit");
                if (children != null && children.size() > 0) {

                    for (MapItem itemModel : children) {

                        switch (itemModel.getTypeCode()) {

                            case 701: // box
                                boxCount++;
                                break;

                            case 702: // EIS
                                eiCount++;
                                break;
                        }
                    }
                }

                if (boxCount == 0) {
                    boxCounter.setText("-");
                } else {
                    boxCounter.setText(String.valueOf(boxCount));
                }

                if (eiCount == 0) {
                    eiCounter.setText("-");
                } else {
                    eiCounter.setText(String.valueOf(eiCount));
                }

                break;

            /* single item display*/
            case MapItem.BX: // box

                // An empty box gets the unknown-box layout, which shows only the operating unit
                // name. None of the box, parent or exchange fields below are filled.
                if (item.isEmptyBx()) {
                    view = inflater.inflate(R.layout.fragment_info_bx_unknown, null);
                    Button addBoxButton = view.findViewById(R.id.add_box_number);
                    TextView unknownTdName = view.findViewById(R.id.td_name);

                    unknownTdName.setText(AppPreferences.getUserOpUnitName(context));

                    addBoxButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                } else {

                    view = inflater.inflate(R.layout.fragment_info_bx, null);

                    String lastLabel = item.getLocalExchangeLabel() + " | " + item.getLocalExchangeName();
                    // The parent is looked up by the box's lookup key. A missing parent leaves
                    // both the parent name and the heading as empty strings.
                    MapItem itemParent = NetworkDataCache.getElement(item.getLookupKey());
                    String parentName = "";
                    String parentLabel = "";

                    if (itemParent != null) {

                        // A cabinet parent shows its label and a fixed cabinet heading, and a
                        // fixed-cable parent shows its name and a different fixed heading. Any
                        // other parent type shows "?" as the heading with an empty name.
                        switch (itemParent.getType()) {

                            case MapItem.CB: // cabinet
                                parentName = itemParent.getLabel();
                                parentLabel = "\u03a5\u03a0\u0391\u0399\u0398\u03a1\u0399\u039f\u03a3 \u039a\u0391\u03a4\u0391\u039d\u0395\u039c\u0397\u03a4\u0397\u03a3";
                                break;

                            case MapItem.FC: // fixed cable
                                parentName = itemParent.getName();
                                parentLabel = "\u03a3\u03a4\u0391\u0398\u0395\u03a1\u039f \u039a\u0391\u039b\u03a9\u0394\u0399\u039f";
                                break;

                            default:
                                parentLabel = "?";
                        }
                    }

                    /* get all required references */
                    TextView boxLabel = view.findViewById(R.id.box_label);
                    TextView boxTdName = view.findViewById(R.id.td_name);
                    TextView boxLeName = view.findViewById(R.id.le_name);
                    TextView boxParentName = view.findViewById(R.id.box_parent_name);
                    TextView boxParentLabel = view.findViewById(R.id.box_parent_label);

                    String boxTdText = AppPreferences.getUserOpUnitName(context);
                    String titleText = item.getLabel();
                    // A non-null msg replaces the box's own label. msg "12, 13" gives the title
                    // "BOX: 12, 13", which is how createListInfoView shows several items at once.
                    if (msg != null) {
                        titleText = "BOX: " + msg;
                    }

                    /* display values */
                    boxLabel.setText(titleText);
                    boxTdName.setText(boxTdText);
                    boxLeName.setText(lastLabel);
                    boxParentName.setText(parentName);
                    boxParentLabel.setText(parentLabel);
                }
                break;

            case MapItem.FC: // fixed cable
                view = inflater.inflate(R.layout.fragment_info_fc, null);

                FixedCable fcModel = (FixedCable) item;
                TextView fcLabel = view.findViewById(R.id.fc_label);
                TextView fcTdName = view.findViewById(R.id.td_name);
                TextView fcLeName = view.findViewById(R.id.le_name);
                TextView fcBoxCount = view.findViewById(R.id.box_count);

                fcLabel.setText(item.getLabel());
                fcTdName.setText(AppPreferences.getUserOpUnitName(context));
                fcLeName.setText(item.getLocalExchangeLabel() + " | " + item.getLocalExchangeName());

                // The count comes from the cable model's own countInitItems(), not from the cache
                // lookup the short label uses; zero shows "-".
                int indexCount = fcModel.countInitItems();

                if (indexCount == 0) {
                    fcBoxCount.setText("-");
                } else {
                    fcBoxCount.setText(String.valueOf(indexCount));
                }
                break;

            case MapItem.DSLAM: // DSLAM
                view = inflater.inflate(R.layout.fragment_info_dslam, null);
                Dslam dslamItem = (Dslam) item;

                CardView cardBattery = view.findViewById(R.id.pin_battery_card);
                LinearLayout cabinetLayout = view.findViewById(R.id.cab_layout);
                TextView dslamCode = view.findViewById(R.id.dslam_code);
                TextView dslamEettCode = view.findViewById(R.id.eett_code);
                TextView dslamName = view.findViewById(R.id.dslam_name);

                TextView dslamCabinetName = view.findViewById(R.id.cab_name);
                TextView dslamLeName = view.findViewById(R.id.le_name);
                TextView dslamVendor = view.findViewById(R.id.dslam_vendor);
                TextView dslamType = view.findViewById(R.id.dslam_type);
                TextView dslamTech = view.findViewById(R.id.dslam_technology);
                TextView dslamSiteName = view.findViewById(R.id.site_name);

                // Only a connected DSLAM shows the card. The card's model and date come from
                // getRack(), which must return non-null when isConnected() is true.
                if (dslamItem.isConnected()) {
                    cardBattery.setVisibility(View.VISIBLE);

                    TextView batteryModel = view.findViewById(R.id.battery_model);
                    TextView batteryDate = view.findViewById(R.id.battery_inst_date);
                    DatedItem rackModel = dslamItem.getRack();
                    batteryModel.setText(rackModel.getLabel());
                    batteryDate.setText(rackModel.getInstallDate());

                } else {
                    cardBattery.setVisibility(View.GONE);
                }

                dslamCode.setText(dslamItem.getName());
                dslamEettCode.setText(dslamItem.getEettCode());
                // The display name has underscores replaced with spaces, while the code, EETT code
                // and site description are shown as stored.
                dslamName.setText(dslamItem.getLabel().replace("_", " ")); // view name
                dslamLeName.setText(dslamItem.getLocalExchangeLabel() + " | " + dslamItem.getLocalExchangeName());

                /* If dslam a connected to cabinet show cabinet name */
                if (dslamItem.isAtLocalExchange()) {
                    cabinetLayout.setVisibility(View.GONE);
                } else {
                    cabinetLayout.setVisibility(View.VISIBLE);
                    dslamCabinetName.setText(dslamItem.getCabinetName());
                }

                dslamSiteName.setText(dslamItem.getSiteDescription());
                dslamVendor.setText(dslamItem.getVendor());
                dslamType.setText(dslamItem.getKind());
                dslamTech.setText(dslamItem.getTechnology());
                break;

            case MapItem.LE: // local exchange
                view = inflater.inflate(R.layout.fragment_info_le, null);
                LocalExchange leModel = (LocalExchange) item;
                TextView leTdName = view.findViewById(R.id.le_name);
                TextView leCode = view.findViewById(R.id.le_code);

                TextView leFcCount = view.findViewById(R.id.fc_count);
                TextView leCabCount = view.findViewById(R.id.cab_count);
                TextView leBoxCount = view.findViewById(R.id.box_count);
                TextView leEiCount = view.findViewById(R.id.eis_count);

                // For an exchange the label goes in the name field and the name goes in the code
                // field, matching the short exchange label.
                leTdName.setText(leModel.getLabel());
                leCode.setText(leModel.getName());  // regular modelItem

                /*
                    Display fc counter
                 */
                int fcCount = leModel.countFixedCables();
                if (fcCount == 0) {
                    leFcCount.setText("-");
                } else {
                    leFcCount.setText(String.valueOf(fcCount));
                }

                /*
                    Display cabinet(cb, ep ) counter
                 */
                int cbCount = 0;
                int leBoxTotal = 0;
                int leEiTotal = 0;

                /* Traverse all available objects to find related ones */
                Map<String, MapItem> allItems = NetworkDataCache.getNetworkData();

                for (Map.Entry<String, MapItem> entry : allItems.entrySet()) {

                    // getCompositeKey() is called on every cached value, and equals is called on
                    // its result, so every cached item must have a non-null composite key.
                    String currentCompositeKey = entry.getValue().getCompositeKey();

                    // An item belongs to this exchange when its composite key equals the
                    // exchange's key. Matches with type code 1 add to cabinets, 701 to boxes and
                    // 702 to EIS, and other codes are ignored. Three matches with codes 1, 701 and
                    // 701 show cabinets 1, boxes 2 and EIS "-".
                    if (currentCompositeKey.equals(item.getKey())) {

                        /* use relationship model to associate item with local exchange */
                        switch (entry.getValue().getTypeCode()) {


                            case 1: // cabinet
                                cbCount++;
                                break;

                            case 701: // box
                                leBoxTotal++;
                                break;

                            case 702: // EIS
                                leEiTotal++;
                                break;
                        }
                    }
                }


                if (cbCount == 0) {
                    leCabCount.setText("-");
                } else {
                    leCabCount.setText(String.valueOf(cbCount));
                }

                if (leBoxTotal == 0) {
                    leBoxCount.setText("-");
                } else {
                    leBoxCount.setText(String.valueOf(leBoxTotal));
                }

                if (leEiTotal == 0) {
                    leEiCount.setText("-");
                } else {
                    leEiCount.setText(String.valueOf(leEiTotal));
                }
                break;

            case MapItem.CT: // site
                view = inflater.inflate(R.layout.fragment_info_ct, null);
                // The full site panel shows getName() unchanged, while the short site label
                // replaces underscores with spaces.
                Site ctModel = (Site) item;
                ImageView ctImage = view.findViewById(R.id.pin_image);
                TextView ctSiteName = view.findViewById(R.id.site_name);
                TextView ctId = view.findViewById(R.id.site_id);  // site id

                TextView ctArea = view.findViewById(R.id.ct_area);
                TextView ctMunicipality = view.findViewById(R.id.ct_municipality);
                TextView ctPrefecture = view.findViewById(R.id.ct_prefecture);
                TextView ctRegion = view.findViewById(R.id.ct_region);

                /* Load image */
                Bitmap siteIcon = MarkerManager.createCellIcon(context, ctModel);
                ctImage.setImageBitmap(siteIcon);
                ctId.setText(String.valueOf(ctModel.getSiteId()));

                /* populate labels with params */
                ctSiteName.setText(ctModel.getName());
                ctArea.setText(ctModel.getArea());
                ctMunicipality.setText(ctModel.getMunicipality());
                ctPrefecture.setText(ctModel.getPrefecture());
                ctRegion.setText(ctModel.getRegion());
                break;


            case MapItem.CL: // cell
                view = inflater.inflate(R.layout.fragment_info_cl, null);
                Cell clModel = (Cell) item;

                // The parent site is found through the cell's lookup key with getElement, while
                // the short cell label uses getResolvedElement on the cell's key.
                String cellSiteKey = clModel.getLookupKey();
                MapItem clParentSite = NetworkDataCache.getElement(cellSiteKey);


                ImageView clImage = view.findViewById(R.id.pin_image);
                TextView clCellName = view.findViewById(R.id.cell_name);
                TextView clSiteName = view.findViewById(R.id.site_name);
                TextView clArea = view.findViewById(R.id.ct_area);

                TextView clCellType = view.findViewById(R.id.cell_type);
                TextView clSystemType = view.findViewById(R.id.system_type);
                TextView clAzimuth = view.findViewById(R.id.cl_azimuth);

                Bitmap cellIcon = MarkerManager.createSignalIcon(context, clModel);

                clCellName.setText(clModel.getLabel());
                clImage.setImageBitmap(cellIcon);

                // With no parent in the cache, the site name and area keep the layout's text, and
                // the cell's own fields are still filled.
                if (clParentSite != null) {
                    Site parentSite = (Site) clParentSite;
                    clArea.setText(parentSite.getArea());
                    clSiteName.setText(parentSite.getName());
                }
                clCellType.setText(clModel.getKind());
                clSystemType.setText(clModel.getSystemType());

                clAzimuth.setText(String.valueOf(clModel.getAzimuth()));
                break;

            // unified TS markers (tickets and appointments)
            case MapItem.TS: // task
                view = inflater.inflate(R.layout.fragment_info_ts, null);
                Task currentTask = (Task) item;

                ImageView taskIcon = view.findViewById(R.id.pin_image);
                TextView taskName = view.findViewById(R.id.task_name);
                TextView taskStatus = view.findViewById(R.id.task_status);
                TextView taskLeName = view.findViewById(R.id.le_name);
                TextView taskCabName = view.findViewById(R.id.cab_name);
                TextView taskBxName = view.findViewById(R.id.box_name);
                TextView taskSrNumber = view.findViewById(R.id.sr_number);
                TextView taskAppointment = view.findViewById(R.id.ts_appt);

                taskIcon.setImageResource(currentTask.getIconResId());
                taskName.setText(currentTask.getTitle());
                taskStatus.setText(currentTask.getStatus());

                // The exchange, cabinet and box fields always show "-" for a task; only the icon,
                // title, status and code come from the task.
                taskLeName.setText("-");
                taskCabName.setText("-");
                taskBxName.setText("-");
                taskSrNumber.setText(currentTask.getCode());

                break;

            case MapItem.CJ: // cable joint
                view = inflater.inflate(R.layout.fragment_info_cj, null);
                CableJoint cjItem = (CableJoint) item;

                ImageView cjIcon = view.findViewById(R.id.pin_image);
                TextView cjOpunit = view.findViewById(R.id.td_name);
                // The icon comes from the cable joint's own resource id, while the short label
                // picks its icon from type codes 801 and 802.
                cjIcon.setImageResource(cjItem.getIconResId());

                cjOpunit.setText(AppPreferences.getUserOpUnitName(context));
                break;

            case MapItem.NT: // notes
                view = inflater.inflate(R.layout.fragment_info_nt, null);
                NetworkGroup groupItem = (NetworkGroup) item;
                TextView notesOpunit = view.findViewById(R.id.td_name);
                TextView photoNumber = view.findViewById(R.id.photo_count);
                TextView noteCount = view.findViewById(R.id.note_count);

                notesOpunit.setText(AppPreferences.getUserOpUnitName(context));

                // Photos are counted as the group's sub-items. A zero count for photos or for
                // notes shows "-".
                int photoCount = groupItem.countSubItems();
                int notes = groupItem.countNotes();

                if (photoCount == 0) {
                    photoNumber.setText("-");
                } else {
                    photoNumber.setText(String.valueOf(photoCount));
                }

                if (notes == 0) {
                    noteCount.setText("-");
                } else {
                    noteCount.setText(String.valueOf(notes));
                }
                break;
        }
        return view;
    }

    /* create info view for a list of items */
    public static View createListInfoView(Activity activity, Context context, List<MapItem> sources) {

        String boxLabel = null;
        View infoView = null;
        MapItem firstItem;

        // A null or empty list yields null without building any view.
        if (sources == null || sources.size() == 0) {
            return infoView;
        }

        // A single item gets no joined label, so a box shows its own label as the title.
        if (sources.size() == 1) {
            firstItem = sources.get(0);
        } else {
            boxLabel = Logger.joinNames(sources);
            // The names of all the elements are joined into the label, but the first element
            // is what the info view is built from, whatever its type; only a box shows the label.
            firstItem = sources.get(0);
        }

        // When there are several items, the joined names reach createItemInfoView as msg, where
        // only the non-empty box case turns them into a "BOX: " title.
        return createItemInfoView(activity, context, firstItem, boxLabel);
    }


    /* attach totals to info view */
    public static View createTotalsView(Activity activity, Context context) {
        // Builds the operating-unit totals by scanning every cached item once. Unlike the item
        // panels, zero counts here show "0", not "-".
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_info_td, null);
        TextView opunit = view.findViewById(R.id.td_label);
        TextView leCounter = view.findViewById(R.id.le_count);
        TextView epCounter = view.findViewById(R.id.kv_count);
        TextView cpCounter = view.findViewById(R.id.cab_count);
        TextView boxCounter = view.findViewById(R.id.box_count);
        TextView eiCounter = view.findViewById(R.id.eis_count);

        /* Traverse all available objects to find related ones */
        Map<String, MapItem> allItems = NetworkDataCache.getNetworkData();


        int cbCount = 0;
        int epCount = 0;

        int leCount = 0;
        int boxCount = 0;
        int eiCount = 0;

        for (Map.Entry<String, MapItem> entry : allItems.entrySet()) {

            // Items are grouped by MapItem type, and only exchanges, cabinets and boxes are
            // counted; every other type is skipped.
            switch (entry.getValue().getType()) {

                case MapItem.LE: // local exchange
                    leCount++;
                    break;
                case MapItem.CB: // cabinet

                    // types like CAB, KV
                    Cabinet cabItem = (Cabinet) entry.getValue();
                    // A cabinet's kind "KV" is counted into the kv counter and "CAB" into the
                    // cabinet counter, and other kinds are not counted. Switching on a String
                    // throws NullPointerException when the kind is null.
                    switch (cabItem.getKind()) {
                        case "KV":
                            epCount++;
                            break;

                        case "CAB":
                            cbCount++;
                            break;
                    }
                    break;

                case MapItem.BX: // box

                    Box bxItem = (Box) entry.getValue();
                    // types like BOX,EIS
                    Logger.log(logTag, "cc- type->" + bxItem.getKind());
                    // Box kinds are matched against two fixed strings, one for each counter, and
                    // any other kind is left out of both totals.
                    switch (bxItem.getKind()) {

                        case "\u0395\u0399\u03a3":
                            eiCount++;
                            break;

                        case "\u0392\u039f\u03a7":
                            boxCount++;
                            break;
                    }
                    break;
            }
        }

        String opunitName = AppPreferences.getUserOpUnitName(context);

        /* set view values */
        opunit.setText(opunitName);
        leCounter.setText(String.valueOf(leCount));

        epCounter.setText(String.valueOf(epCount));
        cpCounter.setText(String.valueOf(cbCount));

        boxCounter.setText(String.valueOf(boxCount));
        eiCounter.setText(String.valueOf(eiCount));

        return view;
    }


    public static void bindDrawerHeader(String username, String opUnit, NavigationView navigationView) {

        // The navigation view must have a header at index 0 that contains both drawer text views,
        // which are set from the given username and operating unit.
        View headerView = navigationView.getHeaderView(0);
        TextView usernameView = headerView.findViewById(R.id.drawer_username);
        TextView opUnitView = headerView.findViewById(R.id.drawer_op_unit);

        usernameView.setText(username);
        opUnitView.setText(opUnit);
    }

}
