/*
 * Shows the PDF of the current task as a grid of page thumbnails and lets the user mark split
 * points by long-pressing pages, then queues the split as an upload job. onStart opens the file
 * through PdfRenderer, sizes thumbnails from the first page and attaches a PageAdapter whose bound
 * holders ask a ThumbnailRenderer for bitmaps. Each new split point is kept in a sorted list, and
 * applySplitColors tints every page with the color of its segment. The split button either
 * proceeds at once for subscribed users or offers a purchase or free conversion. onDestroy stops
 * the thumbnail renderer before it closes the page, renderer and file descriptor.
 */
package com.cyvetix.pdfsplitter;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * PdfRenderer needs API 21, so the annotation tells lint to check the class against that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SplitActivity extends AppCompatActivity {

    /**
     * Either a file URI or a URI parsed from the task's path string, chosen in onCreate; it is
     * read through the content resolver.
     */
    private Uri fileUri;
    private int pageCount;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * Page 0, kept open after openPdf measures it and closed in closeResources.
     */
    private PdfRenderer.Page currentPage;

    private RecyclerView recyclerView;
    private PageAdapter adapter;

    private int screenWidth;
    private int screenHeight;

    private LinearLayout clearLayout;
    private RelativeLayout toolbarLayout;
    private LinearLayout splitActionLayout;
    private LinearLayout backMenu;
    private View.OnClickListener backClickListener;

    /**
     * Zero-based indices of pages that end a segment, kept in ascending order and without
     * duplicates by the long-click handler.
     */
    private ArrayList<Integer> splitPoints;
    /**
     * Eleven ARGB strings for Color.parseColor, handed out in turn by nextColor.
     */
    private ArrayList<String> colors;
    /**
     * One color string per page, filled by applySplitColors, so its size equals pageCount.
     */
    private ArrayList<String> pageColors;
    /**
     * Every holder ever bound, so split colors can be applied or cleared on views already on
     * screen; the set stops a recycled holder from being added twice.
     */
    private HashSet<PageAdapter.PageViewHolder> boundHolders;

    private boolean splitMode;
    /**
     * Position in colors of the next color to hand out, reset to 0 on each applySplitColors pass.
     */
    private int colorIndex;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * True when page 0 is taller than wide; it picks both the column count and the thumbnail
     * scaling.
     */
    private boolean portrait;

    private AppSettings prefs;
    private ThumbnailRenderer<PageAdapter.PageViewHolder> pageRenderer;

    private BillingHelper billingHelper;
    private BillingHelper.SetupFinishedListener setupListener;
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult billingResult, Purchase purchase) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        boundHolders = new HashSet<>();
        prefs = new AppSettings(SplitActivity.this);

        // The path comes from the task store's current task; any exception here, such as a missing
        // current task, ends the activity before any view setup.
        File file = null;

        try {
            file = new File(TaskStore.getInstance(SplitActivity.this).getCurrentTask().getFilePath());
        } catch (Exception e) {
            Toast.makeText(SplitActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A path that is not a regular file is used as a URI string; otherwise it is turned into a
        // file URI.
        if (!file.isFile())
            fileUri = Uri.parse(TaskStore.getInstance(SplitActivity.this).getCurrentTask().getFilePath());
        else
            fileUri = Uri.fromFile(new File(TaskStore.getInstance(SplitActivity.this).getCurrentTask().getFilePath()));

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        clearLayout = (LinearLayout) findViewById(R.id.clear_layout);
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        splitActionLayout = (LinearLayout) findViewById(R.id.split_action);
        backMenu = (LinearLayout) findViewById(R.id.back_menu);

        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        };

        backMenu.setOnClickListener(backClickListener);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        splitPoints = new ArrayList<>();
        colors = new ArrayList<>();

        // Segments past the eleventh reuse these colors from the start, because nextColor wraps.
        colors.add("#70B71C1C");
        colors.add("#70880E4F");
        colors.add("#704A148C");
        colors.add("#70E040FB");
        colors.add("#700D47A1");
        colors.add("#70006064");
        colors.add("#701B5E20");
        colors.add("#70827717");
        colors.add("#70F57F17");
        colors.add("#703E2723");
        colors.add("#70455A64");

        // The help dialog appears on each launch until the user ticks its checkbox, which stores
        // the choice in prefs.
        if (!prefs.isSplitSelectionInfo()) {
            LayoutInflater li = LayoutInflater.from(SplitActivity.this);
            View multipleSelectionLayout  = li.inflate(R.layout.multiple_selection_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(SplitActivity.this, R.style.AppCompatAlertDialogStyle);
            builder.setView(multipleSelectionLayout)
                    .setPositiveButton(getString(R.string.ok_i_understand), null);

            AlertDialog dialog = builder.create();
            dialog.show();

            CheckBox multipleSelectionCheck = (CheckBox) multipleSelectionLayout.findViewById(R.id.checkbox_multiple_selection);
            multipleSelectionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    prefs.setSplitSelectionInfo(checked);
                }
            });
        }

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        billingHelper = new BillingHelper(getApplicationContext(), base64EncodedPublicKey);
        setupListener = new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                // Setup failures are ignored here
                if (!billingResult.isSuccess()) {
                }
            }
        };

        // A setup failure only shows a toast; the purchase button later retries setup if it is
        // still not done.
        try {
            billingHelper.startSetup(setupListener);
        } catch (Exception e) {
            Toast.makeText(SplitActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called from onStart, so the Handler below is bound to the main thread's looper.
     */
    public void openPdf() {
        try {
            Handler handler = new Handler();
            openRenderer();
            // openRenderer leaves pdfRenderer null and has already called finish when PdfRenderer
            // cannot be created, so nothing more is set up.
            if (pdfRenderer == null) return;

            pageCount = pdfRenderer.getPageCount();

            if (currentPage != null) {
                currentPage.close();
            }

            // Only the first page is opened, and its size is used for every thumbnail in the grid.
            currentPage = pdfRenderer.openPage(0);

            int width = currentPage.getWidth();
            int height = currentPage.getHeight();

            if (height > width) {
                portrait = true;
                // A page wider than a column is scaled down to it. A narrower page keeps its own
                // size.
                if (screenWidth / 3 < width) {
                    // Example for a 1080 px wide screen and a 612 by 792 page: 1080 / 3 = 360 is
                    // under 612, scale = 1836 / 1080 = 1.7, so the thumbnail is 360 by (int)(792 /
                    // 1.7) = 465.
                    float scale = ((float) width * 3) / screenWidth;
                    thumbWidth = screenWidth / 3;
                    thumbHeight = (int) (height / scale);
                } else {
                    thumbWidth = width;
                    thumbHeight = height;
                }
            } else {
                portrait = false;
                // Landscape pages share two columns; a 792 by 612 page on a 1080 px screen gives
                // scale 1584 / 1080 ≈ 1.467 and a 540 by 417 thumbnail.
                if (screenWidth / 2 < width) {
                    float scale = ((float) width * 2) / screenWidth;
                    thumbWidth = screenWidth / 2;
                    thumbHeight = (int) (height / scale);
                } else {
                    thumbWidth = width;
                    thumbHeight = height;
                }
            }

            pageRenderer = new ThumbnailRenderer<>(handler, fileUri, fileDescriptor, SplitActivity.this);
            pageRenderer.setListener(new ThumbnailRenderer.ThumbnailListener<PageAdapter.PageViewHolder>() {
                @Override
                public void onThumbnailRendered(PageAdapter.PageViewHolder pageViewHolder, Bitmap bitmap) {
                    pageViewHolder.pageImage.setImageBitmap(bitmap);
                    // Fades the loading frame out over 200 ms; onBindViewHolder resets its alpha
                    // to 1 so a recycled holder covers the old bitmap again.
                    ObjectAnimator animator = ObjectAnimator
                    .ofFloat(pageViewHolder.loadingFrame, "alpha", 1, 0);
                    animator.setDuration(200);
                    animator.start();
                }
            });

            pageRenderer.start();
            pageRenderer.getLooper();

            adapter = new PageAdapter(pageCount);

            GridLayoutManager layoutManager;

            // The column counts match the divisors used for thumbWidth above, so one row fills the
            // screen width.
            if (portrait) {
                layoutManager = new GridLayoutManager(SplitActivity.this, 3);
            } else {
                layoutManager = new GridLayoutManager(SplitActivity.this, 2);
            }

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(SplitActivity.this, getString(R.string.cannot_open), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The first start opens the PDF. The renderer, thumbnail thread and adapter are kept until
     * onDestroy releases them, so a later start reuses them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (pdfRenderer == null) openPdf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // pageRenderer is only created after the PdfRenderer opened, so when it exists,
        // pdfRenderer and fileDescriptor are non-null for closeResources.
        if (pageRenderer != null) {
            // Pending thumbnail work is cancelled and the renderer quit before the PdfRenderer and
            // descriptor it was given are closed.
            pageRenderer.cancelAll();
            pageRenderer.quit();

            try {
                closeResources();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void closeResources() throws IOException {
        // The open page has to be closed before the PdfRenderer that owns it.
        if (currentPage != null) currentPage.close();
        pdfRenderer.close();
        fileDescriptor.close();
    }

    private void openRenderer() throws FileNotFoundException {

        // Throws FileNotFoundException to openPdf when the URI cannot be opened for reading.
        fileDescriptor = getContentResolver().
        openFileDescriptor(fileUri, "r");

        // On failure the activity is finished but pdfRenderer stays null, which openPdf checks
        // right after this call.
        try {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        } catch (SecurityException e) {
            Toast.makeText(SplitActivity.this, getString(R.string.cannot_open), Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(SplitActivity.this, getString(R.string.cannot_open), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Rebuilds pageColors from scratch on each call so that colors follow the current split
     * points, then recolors each bound holder by its pageIndex.
     */
    public void applySplitColors() {
        splitMode = true;

        // Only long clicks call this, right after adding a split point, so the list is non-empty
        // there.
        if (splitPoints.size() < 1 || pageCount == 0) return;

        pageColors = new ArrayList<>();
        colorIndex = 0;

        String currentColor = nextColor();

        int i = 0;

        // Each page takes the color of the segment it belongs to; a new color starts after each split point
        for (int page = 0; page < pageCount; page++) {

            // Requires splitPoints sorted ascending, because i only moves forward. Example with 5
            // pages and points [1, 3]: pages 0 and 1 get the first color, pages 2 and 3 the
            // second, page 4 the third, since a split page is the last page of its segment.
            if (splitPoints.size() > i && page == splitPoints.get(i)) {

                pageColors.add(currentColor);
                currentColor = nextColor();

                i++;
            } else {
                pageColors.add(currentColor);
            }
        }

        for (PageAdapter.PageViewHolder holder : boundHolders) {
            holder.colorFrame.setVisibility(View.VISIBLE);
            holder.colorFrame.setBackgroundColor(Color.parseColor(pageColors.get(holder.pageIndex)));
        }
    }

    /**
     * Returns colors in order and wraps to the first after the last, so each call advances
     * colorIndex by one.
     */
    public String nextColor() {

        if (colorIndex == colors.size())
            colorIndex = 0;

        return colors.get(colorIndex++);
    }

    public void proceedWithSplit() {

        // Without a connection or a current task only a toast is shown, and the split points stay
        // for another try.
        if (PdfUtils.isNetworkAvailable(getApplicationContext())) {
            if (TaskStore.getInstance(SplitActivity.this).getCurrentTask() != null) {
                // The task is added both to the task list and to the uploading-task list. It is
                // saved to prefs before the upload service starts.
                TaskStore.getInstance(SplitActivity.this).getTasks().add(TaskStore.getInstance(SplitActivity.this).getCurrentTask());
                TaskStore.getInstance(SplitActivity.this).getUploadingTasks().add(TaskStore.getInstance(SplitActivity.this).getCurrentTask());
                // The zero-based split indices are handed to PdfUtils.joinOffsetNumbers with an
                // offset argument of 1, and the same string is stored on the store and on the
                // task.
                TaskStore.getInstance(SplitActivity.this).setSplitPages(PdfUtils.joinOffsetNumbers(splitPoints, 1));
                TaskStore.getInstance(SplitActivity.this).getCurrentTask().setPageNumbers(PdfUtils.joinOffsetNumbers(splitPoints, 1));

                prefs.addJob(TaskStore.getInstance(getApplicationContext()).getCurrentTask());
                prefs.addUploadingJob(TaskStore.getInstance(getApplicationContext()).getCurrentTask());
                // These flags are set before the service starts, so the upload begins with the
                // task marked in process and not canceled.
                prefs.setFileCanceled(false);
                prefs.setFileInProcess(true);

                startService(UploadFileService.getStartIntent(SplitActivity.this));

                Intent intent = new Intent(SplitActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole back stack with MainActivity, so
                // back cannot return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                finish();
            } else {
                Toast.makeText(SplitActivity.this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(SplitActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers a purchase or a free conversion; both buttons dismiss the dialog, and the free one
     * calls proceedWithSplit.
     */
    public void showPurchaseDialog() {
        LayoutInflater li = LayoutInflater.from(SplitActivity.this);
        View splitDialogLayout = li.inflate(R.layout.free_conversion_layout3, null);
        LinearLayout purchaseLayout = (LinearLayout) splitDialogLayout.findViewById(R.id.dialog_purchase);
        TextView purchaseTextView = (TextView) splitDialogLayout.findViewById(R.id.dialog_purchase_price);
        LinearLayout freeConversionLayout = (LinearLayout) splitDialogLayout.findViewById(R.id.dialog_free_conversion);

        // A null price leaves the layout's own text in the price view.
        String price = TaskStore.getInstance(SplitActivity.this).getPrice();

        if (price != null) {
            purchaseTextView.setText(price);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SplitActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setView(splitDialogLayout);

        final AlertDialog dialog = builder.create();
        // The transparent window background lets the inflated layout draw its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        if (price != null) {
            purchaseTextView.setText(price);
        }

        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The purchase flow starts only once billing setup is marked done; otherwise
                    // setup is started again and the user is told the service is unavailable.
                    if (billingHelper != null && billingHelper.setupDone) {

                        billingHelper.launchPurchaseFlow(SplitActivity.this, "com.cyvetix.pdfsplitter.lifetime", 202, purchaseListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                        .putCustomAttribute("Purchase", "Free dialog"));

                    } else {
                        billingHelper.startSetup(setupListener);
                        Toast.makeText(SplitActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(SplitActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }

                dialog.dismiss();
            }
        });

        freeConversionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                proceedWithSplit();

                dialog.dismiss();
            }
        });
    }

    /**
     * Shows one grid cell per PDF page; cells are sized from thumbWidth and thumbHeight and tinted
     * from pageColors while splitMode is on.
     */
    public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

        private int pageCount;

        public PageAdapter(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View pageItem = inflater.inflate(R.layout.pdf_page_item, parent, false);
            return new PageViewHolder(pageItem);
        }

        @Override
        public void onBindViewHolder(PageViewHolder pageViewHolder, final int position) {
            // The ThumbnailRenderer calls back with the bitmap for this holder, which the listener
            // set in openPdf shows and then fades in.
            pageRenderer.requestThumbnail(pageViewHolder, position);

            pageViewHolder.pageLayout.getLayoutParams().width = thumbWidth;
            pageViewHolder.pageLayout.getLayoutParams().height = thumbHeight;

            pageViewHolder.loadingFrame.setVisibility(View.VISIBLE);
            pageViewHolder.loadingFrame.setAlpha(1.0f);
            pageViewHolder.pageNumText.setText(String.valueOf(position + 1));
            // pageIndex is updated on each bind, so applySplitColors colors a recycled holder by
            // the page it now shows.
            pageViewHolder.pageIndex = position;

            boundHolders.add(pageViewHolder);

            if (splitMode) {
                pageViewHolder.colorFrame.setVisibility(View.VISIBLE);
                // pageColors is filled whenever splitMode is on after a split point was added, and
                // it has one entry per position.
                pageViewHolder.colorFrame.setBackgroundColor(Color.parseColor(pageColors.get(position)));
            } else {
                pageViewHolder.colorFrame.setVisibility(View.GONE);
            }

            pageViewHolder.pageLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // A split after the last page would leave no page for the next segment, so it
                    // is refused.
                    if (position == SplitActivity.this.pageCount - 1) {
                        Toast.makeText(SplitActivity.this, "Cannot add a split point after the last page.", Toast.LENGTH_LONG).show();
                        return true;
                    }

                    boolean shouldAdd = true;

                    // A page that is already a split point is ignored, so a second long press on
                    // it changes nothing.
                    for (int i = 0; i < splitPoints.size(); i++) {
                        if (position == splitPoints.get(i)) {
                            shouldAdd = false;
                        }
                    }

                    if (shouldAdd) {
                        splitPoints.add(position);

                        // Sorting keeps the ascending order that applySplitColors needs. Unsorted
                        // points [3, 1] would match page 3 first and then never reach 1 again, so
                        // the split at page 1 would be lost.
                        Collections.sort(splitPoints, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Integer integer1 = (Integer) o1;
                                Integer integer2 = (Integer) o2;

                                return compareIntegers(integer1, integer2);
                            }

                            public int compareIntegers(Integer integer1, Integer integer2) {
                                if (integer1 == integer2)
                                    return 0;
                                else
                                    return (integer1 > integer2) ? 1 : -1;
                            }
                        });

                        // Coloring comes first, then the clear and split buttons appear and
                        // replace the back menu while split points exist.
                        applySplitColors();

                        clearLayout.setVisibility(View.VISIBLE);

                        splitActionLayout.setVisibility(View.VISIBLE);
                        backMenu.setOnClickListener(null);
                        backMenu.setVisibility(View.GONE);

                        // Clearing empties splitPoints and leaves splitMode off, hides every bound
                        // color frame, and restores the back menu and its listener; pageColors
                        // stays but is unused until the next split point.
                        clearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                splitPoints.clear();
                                splitMode = false;
                                clearLayout.setVisibility(View.GONE);
                                splitActionLayout.setVisibility(View.GONE);
                                backMenu.setVisibility(View.VISIBLE);
                                backMenu.setOnClickListener(backClickListener);

                                for (PageViewHolder pageViewHolder : boundHolders) {
                                    pageViewHolder.colorFrame.setVisibility(View.GONE);
                                }
                            }
                        });

                        splitActionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Subscribed users split at once; everyone else gets the dialog
                                // with the purchase and free-conversion choices.
                                if (prefs.isUserSubscribed()) {
                                    proceedWithSplit();
                                } else {
                                    showPurchaseDialog();
                                }
                            }
                        });
                    }

                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return pageCount;
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {

            private ImageView pageImage;
            private TextView pageNumText;
            private FrameLayout loadingFrame;
            private RelativeLayout pageLayout;
            private FrameLayout colorFrame;
            /**
             * Zero-based page shown by this holder, set on each bind and used to look up its color
             * in pageColors.
             */
            private int pageIndex;

            public PageViewHolder(View itemView) {
                super(itemView);

                pageNumText = (TextView) itemView.findViewById(R.id.pdf_page_num);
                pageImage = (ImageView) itemView.findViewById(R.id.pdf_image);
                loadingFrame = (FrameLayout) itemView.findViewById(R.id.loading_frame);
                pageLayout = (RelativeLayout) itemView.findViewById(R.id.pdf_page_layout);
                colorFrame = (FrameLayout) itemView.findViewById(R.id.coloring_frame);
            }
        }
    }
}
