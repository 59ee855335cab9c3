/*
 * Fakes a connected Wi-Fi network named HomeWiFi, asks the package manager for the package's
 * launcher activity, and launches it. It then pumps the main looper until the list has an adapter
 * or a dialog other than a progress dialog appears. If no list arrives it prints the dialog's
 * title; otherwise it lays the list out and prints the Wi-Fi label and one line per row.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.purple.easy.installer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's start with Robolectric as the Android host (README): Wi-Fi connected, the search
 * pointed at the Roku stand-in (roku.ssdp.address, 127.0.0.1:1900 unless set), then the launcher
 * activity of the manifest, and what its screen shows once the search is over.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The property is written back as itself, or as the default when it is unset, so the code
        // under test always finds a value when it reads it.
        System.setProperty("roku.ssdp.address", System.getProperty("roku.ssdp.address", "127.0.0.1:1900"));
        Context context = RuntimeEnvironment.getApplication();
        // The shadowed ConnectivityManager now reports a connected Wi-Fi network, so the app's
        // connectivity check passes without a real network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeWiFi");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) throws if the manifest declares no launcher activity in this package; if several
        // match, the first one returned is used.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<?> activityClass = Class.forName(launcher.activityInfo.name);
        System.out.println("Starting " + activityClass.getSimpleName());
        // setup() drives the activity through create, start and resume, so its views exist before
        // findViewById.
        android.app.Activity activity = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_view1);
        // Waits at most 100 rounds of 100 ms, about 10 s. The wait ends once the adapter is set or
        // the latest dialog is anything but a ProgressDialog, which counts as still searching.
        for (int i = 0; i < 100 && list.getAdapter() == null && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog); i++) {
            Thread.sleep(100);
            // idle() runs the tasks queued on the main looper, so results that background threads
            // post to the UI are applied here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (list.getAdapter() == null) {
            // alertTitle is the title view of AppCompat alert dialogs; any other dialog gives null
            // here and prints "none".
            TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("Dialog: " + (title == null ? "none" : title.getText()));
            return;
        }
        // RecyclerView creates its row views only when it is laid out, so getChildCount() stays 0
        // until measure and layout run; the 1080x1920 box leaves room for the rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println(((TextView) activity.findViewById(R.id.wifi)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // This is the drawable resource the thumbnail was created from; only
            // R.drawable.disable_developermode prints "on", and any other image prints "off".
            int image = shadowOf(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId();
            System.out.println("Roku: " + ((TextView) row.findViewById(R.id.roku_modelName)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.roku_modelNumber)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.roku_location)).getText()
                    + " | developer mode " + (image == R.drawable.disable_developermode ? "on" : "off"));
        }
    }
}
