package com.calveno.apps.myfield_cosmote.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;

/**
 * Parent of the app's screens: shows the download progress that DataSyncManager reports.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * @param step 3 = all data are being requested, 4 = a block of data arrived
     */
    public void showProgress(boolean show, int step) {
        // The layout of every subclass must hold progress_bar and progress_text. They are looked
        // up on each call.
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        TextView progressText = findViewById(R.id.progress_text);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressText.setVisibility(show ? View.VISIBLE : View.GONE);
        // Other step values change only the visibility and leave the text as it was.
        if (step == 3) {
            progressText.setText(R.string.progress_requesting_data);
        } else if (step == 4) {
            // The record count is read at the time of the call.
            progressText.setText(getString(R.string.progress_records, DataSyncManager.getRecordCount()));
        }
    }
}
