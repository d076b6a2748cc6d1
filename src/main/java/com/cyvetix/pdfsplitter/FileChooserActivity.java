/*
 * Lists PDF files on external storage under directory headers and lets the user pick one. Each
 * onStart registers a receiver and scans storage on a background task that fills TaskStore, and
 * the list is shown from TaskStore when the scan ends. Picking a file builds a new ConversionJob
 * with a fresh id and stores it as TaskStore's current task. The activity then finishes with
 * RESULT_OK and the chosen path. While the screen is started, the receiver sets
 * ACTION_SHOW_NOTIFICATION broadcasts to RESULT_CANCELED.
 */
package com.cyvetix.pdfsplitter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class FileChooserActivity extends AppCompatActivity {

    private RecyclerView fileRecyclerView;
    private ProgressBar progressBar;
    private TextView noFilesTextView;
    private ArrayList<SessionInfo> fileList;

    /**
     * Sets the ordered broadcast from DownloadFileService to RESULT_CANCELED. It is registered
     * only between onStart and onStop.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("FileChooserActivity onCreate()");
        setContentView(R.layout.activity_file_chooser);
        progressBar = (ProgressBar) findViewById(R.id.filechooser_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        noFilesTextView = (TextView) findViewById(R.id.no_pdf_files_found);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        fileRecyclerView = (RecyclerView) findViewById(R.id.filechooser_activity_recycler_view);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the private permission reach this receiver. The register here must
        // stay paired with the unregister in onStop, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerReceiver(resultReceiver, filter, "com.cyvetix.pdfsplitter.PRIVATE", null);
        // Runs on the thread pool instead of the default serial executor, so other AsyncTasks do
        // not delay the scan. Because it runs in onStart, returning to the screen rescans storage.
        new FileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so no menu entries appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's Up button behaves like Back.
            case android.R.id.home:
                onBackPressed();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFileList() {
        // A new adapter is built over fileList each time. The adapter holds that list object
        // as-is.
        FileAdapter fileAdapter = new FileAdapter(fileList);
        fileRecyclerView.setAdapter(fileAdapter);
    }

    private class FileLoadTask extends AsyncTask<Void, Void, Void> {

        private boolean hasExternalStorage;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Filled by scanPdfFiles and then grouped by buildListWithHeaders.
            ArrayList<SessionInfo> tmpSavedList = new ArrayList<>();
            hasExternalStorage = isExternalStorageMounted();
            if (hasExternalStorage) {
                File dir = Environment.getExternalStorageDirectory();
                TaskStore.getInstance(FileChooserActivity.this).setFileList(PdfUtils.scanPdfFiles(dir, tmpSavedList));
                // The second call replaces the list set by the first. If storage is not
                // mounted, the store keeps whatever it held before.
                TaskStore.getInstance(FileChooserActivity.this).setFileList(PdfUtils.buildListWithHeaders(tmpSavedList));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setVisibility(View.INVISIBLE);
            // Read on the UI thread after the scan. If storage was not mounted, this may be an
            // earlier scan's list or null.
            fileList = TaskStore.getInstance(FileChooserActivity.this).getFileList();

            // A null or empty list leaves the RecyclerView without an adapter and shows the empty
            // message instead.
            if (fileList != null && fileList.size() > 0) {
                fileRecyclerView.setLayoutManager(new LinearLayoutManager(FileChooserActivity.this));
                showFileList();
            } else {
                noFilesTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A read-only mount also counts, since scanning only reads files.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            return true;
        }
        return false;
    }

    private class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {

        private ArrayList<SessionInfo> items;

        public FileAdapter(ArrayList<SessionInfo> items) {
            this.items = items;
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(FileChooserActivity.this);
            View view;

            // viewType 0 marks a directory header, matching getItemViewType.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.filechooser_directory_item, viewGroup, false);
            }
            else {
                view = inflater.inflate(R.layout.filechooser_item, viewGroup, false);
            }

            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FileViewHolder fileViewHolder, final int position) {

            // Directory headers only show the path and get no click listener.
            if(items.get(position).isHeader()) {
                //  Directory path
                fileViewHolder.pathTextView.setText(items.get(position).getDirectory());
            }
            else {
                //  File name
                String filename = items.get(position).getFileName().substring(0, items.get(position).getFileName().lastIndexOf('.'));
                // The file name must contain a '.', otherwise substring(0, -1) throws.
                // "report.v2.pdf" becomes "report.v2".
                fileViewHolder.nameTextView.setText(filename);
                //  File size
                fileViewHolder.sizeTextView.setText(items.get(position).getSize());

                // Captured as a final local so the click listener can use it after binding.
                final String directoryPath = items.get(position).getDirectory();

                fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // The extra has no extension. For example, directory /sdcard/Docs and
                        // shown name report.v2 give /sdcard/Docs/report.v2, while filepath below
                        // gives /sdcard/Docs/report.v2.pdf.
                        intent.putExtra("file_path", directoryPath + File.separator
                                + fileViewHolder.nameTextView.getText());
                        ConversionJob serviceJob = new ConversionJob();
                        // Keeps the full name with its extension, unlike the displayed name.
                        serviceJob.setFileName(items.get(position).getFileName());
                        serviceJob.setStatus(1);
                        serviceJob.setConversionStatus("RUNNING");
                        // Each selection gets a new job id, so picking the same file twice makes
                        // two distinct jobs.
                        serviceJob.setJobId(PdfUtils.generateJobId());

                        String filepath = directoryPath + File.separator
                                + fileViewHolder.nameTextView.getText() + ".pdf";

                        serviceJob.setFilePath(filepath);
                        File file = new File(serviceJob.getFilePath());
                        // File.length() returns 0 when the file does not exist, so an unmatched
                        // path yields size 0 rather than an error.
                        serviceJob.setFileSize(file.length());

                        Crashlytics.log("FileChooserActivity: file selected:");
                        Crashlytics.log("FileChooserActivity: filename:" + serviceJob.getFileName());
                        Crashlytics.log("FileChooserActivity: filesize:" + serviceJob.getFileSize());
                        Crashlytics.log("FileChooserActivity: filepath:" + serviceJob.getFilePath());

                        // The job itself is handed back through the TaskStore singleton. The
                        // result intent carries only the path.
                        TaskStore.getInstance(getApplicationContext()).setCurrentTask(serviceJob);

                        // setResult must come before finish for the caller to receive RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for headers and 1 for files, selecting the layout in onCreateViewHolder.
            return items.get(position).isHeader() ? 0 : 1;
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView;
        private TextView sizeTextView;
        private TextView pathTextView;

        public FileViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null for ids the inflated layout lacks. onBindViewHolder uses
            // pathTextView only for header rows and the other two views only for file rows.
            nameTextView = (TextView) itemView.findViewById(R.id.filename_textview);
            sizeTextView = (TextView) itemView.findViewById(R.id.filesize_textview);
            pathTextView = (TextView) itemView.findViewById(R.id.directory_path);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration made in onStart.
        unregisterReceiver(resultReceiver);
    }
}
