package app.admin.users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.field.model.DatedItem;
import app.field.model.Dslam;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.ArrayList;

/**
 * The batteries tab of the tech department info dialog: the latest completed battery order of each
 * DSLAM. Its one action (code 100) asks for the orders again.
 */
public class NetElementTabFragment extends Fragment {

    private ListView recordsList;
    private PinInfoDialogFragment callback;
    private TabActionListener listener;

    public NetElementTabFragment() {
    }

    public NetElementTabFragment(PinInfoDialogFragment callback) {
        this.callback = callback;
    }

    public void setListener(TabActionListener listener) {
        this.listener = listener;
    }

    /**
     * Fills the list from the cached battery records: label, install date and DSLAM. Does nothing
     * until onCreateView has found the list view.
     */
    public void loadRecords() {

        // The list view exists only after onCreateView, so a call made before then does nothing.
        // The loadRecords call in onCreateView fills the list once the view is there.
        if (this.recordsList == null) return;

        ArrayList<String> rows = new ArrayList<>();
        for (DatedItem record : NetworkDataCache.getAllLatestRecords()) {
            Dslam dslam = record.resolveEntity();
            // Each row has up to three lines. The DSLAM line is left out when resolveEntity gives
            // null.
            rows.add(record.getLabel() + "\n" + record.getInstallDate()
                    + (dslam != null ? "\n" + dslam.getLabel() : ""));
        }
        // Every call builds a new adapter over a fresh list, so a reload replaces all rows.
        recordsList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_net_element_tab, container, false);

        this.recordsList = rootView.findViewById(R.id.net_element_listview);
        View refreshLayout = rootView.findViewById(R.id.net_element_refresh_layout);

        // The rows come from the cache straight away, before any refresh is asked for.
        loadRecords();

        refreshLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setListener must have been called before the first click, because the listener
                // is used without a check.
                listener.onAction(100, null);
            }
        });

        return rootView;
    }

    public interface TabActionListener {
        void onAction(int code, Object[] args);
    }
}
