package app.map.marker;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Convex hull of map points (Andrew's monotone chain, longitude as x and latitude as y).
 */
public final class ConvexHull {

    private ConvexHull() {
    }

    /**
     * The hull vertices in counter-clockwise order, with the first vertex repeated at the end so
     * that a polyline through them closes the outline. Points lying on an edge are left out.
     */
    public static ArrayList<LatLng> convexHull(List<LatLng> points) {
        // The points are sorted in a copy, so the caller's list keeps its order.
        List<LatLng> sorted = new ArrayList<>(points);
        Collections.sort(sorted, new Comparator<LatLng>() {
            @Override
            public int compare(LatLng a, LatLng b) {
                int result = Double.compare(a.longitude, b.longitude);
                return result != 0 ? result : Double.compare(a.latitude, b.latitude);
            }
        });
        ArrayList<LatLng> hull = new ArrayList<>();
        // Fewer than 3 points are returned sorted, without the closing repeat of the first point.
        if (sorted.size() < 3) {
            hull.addAll(sorted);
            return hull;
        }
        // lower chain, left to right
        for (LatLng p : sorted) {
            // Using <= 0 also pops points with no turn. Points on an edge and repeated points
            // therefore drop out.
            while (hull.size() >= 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }
        // upper chain, right to left; it ends on the first point, which closes the outline
        int lowerSize = hull.size() + 1;
        // The loop starts at size - 2 because the last sorted point already ends the lower chain
        // and starts the upper one.
        for (int i = sorted.size() - 2; i >= 0; i--) {
            LatLng p = sorted.get(i);
            while (hull.size() >= lowerSize && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }
        return hull;
    }

    // z of (a - o) x (b - o); positive for a counter-clockwise turn o -> a -> b
    private static double cross(LatLng o, LatLng a, LatLng b) {
        // Worked example: o = (0,0), a = (1,0), b = (1,1) gives 1·1 − 0·1 = 1. That is positive, a
        // left (counter-clockwise) turn.
        return (a.longitude - o.longitude) * (b.latitude - o.latitude)
                - (a.latitude - o.latitude) * (b.longitude - o.longitude);
    }
}
