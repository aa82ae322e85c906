/*
 * Shows a mixed list of map items in a RecyclerView and picks each row's layout by the item's type
 * code. getItemViewType returns that code, and onCreateViewHolder inflates the matching layout and
 * builds an ItemViewHolder that looks up only the views in that layout. onBindViewHolder casts the
 * item to its model class and fills those same views, so each type code must agree across all
 * three steps. A code not listed falls back to a generic element row with a title, parent, address
 * and two indicator icons. Row taps go to an optional OnItemClickListener, and the list can be
 * swapped with replaceItems or emptied with clearItems.
 */
package com.calveno.apps.myfield_cosmote.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.field.model.CableJoint;
import app.field.model.Cell;
import app.field.model.Dslam;
import app.field.model.FixedCable;
import app.field.model.LocalExchange;
import app.field.model.MapItem;
import app.field.model.Site;
import app.field.model.Task;
import app.map.marker.MarkerManager;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * This empty list is always overwritten by the constructor's argument, which is stored without
     * copying.
     */
    private List<MapItem> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;


    public ItemAdapter(Context context, List<MapItem> items) {
        // The caller's list is kept by reference; if the caller changes it, notifyDataSetChanged
        // must be called for the rows to follow.
        this.items = items;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The type code doubles as the view type, so a recycled row only goes to a holder built
        // for the same type.
        return items.get(position).getType();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder ivh;
        // Each case inflates with attachToRoot false, because RecyclerView adds the view itself,
        // and passes the code on so the holder looks up the matching ids.
        switch (viewType) {
            case MapItem.TS:
                View tsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
                ivh = new ItemViewHolder(tsView, MapItem.TS);
                break;
            case MapItem.LE:
                View leView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_le, parent, false);
                ivh = new ItemViewHolder(leView, MapItem.LE);
                break;
            case MapItem.CB:
                View cabView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cb, parent, false);
                ivh = new ItemViewHolder(cabView, MapItem.CB);
                break;
            case MapItem.FC:
                View fcView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fc, parent, false);
                ivh = new ItemViewHolder(fcView, MapItem.FC);
                break;
            case MapItem.DSLAM:
                View dView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dslam, parent, false);
                ivh = new ItemViewHolder(dView, MapItem.DSLAM);
                break;
            case MapItem.BX:
                View cView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bx, parent, false);
                ivh = new ItemViewHolder(cView, MapItem.BX);
                break;
            case MapItem.CJ:
                View cjView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cj, parent, false);
                ivh = new ItemViewHolder(cjView, MapItem.CJ);
                break;
            case MapItem.CT:
                View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ct, parent, false);
                ivh = new ItemViewHolder(sView, MapItem.CT);
                break;
            case MapItem.CL:
                View clView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cl, parent, false);
                ivh = new ItemViewHolder(clView, MapItem.CL);
                break;
            case MapItem.NT:
                View mnView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mn, parent, false);
                ivh = new ItemViewHolder(mnView, MapItem.NT);
                break;

            default:
                View defaultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_element, parent, false);
                // -1 sends the holder to its default branch, which finds the generic element
                // views.
                ivh = new ItemViewHolder(defaultView, -1);
        }
        return ivh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MapItem item = items.get(position);

        if (holder instanceof ItemViewHolder){
            final ItemViewHolder mHolder = (ItemViewHolder)holder;
            // A new listener is set on every bind and replaces the one left from the item this
            // holder showed before.
            mHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read again at click time because the bound position can be
                    // stale after inserts or removals; NO_POSITION means the holder is no longer
                    // tied to an item, for example during a data change.
                    int position = holder.getAdapterPosition();
                    if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(view, items.get(position), position);
                    }

                    // In that case only a toast is shown and no click is delivered.
                    if (position == RecyclerView.NO_POSITION){
                        Toast.makeText(context, "error at gettingAdapterPosition()",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Each case casts to the class that matches the type code; an item whose code and
            // class disagree throws ClassCastException here.
            switch (item.getType()) {
                case MapItem.TS:

                    Task t = (Task) item;
                    String apptInfo = t.getDetailName();
                    mHolder.icon.setImageResource(t.getIconResource());
                    mHolder.tsName.setText(t.getTitle());
                    mHolder.tsAssign.setText(t.getOwner());
                    // The appointment row shows only when the detail has two or more characters:
                    // null, "" or "A" hide the separator, icon and text, while "AB" shows all
                    // three. Both branches set visibility, so a recycled row is reset.
                    if (apptInfo!=null && apptInfo.length()>1){
                        mHolder.tsApptSeparator.setVisibility(View.VISIBLE);
                        mHolder.tsApptIcon.setVisibility(View.VISIBLE);
                        mHolder.tsApptText.setVisibility(View.VISIBLE);
                        mHolder.tsApptText.setText(apptInfo);

                    } else {
                        mHolder.tsApptSeparator.setVisibility(View.GONE);
                        mHolder.tsApptIcon.setVisibility(View.GONE);
                        mHolder.tsApptText.setVisibility(View.GONE);
                    }

                    break;

                case MapItem.LE:
                    LocalExchange le = (LocalExchange) item;
                    mHolder.leCode.setText(le.getName());
                    mHolder.leName.setText(le.getLabel());
                    mHolder.tekCode.setText(le.getTekCode());
                    // Counts are turned into strings because setText with an int would treat it as
                    // a resource id.
                    mHolder.cabCount.setText(String.valueOf(le.countCabinets()));
                    mHolder.fcCount.setText(String.valueOf(le.countFixedCables()));
                    break;

                case MapItem.CB:
                    mHolder.cabName.setText(item.getLabel());
                    mHolder.cabAddress.setText(item.getDetail());
                    break;

                case MapItem.FC:
                    FixedCable fc = (FixedCable) item;
                    mHolder.fcCode.setText(fc.getName());
                    mHolder.fcBoxCount.setText(String.valueOf(fc.countInitItems()));
                    break;

                case MapItem.DSLAM:
                    // Underscores in the label become spaces, so "AB_12" shows as "AB 12".
                    mHolder.dslamName.setText(item.getLabel().replace("_", " "));
                    mHolder.dslamSite.setText(((Dslam)item).getSiteDescription());
                    break;

                case MapItem.BX:
                    mHolder.boxName.setText(item.getLabel());
                    mHolder.boxAddress.setText(item.getDetail());
                    break;

                case MapItem.CJ:
                    CableJoint cj = (CableJoint) item;
                    mHolder.icon.setImageResource(cj.getIconResource());
                    mHolder.cjName.setText(cj.getLabel());
                    // The joint's location is shown as text through MarkerManager.formatLatLng.
                    mHolder.cjCoordinates.setText(MarkerManager.formatLatLng(cj.getLocation()));
                    break;

                case MapItem.CT:
                    Site site = (Site) item;
                    // Site and cell icons are bitmaps built from the item, unlike the resource
                    // icons that tasks and joints use.
                    mHolder.icon.setImageBitmap(MarkerManager.createCellIcon(context, site));
                    mHolder.siteName.setText(site.getLabel());
                    // String.valueOf is used for the same resource-id reason as the counts above.
                    mHolder.siteId.setText(String.valueOf(site.getSiteId()));
                    mHolder.siteArea.setText(site.getArea());
                    break;

                case MapItem.CL:
                    Cell cell = (Cell) item;
                    mHolder.icon.setImageBitmap(MarkerManager.createSignalIcon(context, cell));
                    mHolder.cellName.setText(cell.getLabel());
                    mHolder.cellType.setText(cell.getKind());
                    mHolder.cellAzimuth.setText(String.valueOf(cell.getAzimuth()));
                    break;

                case MapItem.NT:
                    mHolder.mnCoordinates.setText(MarkerManager.formatLatLng(item.getLocation()));
                    break;


                default:
                    String name;
                    String details;
                    // In the generic row a local exchange shows its short name followed by its
                    // full name in parentheses, so short "A1" and name "North" give "A1 (North)".
                    // Its detail is whatever AppPreferences.getUserOpUnitName returns.
                    if (item.isLocalExchange()){
                        LocalExchange exchange = (LocalExchange)item;
                        name = exchange.getShortName() + " (" + exchange.getName() + ")";
                        details = AppPreferences.getUserOpUnitName(context);
                    } else {
                        name = item.getLabel();
                        details = item.getDetail();
                    }

                    mHolder.title.setText(name);
                    mHolder.parent.setText(item.getParentLabel());
                    mHolder.address.setText(details);
                    // indicators for coordinates and notes
                    if (item.loadCoordinates() && !item.isLocalExchange()
                            && !item.isCabinet() && !item.isFixedCable()) {
                        // The icon shows only when loadCoordinates() returns true and the item is
                        // not a local exchange, cabinet or fixed cable; loadCoordinates() is
                        // evaluated first on every bind.
                        mHolder.coordinatesIndicator.setVisibility(View.VISIBLE);
                    }else {
                        // INVISIBLE rather than GONE keeps the icon's space, so rows line up
                        // whether or not it shows.
                        mHolder.coordinatesIndicator.setVisibility(View.INVISIBLE);
                    }

                    if (item.isPersisted()){
                        // The notes indicator depends on isPersisted alone.
                        mHolder.notesIndicator.setVisibility(View.VISIBLE);
                    }else {
                        mHolder.notesIndicator.setVisibility(View.INVISIBLE);
                    }
            }
        }else {
            ElementViewHolder mHolder = (ElementViewHolder)holder;
            mHolder.title.setText(item.getLabel());
        }
    }


    public void clearItems() {
        // A new list is assigned instead of clearing the old one, so the list the caller passed in
        // is left untouched.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }


    public int replaceItems(List<MapItem> items) {
        // A null list is ignored: the current items stay and 0 is returned, the same value an
        // empty list gives, so the return value alone cannot tell the two apart.
        if (items == null) {
            return 0;
        }
        // Stored by reference like the constructor's list; the returned value is the new item
        // count.
        this.items = items;
        notifyDataSetChanged();
        return this.items.size();
    }


    /**
     * Has fields for every row type, but only the ones looked up for its display type are
     * non-null, so binding must touch only that set.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView title, parent, address;
        public ImageView coordinatesIndicator, notesIndicator, icon;
        /**
         * --- field task -----------------------------
         */
        public TextView tsName, tsAssign, tsApptText;
        public View tsApptSeparator;
        public ImageView tsApptIcon;
        /**
         * --- map note ----------------------------------
         *
         */
        public TextView mnCoordinates;

        /**
         * --- cable joint ----------------------------------
         */
        public TextView cjName, cjCoordinates;
        /**
         * --- box ----------------------------------
         */
        public TextView boxName, boxAddress;
        /**
         * --- cell site ------------------------------------
         */
        public TextView siteName, siteId, siteArea;
        /**
         * --- cell ----------------------------------
         */
        public TextView cellName, cellType, cellAzimuth;
        /**
         * --- dslam ----------------------------------
         */
        public TextView dslamName, dslamSite;
        /**
         * --- fixed cable ------------------------------------------
         */
        public TextView fcCode, fcBoxCount;
        /**
         * --- cabinet -----------------------------
         */
        public TextView cabName, cabAddress;
        /**
         * --- local_exchange ------------------------------
         */
        public TextView leName, leCode, tekCode, cabCount, fcCount;

        public ItemViewHolder(View v, int displayType) {
            super(v);
            // Looked up for every type, so each row layout needs the item_container id for the
            // click listener set at bind.
            container = v.findViewById(R.id.item_container);

            // These cases mirror onCreateViewHolder and onBindViewHolder; adding a type means
            // adding it in all three places.
            switch (displayType) {

                case MapItem.TS:
                    // Tasks, cable joints, sites and cells all use the item_icon id and so share
                    // the icon field.
                    icon = v.findViewById(R.id.item_icon);
                    tsName = v.findViewById(R.id.ts_name);
                    tsAssign = v.findViewById(R.id.ts_assign);
                    tsApptSeparator = v.findViewById(R.id.ts_appt_separator);
                    tsApptIcon = v.findViewById(R.id.ts_appt_icon);
                    tsApptText = v.findViewById(R.id.ts_appt);
                    break;

                case MapItem.LE:
                    leName = v.findViewById(R.id.le_name);
                    leCode = v.findViewById(R.id.le_code);
                    tekCode = v.findViewById(R.id.tek_code);
                    cabCount = v.findViewById(R.id.cab_count);
                    fcCount = v.findViewById(R.id.fc_count);
                    break;

                case MapItem.CB:
                    cabName = v.findViewById(R.id.cab_name);
                    cabAddress = v.findViewById(R.id.cab_address);
                    break;

                case MapItem.FC:
                    fcCode = v.findViewById(R.id.fc_code);
                    fcBoxCount = v.findViewById(R.id.fc_box_count);
                    cabName = v.findViewById(R.id.cab_name);
                    cabAddress = v.findViewById(R.id.cab_address);
                    break;

                case MapItem.DSLAM:
                    dslamName = v.findViewById(R.id.dslam_name);
                    dslamSite = v.findViewById(R.id.dslam_site);
                    break;

                case MapItem.BX:
                    boxName = v.findViewById(R.id.box_name);
                    boxAddress = v.findViewById(R.id.box_address);
                    break;

                case MapItem.CJ:
                    icon = v.findViewById(R.id.item_icon);
                    cjName = v.findViewById(R.id.cj_name);
                    cjCoordinates = v.findViewById(R.id.cj_coordinates);
                    break;

                case MapItem.CT:
                    icon = v.findViewById(R.id.item_icon);
                    siteName = v.findViewById(R.id.site_name);
                    siteId = v.findViewById(R.id.site_id);
                    siteArea = v.findViewById(R.id.site_area);
                    break;

                case MapItem.CL:
                    icon = v.findViewById(R.id.item_icon);
                    cellName = v.findViewById(R.id.cell_name);
                    cellType = v.findViewById(R.id.cell_type);
                    cellAzimuth = v.findViewById(R.id.cl_azimuth);
                    break;

                case MapItem.NT:
                    mnCoordinates = v.findViewById(R.id.mn_coordinates);
                    break;

                default:
                    title = v.findViewById(R.id.element_title);
                    parent = v.findViewById(R.id.element_parent);
                    address = v.findViewById(R.id.element_address);
                    coordinatesIndicator = v.findViewById(R.id.coordinates_indicator);
                    notesIndicator = v.findViewById(R.id.notes_indicator);
            }
        }
    }


    public static class ElementViewHolder extends RecyclerView.ViewHolder{
        public TextView title;

        protected ElementViewHolder(){
            super(null);
        }
    }


    /**
     * Receives the clicked view, the item and the position read at click time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, MapItem mapItem, int position);
    }
}
