/*
 * Shows the stored jobs and routes the user from the open button to the chooser and then to the
 * split screen. onCreate wires the list and the button, records whether Google Play services are
 * installed, requests storage write permission and turns notification launch extras into a
 * Snackbar. The receiver lives only between onStart and onStop. Each broadcast rebuilds the list
 * from AppSettings, then picks a message from the action and the intent_status extra.
 */
package com.cyvetix.pdfsplitter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The launcher: lists the stored jobs with their status, opens the file chooser and then the split
 * screen for the chosen file, and reloads the list whenever a service reports a change.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult; any other request code, or a cancelled result, starts nothing.
     */
    private static final int REQUEST_CHOOSE_FILE = 1;

    private RecyclerView recyclerView;
    private AppSettings prefs;

    /**
     * Acts only while the activity is started. Every broadcast reloads the rows first and then
     * shows at most one Snackbar.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showJobs();
            // For the notification action, failed selects conversion_failed_c, and any other
            // value, including a missing extra, selects conversion_complete_l. For a refresh, only
            // failed, conversion_start and slow_conversion_start show a message; other statuses
            // just reload.
            String status = intent.getStringExtra("intent_status");
            if ("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION".equals(intent.getAction())) {
                // The open list shows the result, so no notification is posted over it.
                setResultCode(RESULT_CANCELED);
                showMessage("failed".equals(status) ? R.string.conversion_failed_c : R.string.conversion_complete_l);
            } else if ("failed".equals(status)) {
                showMessage(R.string.upload_failed);
            } else if ("conversion_start".equals(status) || "slow_conversion_start".equals(status)) {
                showMessage(R.string.file_is_converting);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        prefs = new AppSettings(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.open_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, FileChooserActivity.class), REQUEST_CHOOSE_FILE);
            }
        });

        // The services poll through Play services only where they are installed.
        boolean playServices;
        // getPackageInfo throws NameNotFoundException when the package is absent, and that
        // exception is what means not installed. The flag is stored again on every onCreate, so it
        // follows later installs and removals.
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            playServices = true;
        } catch (PackageManager.NameNotFoundException e) {
            playServices = false;
        }
        prefs.setPlayServicesAvailable(playServices);

        // Requested on each create while not yet granted. The answer is not awaited, so setup
        // carries on either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // The success extra wins when both are set; with neither, no message is shown.
        if (getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false)) {
            showMessage(R.string.conversion_complete_l);
        } else if (getIntent().getBooleanExtra("NETWORK_NOTIFICATION", false)) {
            showMessage(R.string.network_connection_dialog_text);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI");
        filter.addAction("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        // The PRIVATE permission means only senders holding it reach the receiver; both actions
        // share the one receiver.
        registerReceiver(refreshReceiver, filter, "com.cyvetix.pdfsplitter.PRIVATE", null);
        // Reloading on every start picks up jobs changed while the activity was stopped and no
        // broadcasts could arrive.
        showJobs();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FileChooserActivity left the chosen file in TaskStore as the current task.
        if (requestCode == REQUEST_CHOOSE_FILE && resultCode == RESULT_OK) {
            // Only a successful chooser result opens the split screen; the returned intent's data
            // is not read.
            startActivity(new Intent(this, SplitActivity.class));
        }
    }

    private void showMessage(int text) {
        Snackbar.make(recyclerView, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Reads the jobs, sorts them in place by the stored preference and installs a new adapter on
     * every call instead of updating the old one. The list is captured by the adapter.
     */
    private void showJobs() {
        final ArrayList<ConversionJob> jobs = prefs.getJobs();
        if (prefs.isSortByName()) {
            PdfUtils.sortJobsByName(jobs);
        } else {
            PdfUtils.sortJobsByDate(jobs);
        }
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Reuses the chooser's row layout: the job name goes in filename_textview and the
                // status text in filesize_textview.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filechooser_item, parent, false);
                // An anonymous subclass is used because ViewHolder is abstract. It holds no
                // fields, so each bind looks its text views up again.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.filename_textview)).setText(jobs.get(position).getFileName());
                ((TextView) holder.itemView.findViewById(R.id.filesize_textview))
                        .setText(PdfUtils.getStatusText(jobs.get(position).getStatus(), MainActivity.this));
            }

            @Override
            public int getItemCount() {
                return jobs.size();
            }
        });
    }
}
