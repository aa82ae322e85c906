package com.calveno.apps.myfield_cosmote.control;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.calveno.apps.myfield_cosmote.R;

import app.field.model.MapPin;

/**
 * This class implements a InfoWindowAdapter for the info windows when
 * user clicks on a pin.
 *
 */
public class PinInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

    /**
     * Must be an Activity, because getInfoWindow casts it to get the layout inflater.
     */
    private Context context;

    public PinInfoWindowAdapter(Context context){

        this.context = context;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // null lets the map use its default
        return null;
    }

    /**
     * The text names the marker's pin (its tag) by kind and name, e.g. "CAB: 308".
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // define the view of an infoWindow
        View v = ((Activity)context).getLayoutInflater().inflate(R.layout.pin_info_window,null);
        // define the text view inside the infoWindow
        TextView textView = v.findViewById(R.id.pin_info);
        // set the text of the infoWindow text view
        textView.setText(((MapPin) marker.getTag()).getSummary());

        return v;
    }
}
