package app.map.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Puts items on the map, joining those that lie within CLUSTER_DISTANCE screen pixels of each
 * other at the current zoom into one marker that shows their count. A lone item gets its own
 * marker with the icon the ItemIconProvider gives. Each marker carries its item (a cluster marker
 * its list of items) as tag. The activity forwards map marker clicks to onMarkerClick.
 */
public class MarkerClusterer<T extends ClusterItem> {

    /**
     * Compared with distances in world pixels at the current zoom, so this is a distance on
     * screen. The same items join at low zoom and split apart as the map zooms in.
     */
    private static final double CLUSTER_DISTANCE = 80;

    private final GoogleMap map;
    private final IconGenerator iconGenerator;
    private final ArrayList<T> items = new ArrayList<>();
    private final HashMap<Marker, List<T>> markers = new HashMap<>();
    private ItemIconProvider<T> itemIconProvider;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public MarkerClusterer(Context context, GoogleMap map) {
        this.map = map;
        this.iconGenerator = new IconGenerator(context);
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Removes the markers made before and adds the current ones for the map's zoom. Items are taken
     * in order; each one not yet placed gathers the unplaced items near it.
     */
    public void cluster() {
        // The markers of the last pass come off the map first, so each call leaves exactly one set
        // of markers.
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();

        // world size in pixels at this zoom (Web Mercator, 256 px tiles)
        double worldSize = 256 * Math.pow(2, map.getCameraPosition().zoom);
        int n = items.size();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            LatLng p = items.get(i).getPosition();
            double sin = Math.sin(Math.toRadians(p.latitude));
            // Longitude -180 to 180 maps to 0 to worldSize. For example, 23.7° at zoom 10
            // (worldSize 262144) gives about 148331.
            x[i] = (p.longitude / 360 + 0.5) * worldSize;
            // Mercator y grows southward from 0 at the top. Latitude 0 gives worldSize / 2, and
            // latitudes near ±90 grow without bound.
            y[i] = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        }

        boolean[] placed = new boolean[n];
        // The grouping is greedy and depends on item order. Each unplaced item gathers the later
        // unplaced items within reach of itself, not of a group centre. A group can therefore span
        // up to twice CLUSTER_DISTANCE.
        for (int i = 0; i < n; i++) {
            if (placed[i]) continue;
            List<T> group = new ArrayList<>();
            // j starts at i, so item i always joins its own group at distance 0. This keeps
            // group.get(0) valid.
            for (int j = i; j < n; j++) {
                if (!placed[j] && Math.hypot(x[j] - x[i], y[j] - y[i]) <= CLUSTER_DISTANCE) {
                    placed[j] = true;
                    group.add(items.get(j));
                }
            }
            // A cluster marker sits on its first item's position, not on the group's average.
            T first = group.get(0);
            Marker marker;
            if (group.size() == 1) {
                // Without a provider the icon is null and the map draws its default marker.
                BitmapDescriptor icon = itemIconProvider != null ? itemIconProvider.iconFor(first) : null;
                marker = map.addMarker(new MarkerOptions().position(first.getPosition())
                        .title(first.getTitle()).icon(icon));
                // The tag is the item itself, while a cluster's tag is its list. MainActivity
                // tells the two apart by tag type.
                marker.setTag(first);
            } else {
                String count = String.valueOf(group.size());
                marker = map.addMarker(new MarkerOptions().position(first.getPosition()).title(count)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(count))));
                marker.setTag(group);
            }
            // Only markers from this pass are keys, since the map was cleared above.
            markers.put(marker, group);
        }
    }

    /**
     * Hands a click on one of this clusterer's markers to the cluster or item listener.
     * @return true when the marker is one of its own
     */
    public boolean onMarkerClick(Marker marker) {
        // Markers from earlier passes and markers of other sources are not keys. They get false,
        // so the map applies its default click handling.
        List<T> group = markers.get(marker);
        if (group == null) return false;
        if (group.size() == 1) {
            if (clusterItemClickListener != null) clusterItemClickListener.onClusterItemClick(group.get(0));
        } else {
            if (clusterClickListener != null) clusterClickListener.onClusterClick(group);
        }
        return true;
    }

    public void setItemIconProvider(ItemIconProvider<T> itemIconProvider) {
        this.itemIconProvider = itemIconProvider;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        this.clusterItemClickListener = listener;
    }

    public interface ItemIconProvider<T> {
        BitmapDescriptor iconFor(T item);
    }

    public interface OnClusterClickListener<T> {
        void onClusterClick(Collection<T> items);
    }

    public interface OnClusterItemClickListener<T> {
        void onClusterItemClick(T item);
    }
}
