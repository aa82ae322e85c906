/*
 * Helpers that drive the map screen under Robolectric as a user would, then read back what it
 * shows. Most of them act on a view and then drain the main looper with idle, so that posted work
 * such as marker clicks, dialog shows and pager changes has run before the caller reads the
 * result. RecyclerView and ViewPager are first given a fixed size with layOut, because without a
 * layout pass they create no view holders or pages. Text is read by flattening a view tree with
 * texts.
 */
package com.calveno.apps.myfield_cosmote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import app.field.model.MapPin;
import app.map.marker.MarkerManager;

/** Taps on the map screen as a user makes them: drawer items, markers, list rows, info dialog tabs. */
public final class MapTestSupport {

    private MapTestSupport() {
    }

    /** Zooms to the marker of the given key (as the user would) and taps it, or the cluster holding it. */
    public static Marker tapMarker(String markerKey, float zoom) {
        // The key must already be registered with MarkerManager; getPosition is called on whatever
        // it returns, so an unknown key fails here rather than at the loop.
        MapPin pin = MarkerManager.getMarker(markerKey);
        GoogleMap map = MainActivity.getGoogleMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pin.getPosition(), zoom));
        idle();
        // Loops over a copy of the marker list, so markers that the click handler adds or removes
        // cannot disturb the iteration.
        for (Marker marker : new ArrayList<>(map.getMarkers())) {
            // A marker matches when its tag is this same pin instance, or a list holding it (the
            // form a cluster marker carries); the first match is clicked through the map's
            // registered OnMarkerClickListener, since no real touch reaches the map.
            if (marker.getTag() == pin || marker.getTag() instanceof List && ((List<?>) marker.getTag()).contains(pin)) {
                map.getListener(GoogleMap.OnMarkerClickListener.class).onMarkerClick(marker);
                idle();
                return marker;
            }
        }
        throw new AssertionError("no marker for " + markerKey);
    }

    /** The texts of each row of the list under the map. */
    public static List<String> rows(MainActivity main) {
        // Rows are read only from view holders that exist after a 1080 by 4000 layout; if the list
        // had more items than fit, findViewHolderForAdapterPosition would return null and the loop
        // would throw.
        RecyclerView list = layOut(main.findViewById(R.id.items_list));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        return rows;
    }

    public static void clickRow(MainActivity main, int position) {
        RecyclerView list = layOut(main.findViewById(R.id.items_list));
        // The click goes to the row's item_container child, not to the whole item view.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_container).performClick();
        idle();
    }

    /** Taps the label under the map (it opens the info dialog). */
    public static DialogFragment openLabel(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.label_container)).getChildAt(0).performClick();
        idle();
        // Returns whatever fragment is registered under the tag "pinInfo", so a label that opened
        // nothing under that tag gives null.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("pinInfo");
    }

    /** The view of the tab at the given position of the tabbed info dialog. */
    public static View tab(DialogFragment dialog, int position) {
        ViewPager pager = dialog.getView().findViewById(R.id.view_pager);
        // Selecting the page and then laying out the pager lets the adapter create that page; the
        // view returned is that of the fragment getItem gives for the position.
        pager.setCurrentItem(position);
        layOut(pager);
        idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    public static CameraUpdate at(double latitude, double longitude) {
        // Zoom 16 is fixed here, unlike tapMarker, which takes its zoom as an argument.
        return CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);
    }

    /** Position of the first row holding the text. */
    public static int indexOf(List<String> rows, String text) {
        // Matching is by substring, so "K10" would match both "CAB: K101" and "K102"; when no row
        // matches, the test fails with every row listed in the message.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            // Each TextView adds its text and one space, in depth-first order, which is why
            // expected rows such as "CAB: K102 " end in a space; views that are neither TextView
            // nor ViewGroup add nothing.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The first view of the given class under root. */
    public static <V extends View> V first(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // Searches depth-first, with the root checked before its children, and returns null when
        // nothing under root is of the type.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <V extends View> V layOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // The same fixed size is used for every view, whatever its real place on screen.
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    public static void idle() {
        // Runs only tasks already queued on the main looper and does not wait for other threads,
        // which is why callers use waitFor for results of network requests.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
