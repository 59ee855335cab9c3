/*
 * End-to-end Robolectric tests of RokuDeviceListActivity, its install sheet,
 * FullScreenVideoActivity and SelectFileActivity. A RokuDevice is started once for the class on a
 * loopback SSDP port, and the roku.ssdp.address property points the app's search there. System.out
 * is captured so that installs can be checked by text. The helpers build on each other: open sets
 * Wi-Fi and starts the list screen; listed waits for two rows and lays them out; row picks one by
 * model name; openSheet clicks it to get the install dialog.
 */
package com.zalralin.sideloadapp.test.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.purple.easy.installer.R;
import com.zalralin.sideloadapp.test.utils.AppStrings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import roku.RokuDevice;

/**
 * Each use of the three screens, from its start, against the Roku stand-in: 127.0.0.12 with
 * developer mode on, 127.0.0.13 with it off.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerActivitiesTest {
    /**
     * Tests that search elsewhere set the property back to this value in finally.
     */
    static final String SSDP = "127.0.0.1:19000";
    private static final PrintStream out = System.out;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static RokuDevice standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Redirected before anything starts, so no printed line is missed.
        System.setOut(new PrintStream(printed, true));
        System.setProperty("roku.ssdp.address", SSDP);
        standIn = RokuDevice.start(SSDP, "127.0.0.12", "Roku Express", "3900X", "DEV1", "on",
                "127.0.0.13", "Roku Ultra", "4800X", "NODEV", "off");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
        System.setOut(out);
    }

    /**
     * Polls up to 200 times, 50 ms apart, about ten seconds in all. Each round idles the main
     * looper so posted callbacks and UI updates run. The final assert fails the test if the
     * condition never held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The shadow Wi-Fi state is set before setup runs the activity through create, start and
     * resume, so the activity sees it from its start.
     */
    private static RokuDeviceListActivity open(boolean wifi) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return Robolectric.buildActivity(RokuDeviceListActivity.class).setup().get();
    }

    private static RecyclerView listed(RokuDeviceListActivity activity, RecyclerView.Adapter<?> before) throws Exception {
        RecyclerView list = activity.findViewById(R.id.list_view1);
        // Waits for an adapter other than before that holds both devices; passing the old adapter
        // waits for the one a refresh installs.
        waitFor(() -> list.getAdapter() != before && list.getAdapter().getItemCount() == 2);
        // RecyclerView creates row views only during layout, so without measure and layout
        // getChildCount would be zero; 1080 by 1920 leaves room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Matches on the roku_modelName text and fails the test, naming the model, if no laid-out row
     * shows it.
     */
    private static View row(RecyclerView list, String modelName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (modelName.equals(((TextView) row.findViewById(R.id.roku_modelName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(modelName + " not listed");
    }

    /**
     * Starts a fresh list screen on Wi-Fi, clicks the named row and returns the dialog that the
     * click opened.
     */
    private static Dialog openSheet(String modelName) throws Exception {
        row(listed(open(true), null), modelName).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachDeviceAndSearchesAgainOnRefresh() throws Exception {
        RokuDeviceListActivity activity = open(true);
        RecyclerView list = listed(activity, null);
        for (String[] device : new String[][]{{"Roku Express", "3900X", "DEV1"}, {"Roku Ultra", "4800X", "NODEV"}}) {
            View row = row(list, device[0]);
            assertEquals(device[1], ((TextView) row.findViewById(R.id.roku_modelNumber)).getText().toString());
            // The roku_location view is expected to show the fourth start value, DEV1 or NODEV.
            assertEquals(device[2], ((TextView) row.findViewById(R.id.roku_location)).getText().toString());
            // The device with developer mode on shows disable_developermode, and the other shows
            // enable_developermode.
            assertEquals(device[2].equals("DEV1") ? R.drawable.disable_developermode : R.drawable.enable_developermode,
                    shadowOf(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
        }
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh empties the list at once; listed then waits for a new adapter holding both rows
        // again.
        assertEquals(0, list.getAdapter().getItemCount());
        listed(activity, list.getAdapter());
    }

    @Test
    public void deviceThatDoesNotAnswerItsDeviceInfoIsLeftOutAndTheWaitEnds() throws Exception {
        try (DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 19010))) {
            System.setProperty("roku.ssdp.address", "127.0.0.1:19010");
            RokuDeviceListActivity activity = open(true);
            DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
            // Blocks until the activity's M-SEARCH arrives; both answers go back to the address it
            // came from.
            ssdp.receive(search);
            for (String ip : new String[]{"127.0.0.12", "127.0.0.14"}) {
                byte[] answer = ("HTTP/1.1 200 OK\r\nUSN: uuid:roku:ecp:" + ip + "\r\nLOCATION: http://" + ip + ":8060/\r\n\r\n").getBytes();
                ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
            }
            waitFor(() -> !activity.searchDialog.isShowing());
            assertEquals(1, ((RecyclerView) activity.findViewById(R.id.list_view1)).getAdapter().getItemCount());
        } finally {
            System.setProperty("roku.ssdp.address", SSDP);
        }
    }

    @Test
    public void withoutWifiShowsNoWifiDialog() {
        open(false);
        assertEquals("No WiFi", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void noAnsweringDeviceShowsDisconnectedDialog() throws Exception {
        // Nothing answers on 19009, so after SEARCH_MILLIS of silence the Disconnected alert is
        // expected; waitFor's ten seconds cover the three-second search.
        System.setProperty("roku.ssdp.address", "127.0.0.1:19009");
        try {
            open(true);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Disconnected", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
        } finally {
            System.setProperty("roku.ssdp.address", SSDP);
        }
    }

    @Test
    public void instructionDialogClosesOnOk() {
        // The instruction dialog opens without Wi-Fi, and its OK view dismisses it.
        open(false).findViewById(R.id.text_instruction).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.text_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void installSheetShowsDeviceAndDeveloperModeLinkOnlyWhenModeIsOff() throws Exception {
        Dialog sheet = openSheet("Roku Ultra");
        assertEquals("Roku Ultra", text(sheet, R.id.text_roku_name));
        assertEquals("ip address : 127.0.0.13", text(sheet, R.id.text_ip_address));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.text_developer_mode).getVisibility());
        sheet.findViewById(R.id.text_cancel).performClick();
        assertFalse(sheet.isShowing());

        assertEquals(View.GONE, openSheet("Roku Express").findViewById(R.id.text_developer_mode).getVisibility());
    }

    @Test
    public void developerModeLinkPlaysVideoThatClosesWhenComplete() throws Exception {
        openSheet("Roku Ultra").findViewById(R.id.text_developer_mode).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), started.getComponent().getClassName());

        // The video activity is built from the Intent the click started, so it gets the same
        // extras.
        ActivityController<FullScreenVideoActivity> controller = Robolectric.buildActivity(FullScreenVideoActivity.class, started).setup();
        FullScreenVideoActivity activity = controller.get();
        EasyVideoPlayer player = activity.findViewById(R.id.player);
        ShadowVideoView video = shadowOf((VideoView) player.getChildAt(0));
        assertEquals("http://video-host.example:8000/rokusetting/roku_developer_mode.mp4", video.getVideoURIString());
        // After onPrevious and onNext the progress frame stays visible until the prepared callback
        // hides it and playback starts.
        activity.onPrevious();
        activity.onNext();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_frame).getVisibility());
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_frame).getVisibility());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Pausing the activity pauses the video, and the completion callback finishes the
        // activity.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installNowUploadsToDeveloperModeDeviceAndAsksForItElsewhere() throws Exception {
        // Both storage permissions are granted first, so Install now goes straight to the upload.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        openSheet("Roku Express").findViewById(R.id.text_install_now).performClick();
        waitFor(() -> "Installed Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(printed.toString().contains("Roku 127.0.0.12: installed roku_deploy.zip"));

        // For the device with the mode off, a Developer Mode alert is expected instead of the
        // success toast.
        openSheet("Roku Ultra").findViewById(R.id.text_install_now).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Developer Mode", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void refusedStoragePermissionShowsPermissionRequireWhoseCloseFinishes() throws Exception {
        RokuDeviceListActivity activity = open(true);
        row(listed(activity, null), "Roku Express").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_install_now).performClick();
        // With no storage permission granted, Install now requests it under code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Require", text(dialog, androidx.appcompat.R.id.alertTitle));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog buttons deliver their clicks as a message on the main looper, so it is idled
        // before checking that the activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectFileActivityAsksForStorageAndInstallsTestZipOnOpenedDevice() throws Exception {
        // Cleared because the static field may still hold a device opened by an earlier test, and
        // the no-device path is checked first.
        AppStrings.selectedDeviceLocation = null;
        SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        Object asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.findViewById(R.id.btn_select_zip).performClick();
        // Select zip requests the permission again, so the last request is a new object.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Require", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
        activity.findViewById(R.id.btn_install).performClick();
        assertEquals("Select a Roku device in the list first", ShadowToast.getTextOfLatestToast());

        // Opening this sheet sets AppStrings.selectedDeviceLocation, which SelectFileActivity then
        // installs test_roku.zip to.
        openSheet("Roku Express");
        activity.findViewById(R.id.btn_install).performClick();
        waitFor(() -> printed.toString().contains("Roku 127.0.0.12: installed test_roku.zip"));
        waitFor(() -> "Installed Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The install also leaves test_roku.zip in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "test_roku.zip").isFile());

        // With developer mode off on Roku Ultra, the install is expected to end with Something
        // went wrong.
        openSheet("Roku Ultra");
        activity.findViewById(R.id.btn_install).performClick();
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
    }
}
