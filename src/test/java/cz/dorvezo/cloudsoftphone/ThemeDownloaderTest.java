/*
 * Tests ThemeDownloader against a local CloudServer. Every callback it offers appends to one event
 * list: progress percents, the completion flag and refused-certificate hostname/hash pairs. Tests
 * therefore read outcomes from the type and order of the last events. Downloads finish
 * asynchronously, so each test polls with CloudTest.await until the last event has the awaited
 * type. serve picks plain HTTP or HTTPS and must be called in every test, because tearDown stops
 * the server it creates.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import cloud.CloudServer;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloaderTest {
    private CloudServer mServer;
    private final ThemeDownloader mDownloader = new ThemeDownloader();
    /**
     * Holds Integer percents, Boolean completion results and String[] {hostname, hash} certificate
     * refusals, in arrival order.
     */
    private final List<Object> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mDownloader.setProgressCallback(percent -> mEvents.add(percent));
        mDownloader.setCompletionCallback(success -> mEvents.add(success));
        mDownloader.setCertificateListener((listener, hostname, hash) -> mEvents.add(new String[]{hostname, hash}));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void serve(boolean https) throws Exception {
        mServer = new CloudServer(https);
        CloudphoneContext.instance().cloudUrl.set(mServer.getBaseUrl());
    }

    private Object last() {
        // Returns null on an empty list, so await predicates can run before any event has arrived.
        return mEvents.isEmpty() ? null : mEvents.get(mEvents.size() - 1);
    }

    @Test
    public void downloadsTheThemeOfTheCloudId() throws Exception {
        serve(false);
        mDownloader.downloadTheme("demo-cloud", "softphone");
        CloudTest.await(() -> last() instanceof Boolean);
        assertEquals(true, last());
        // The event just before the completion flag is the final progress report of 100 percent.
        assertEquals(100, mEvents.get(mEvents.size() - 2));
        // The downloaded zip must be a readable archive with a theme.xml entry.
        try (ZipFile zip = new ZipFile(CloudphoneContext.getDownloadedThemeZip())) {
            assertTrue(zip.getEntry("theme.xml") != null);
        }
    }

    @Test
    public void unknownCloudIdFails() throws Exception {
        serve(false);
        mDownloader.downloadTheme("nobody", "softphone");
        CloudTest.await(() -> last() instanceof Boolean);
        // An unknown cloud id completes with false, and no theme zip is recorded.
        assertEquals(false, last());
        assertNull(CloudphoneContext.getDownloadedThemeZip());
    }

    @Test
    public void cancelledDownloadCallsNothingBack() throws Exception {
        serve(false);
        mDownloader.downloadTheme("demo-cloud", "softphone");
        // Cancelled straight after starting; the 300 ms sleep gives background work time, and
        // idling the main looper runs anything it posted, yet no event may appear.
        mDownloader.cancel();
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void refusedCertificateAsksAndTrustRetries() throws Exception {
        serve(true);
        mDownloader.downloadTheme("demo-cloud", "softphone");
        // Over HTTPS the first attempt stops at the certificate listener instead of completing.
        CloudTest.await(() -> last() instanceof String[]);
        String[] refused = (String[]) last();
        // The listener reports the host the server is reached on, together with the certificate
        // hash used below.
        assertEquals("127.0.0.1", refused[0]);
        assertNull(CloudphoneContext.getDownloadedThemeZip());

        // Trusting exactly the reported hostname and hash lets a fresh download over the same
        // server complete with true.
        mDownloader.addCertificateException(refused[0], refused[1]);
        mDownloader.downloadTheme("demo-cloud", "softphone");
        CloudTest.await(() -> last() instanceof Boolean);
        assertEquals(true, last());
    }
}
