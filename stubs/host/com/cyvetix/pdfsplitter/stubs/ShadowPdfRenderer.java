// Stand-in for Android's PdfRenderer on the Robolectric host, where the real one has no native
// engine: this shadow opens the document with PDFBox, gives its page count and page sizes and
// renders pages into the Bitmap it is handed. Registered in robolectric.properties.
package com.cyvetix.pdfsplitter.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Read from the start without moving the descriptor, which callers share and close
        // themselves, as with the real renderer.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) >= 0) {
        }
        try {
            document = Loader.loadPDF(bytes.array());
        } catch (InvalidPasswordException e) {
            // Android's renderer throws this for a document that needs a password.
            throw new SecurityException(e);
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The index check matches Android's, but unlike Android this stub lets a second page open
        // before the first is closed and lets pages open after close(), where Android throws
        // IllegalStateException.
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{realRenderer, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle size() {
            return renderer.document.getPage(index).getCropBox();
        }

        // Sizes are in points, as the real renderer gives them.
        @Implementation
        protected int getWidth() {
            return (int) size().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) size().getHeight();
        }

        /** Renders the whole page scaled to the bitmap; clip and transform are not used here. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // renderMode and the bitmap's config are not checked here, while Android throws
            // IllegalArgumentException for a mode other than display or print or a bitmap that is
            // not ARGB_8888.
            try {
                BufferedImage image = new PDFRenderer(renderer.document).renderImage(index,
                        (float) destination.getWidth() / getWidth());
                int width = Math.min(image.getWidth(), destination.getWidth());
                int height = Math.min(image.getHeight(), destination.getHeight());
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                destination.setPixels(pixels, 0, width, 0, 0, width, height);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot render page " + index, e);
            }
        }

        @Implementation
        protected void close() {
        }
    }
}
