/*
 * Checks SoapRequestBuilder's output against an exact envelope string, and PdfServiceClient's
 * return values when a call cannot succeed. The client calls run first against a running
 * ConversionServer with an unknown task, and then again after the server is stopped. Every call is
 * expected to return null or false rather than throw.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.cyvetix.pdfsplitter.stubs.ConversionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The SOAP envelope and the client's failure values. */
@RunWith(RobolectricTestRunner.class)
public class SoapTest {

    @Test
    public void envelopeNestsTagsInTheTargetNamespace() {
        // openTag and closeTag nest like a stack, each closeTag ending the most recent open tag.
        // The namespace URI gets a trailing slash, and every element gets the tem prefix.
        String xml = new SoapRequestBuilder().beginEnvelope("urn:x").openTag("Op").openTag("In")
                .addElement("a", "1").closeTag().closeTag().endEnvelope().toString();
        assertEquals("<soapenvm:Envelope xmlns:soapenvm=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"urn:x/\">"
                + "<soapenvm:Header/><soapenvm:Body><tem:Op><tem:In><tem:a>1</tem:a></tem:In></tem:Op>"
                + "</soapenvm:Body></soapenvm:Envelope>", xml);
    }

    @Test
    public void clientGivesFailureValuesForAnUnknownTaskOrAServerThatIsDown() throws Exception {
        TestSupport.reset();
        PdfServiceClient client = new PdfServiceClient(app());
        ConversionJob job = new ConversionJob();
        job.setFilePath(TestSupport.pdf(new File(Environment.getExternalStorageDirectory(), "Docs"), "a.pdf", 1).getPath());
        job.setFileUrl("http://127.0.0.1:8642/parts/none/1.pdf");

        ConversionServer server = new ConversionServer(8642);
        server.start();
        // The server is stopped in finally so the port is freed even if an assertion fails, and so
        // the calls after it meet a server that is down.
        try {
            assertNull(client.getTaskStatus("unknown", null));
            assertFalse(client.uploadDocument(job, "unknown"));
            assertFalse(client.downloadFile(job));
        } finally {
            server.stop();
        }
        assertNull(client.registerTask("token"));
        assertFalse(client.splitDocument("2", null, null, "0", "unknown"));
        assertNull(client.getTaskStatus("unknown", null));
        assertFalse(client.downloadFile(job));
    }
}
