/*
 * Renders PDF pages to bitmaps on its own background thread and hands each result to a handler
 * supplied by the caller, keyed by a token. requestThumbnail records the latest page for a token
 * and posts a message. This thread renders that page, then the callback handler delivers it only
 * if the token still maps to the same page. The constructor opens the PdfRenderer, but handler
 * exists only after onLooperPrepared, so the thread must be started and prepared before requests.
 * quit releases the page, renderer and descriptor before stopping the thread.
 */
package com.cyvetix.pdfsplitter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ThumbnailRenderer<T> extends HandlerThread {

    /**
     * Maps each token to its most recently requested page. A new request for the same token
     * overwrites the entry, and delivery relies on that.
     */
    private ConcurrentMap<T, Integer> pendingRequests;
    private Handler callbackHandler;
    private Handler handler;
    private PdfRenderer renderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;
    private ThumbnailListener<T> listener;
    private Uri uri;
    private Context context;

    public ThumbnailRenderer(Handler callbackHandler, Uri uri, ParcelFileDescriptor fileDescriptor, Context context) throws IOException {
        super("ThumbnailRenderer");
        pendingRequests = new ConcurrentHashMap<T, Integer>();
        this.callbackHandler = callbackHandler;
        this.context = context;
        this.uri = uri;
        this.fileDescriptor = fileDescriptor;
        try {
            // An open failure is printed and passed on, so no renderer without a document is made.
            openRenderer();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void setListener(ThumbnailListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // 0 is the only message code; requestThumbnail posts it and cancelAll removes it.
                if (message.what == 0) {
                    @SuppressWarnings("unchecked")
                    T token = (T) message.obj;
                    renderAndDeliver(token);
                }
            }
        };
    }

    public void requestThumbnail(T token, int index) {
        pendingRequests.put(token, index);
        // handler is null until onLooperPrepared has run, so an earlier call throws
        // NullPointerException.
        handler.obtainMessage(0, token).sendToTarget();
    }

    private void renderAndDeliver(final T token) {
        try {
            // Reads the latest page at render time, so queued messages for one token all render
            // its newest page. After the first delivery removes the token, pageNumber is null,
            // unboxing throws, and the general catch drops the message.
            final Integer pageNumber = pendingRequests.get(token);
            // Null when the index is not below the page count, and the listener then receives
            // null.
            final Bitmap bitmap = renderPage(pageNumber);
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Deliver only if the request was not replaced in the meantime
                    if (pageNumber.equals(pendingRequests.get(token))) {
                        pendingRequests.remove(token);
                        listener.onThumbnailRendered(token, bitmap);
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.out_of_memory_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public boolean quit() {
        try {
            closeResources();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return super.quit();
    }

    public void cancelAll() {
        // Only queued messages are dropped; entries in pendingRequests stay.
        handler.removeMessages(0);
    }

    public interface ThumbnailListener<T> {
        public void onThumbnailRendered(T token, Bitmap thumbnail);
    }

    // Synchronized with renderPage, so quit on the UI thread waits for a render in progress.
    private synchronized void closeResources() throws IOException {
        if (currentPage != null) {
            try {
                currentPage.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        // The renderer is closed before the descriptor it reads from.
        renderer.close();
        fileDescriptor.close();
    }

    private void openRenderer() throws IOException {
        renderer = new PdfRenderer(fileDescriptor);
    }

    private synchronized Bitmap renderPage(int pageNumber) {
        Bitmap bitmap = null;
        if (renderer.getPageCount() > pageNumber) {
            // PdfRenderer allows one open page at a time, so the previous page is closed before
            // the next opens.
            if (currentPage != null) {
                currentPage.close();
            }
            currentPage = renderer.openPage(pageNumber);
            // The size is the page size in points at 4 bytes per pixel. A 612 by 792 page takes
            // 1,938,816 bytes.
            bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            // Null clip and transform render the whole page scaled to the bitmap.
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        return bitmap;
    }
}
