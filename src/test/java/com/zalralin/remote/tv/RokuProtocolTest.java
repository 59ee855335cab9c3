/*
 * Robolectric unit tests for the parsing and HTTP rules of RokuWifiDiscovery, RokuExControlClient
 * and MultipartUtility. Parsing is checked by passing strings straight to parse and
 * parseDeviceInfo. The search, the device-info query and the upload run against a RokuDevice
 * started once for the class on loopback addresses. Callbacks write into one-element arrays, which
 * are awaited with InstallerActivitiesTest.waitFor; it also runs work posted to the main looper.
 */
package com.zalralin.remote.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static com.zalralin.sideloadapp.test.activities.InstallerActivitiesTest.waitFor;

import com.zalralin.sideloadapp.test.network.MultipartUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import roku.RokuDevice;

/**
 * The rules the screens rest on: SSDP answers, device-info documents, the ECP query's failures and
 * MultipartUtility's body and status, the latter against the Roku stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RokuProtocolTest {
    private static RokuDevice standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // two answers with the same USN, as a device that answers twice
        standIn = RokuDevice.start("127.0.0.1:19100", "127.0.0.22", "Roku Express", "3900X", "SAME", "on",
                "127.0.0.23", "Roku Express", "3900X", "SAME", "on");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    public void ssdpAnswerRules() {
        // Header names match in any case, so cache-control, Location and usn fill maxAge, location
        // and uuid.
        RokuSearchResult result = RokuWifiDiscovery.parse("HTTP/1.1 200 OK\r\ncache-control: max-age=3600\r\n"
                + "st: roku:ecp\r\nLocation: http://10.0.0.5:8060/\r\nusn: uuid:roku:ecp:X1Y2\r\n\r\n");
        assertEquals("uuid:roku:ecp:X1Y2", result.uuid);
        assertEquals("http://10.0.0.5:8060/", result.location);
        assertEquals(3600, result.maxAge);
        assertEquals(200, result.resultCode);
        // A request line instead of a status line gives null, and so does an answer without USN.
        assertNull(RokuWifiDiscovery.parse("M-SEARCH * HTTP/1.1\r\nST: roku:ecp\r\nUSN: a\r\nLOCATION: b\r\n\r\n"));
        assertNull(RokuWifiDiscovery.parse("HTTP/1.1 200 OK\r\nLOCATION: http://10.0.0.5:8060/\r\n\r\n"));
    }

    @Test
    public void searchKeepsOneResultPerDevice() throws Exception {
        // Points the search at the port given to RokuDevice.start instead of the SSDP group.
        System.setProperty("roku.ssdp.address", "127.0.0.1:19100");
        List<RokuSearchResult> found = new ArrayList<>();
        boolean[] done = new boolean[1];
        new RokuWifiDiscovery(RuntimeEnvironment.getApplication()).searchForDevicesOnNetwork(data -> {
            found.addAll(data);
            done[0] = true;
        });
        waitFor(() -> done[0]);
        // Both answers carry uuid:roku:ecp:SAME, so only the first is kept.
        assertEquals(1, found.size());
        assertEquals("uuid:roku:ecp:SAME", found.get(0).uuid);
    }

    @Test
    public void deviceInfoRules() throws Exception {
        // udn is ignored, the spaces around 4800X are trimmed, and false leaves the flag off.
        RokuDeviceInfo info = RokuExControlClient.parseDeviceInfo("<?xml version=\"1.0\"?>\n<device-info>"
                + "<udn>x</udn><model-name>Roku Ultra</model-name>\n<model-number> 4800X </model-number>"
                + "<developer-enabled>false</developer-enabled></device-info>");
        assertEquals("Roku Ultra", info.modelName);
        assertEquals("4800X", info.modelNumber);
        assertFalse(info.isDeveloperEnabled());
        assertTrue(RokuExControlClient.parseDeviceInfo("<device-info><developer-enabled>true</developer-enabled></device-info>")
                .isDeveloperEnabled());
        // A wrong root and a document cut off inside model-name both throw instead of returning a
        // partial result.
        assertThrows(XmlPullParserException.class, () -> RokuExControlClient.parseDeviceInfo("<html><body>Not Found</body></html>"));
        assertThrows(XmlPullParserException.class, () -> RokuExControlClient.parseDeviceInfo("<device-info><model-name>"));
    }

    /**
     * Returns which callback ran: success with the model name, failure with the status code, or
     * error with the requested URL.
     */
    private static String query(String location) throws Exception {
        RokuSearchResult device = new RokuSearchResult();
        device.location = location;
        String[] outcome = new String[1];
        RokuExControlClient.connect(RuntimeEnvironment.getApplication(), device).queryDeviceInfo(new RokuExControlClient.DeviceInfoCallback() {
            public void onSuccess(RokuDeviceInfo info) {
                outcome[0] = "success " + info.modelName;
            }

            public void onFailure(Response response, Throwable throwable) {
                outcome[0] = "failure " + response.code();
            }

            public void onError(Request request, IOException exception) {
                outcome[0] = "error " + request.url();
            }
        });
        waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void deviceInfoQueryReportsSuccessFailureAndError() throws Exception {
        assertEquals("success Roku Express", query("http://127.0.0.22:8060/"));
        // This location makes the path /none/query/device-info, which is expected to answer 404
        // and so reach onFailure.
        assertEquals("failure 404", query("http://127.0.0.22:8060/none/"));
        assertEquals("error http://127.0.0.24:8060/query/device-info", query("http://127.0.0.24:8060/"));
    }

    @Test
    public void multipartSendsGivenFileUnderItsNameAndReturnsTheStatus() throws Exception {
        // Copies the bundled test_roku.zip to a real file so addFilePart takes its file branch.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "channel.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            RuntimeEnvironment.getApplication().getAssets().open("test_roku.zip").transferTo(out);
        }
        // A null Context is enough here because a given file never touches the assets, and
        // unused.zip is never read.
        MultipartUtility upload = new MultipartUtility("http://127.0.0.22/plugin_install", "UTF-8", null, "unused.zip");
        upload.addFormField("mysubmit", "install");
        upload.addFilePart("archive", zip);
        assertEquals(200, upload.getresponsecode());

        // With a null file, the asset roku_deploy.zip is sent under its own name; the test expects
        // status 400 for this request.
        upload = new MultipartUtility("http://127.0.0.22/plugin_install", "UTF-8", RuntimeEnvironment.getApplication(), "roku_deploy.zip");
        upload.addFilePart("archive", null);
        assertEquals(400, upload.getresponsecode());

        // The constructor already connects, so the failure comes before any part is added.
        assertThrows(IOException.class, () -> new MultipartUtility("http://127.0.0.24/plugin_install", "UTF-8", null, "a.zip"));
    }
}
