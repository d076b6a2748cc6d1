/*
 * Calls PdfUtils' static helpers directly. The tests cover grouping a file list under directory
 * headers, recursive PDF scanning, collision-free output names, size and page-list formatting, job
 * id length, and job sorting and missing-file marking. Each test starts from TestSupport.reset.
 * The file tests create real files in app storage so the helpers read the actual disk.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PdfUtilsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Builds a bare SessionInfo with only a directory and a file name set.
     */
    private SessionInfo file(String directory, String name) {
        SessionInfo info = new SessionInfo();
        info.setDirectory(directory);
        info.setFileName(name);
        return info;
    }

    @Test
    public void headersGroupAdjacentFilesOfADirectory() {
        ArrayList<SessionInfo> grouped = PdfUtils.buildListWithHeaders(new ArrayList<>(Arrays.asList(
                file("/a", "1.pdf"), file("/a", "2.pdf"), file("/b", "3.pdf"))));
        // Two directories give two headers plus three files: one header comes before /a's two
        // files and another before /b's one. That gives the pattern true, false, false, true,
        // false.
        assertEquals(5, grouped.size());
        boolean[] headers = {true, false, false, true, false};
        for (int i = 0; i < 5; i++) {
            assertEquals(headers[i], grouped.get(i).isHeader());
        }
        assertEquals("/b", grouped.get(3).getDirectory());
        // An empty input yields null rather than an empty list.
        assertNull(PdfUtils.buildListWithHeaders(new ArrayList<SessionInfo>()));
    }

    @Test
    public void scanFindsOnlyPdfsInEveryFolder() throws Exception {
        File root = new File(app().getFilesDir(), "scan");
        // Of the three PDF-named files, one in a subfolder and two with upper- or mixed-case
        // extensions, the scan is expected to return exactly two; the text file is never among
        // them.
        TestSupport.pdf(new File(root, "x"), "a.pdf", 1);
        TestSupport.pdf(root, "b.PDF", 1);
        TestSupport.pdf(root, "c.Pdf", 1);
        new File(root, "d.txt").createNewFile();
        assertEquals(2, PdfUtils.scanPdfFiles(root, new ArrayList<SessionInfo>()).size());
    }

    @Test
    public void uniqueNamesCountPastEveryCollision() throws Exception {
        File output = PdfServiceClient.getOutputDirectory(app());
        assertEquals("a.pdf", PdfUtils.generateUniqueFileName("a.pdf", app()));
        new File(output, "a.pdf").createNewFile();
        new File(output, "a(1).pdf").createNewFile();
        // With a.pdf and a(1).pdf both taken, the counter moves past 1 to 2 and places the number
        // before the extension.
        assertEquals("a(2).pdf", PdfUtils.generateUniqueFileName("a.pdf", app()));
        // fileExists takes the bare name without .pdf, so "a" matches the a.pdf created above in
        // the output directory.
        assertTrue(PdfUtils.fileExists("a", app()));
        assertFalse(PdfUtils.fileExists("b", app()));

        // Once external storage is reported removed, the name generator returns null instead of a
        // name.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(PdfUtils.generateUniqueFileName("a.pdf", app()));
    }

    @Test
    public void sizesDatesAndSplitPointsAreFormatted() {
        // Sizes below 1024 stay in bytes. 1536 bytes, which is 1.5 KB, shows as "1 KB", and 2 MB
        // plus 5 bytes shows as "2 MB", so the fraction is dropped, not rounded up.
        assertEquals("1023 bytes", PdfUtils.formatFileSize(1023));
        assertEquals("1 KB", PdfUtils.formatFileSize(1536));
        assertEquals("2 MB", PdfUtils.formatFileSize(2 * 1024 * 1024 + 5));
        // Indices 0, 2 and 5 with offset 1 become the 1-based page list "1 3 6"; an empty list
        // gives null.
        assertEquals("1 3 6", PdfUtils.joinOffsetNumbers(new ArrayList<>(Arrays.asList(0, 2, 5)), 1));
        assertNull(PdfUtils.joinOffsetNumbers(new ArrayList<Integer>(), 1));
        // Job ids are always 55 characters long, and an unknown status code such as 42 gives empty
        // text.
        assertEquals(55, PdfUtils.generateJobId().length());
        assertEquals("", PdfUtils.getStatusText(42, app()));
    }

    @Test
    public void jobsSortByNameOrNewestFirstAndMissingFilesAreMarked() {
        ConversionJob b = new ConversionJob();
        b.setFileName("b.pdf");
        b.setFileDateInMillis(2);
        b.setStatus(4);
        b.setFilePath("/nowhere/b.pdf");
        ConversionJob a = new ConversionJob();
        a.setFileName("A.pdf");
        a.setFileDateInMillis(1);
        ArrayList<ConversionJob> jobs = new ArrayList<>(Arrays.asList(b, a));
        // The name sort puts A.pdf first; the date sort then puts b first, because it has the
        // larger millis (2).
        PdfUtils.sortJobsByName(jobs);
        assertEquals(a, jobs.get(0));
        PdfUtils.sortJobsByDate(jobs);
        assertEquals(b, jobs.get(0));

        // Neither file exists, since b's path points nowhere and a has no path. Both jobs get
        // status 6, whatever they held before, and the call returns true.
        assertTrue(PdfUtils.markMissingFiles(jobs));
        assertEquals(6, b.getStatus());
        assertEquals(6, a.getStatus());
    }
}
