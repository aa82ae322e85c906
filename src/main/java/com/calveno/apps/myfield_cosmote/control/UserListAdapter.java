package com.calveno.apps.myfield_cosmote.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.field.model.AppUser;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;

import java.util.ArrayList;

/**
 * Lists users with their name, base op unit, and pin count text. The badge is filled when
 * terms are accepted ("A") and outlined otherwise.
 */
public class UserListAdapter extends ArrayAdapter<AppUser> {
    private Context context;
    private ViewHolder holder;
    private ArrayList<AppUser> users;

    public UserListAdapter(Context context, int resource, ArrayList<AppUser> objects) {
        super(context, resource, objects);
        this.context = context;
        // Keeps its own copy; getView reads the superclass list, as getCount does, so later add or
        // clear calls on the ArrayAdapter show in the rows.
        users = new ArrayList<>(objects);
        AppPreferences.getUserId(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
        // findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_user, null);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.item_user_name);
            holder.infoView = convertView.findViewById(R.id.item_user_info);
            holder.measurementsView = convertView.findViewById(R.id.item_user_measurements_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(getItem(position).getFullName());
        holder.infoView.setText(getItem(position).getBaseOpUnit());
        // Called on the returned value, so a null getTermsAccepted throws here.
        if (getItem(position).getTermsAccepted().equals("A")) {
            holder.measurementsView.setBackground(context.getResources().getDrawable(R.drawable.shape_round_32_accent));
        } else {
            holder.measurementsView.setBackground(context.getResources().getDrawable(R.drawable.shape_round_32_outline));
        }
        holder.measurementsView.setText(getItem(position).getElementCount());
        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        TextView infoView;
        TextView measurementsView;
    }
}
