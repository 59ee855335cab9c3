/*
 * Finds Roku devices on the current Wi-Fi network, lists them, and uploads an archive to the
 * chosen device. searchDevices() runs network discovery and then queries each result for device
 * info. Every answer, success or failure, calls showDevicesOnceAllAnswered(), which builds the
 * list adapter once all results are accounted for. Tapping a row opens an install sheet that
 * records deviceBaseUrl; after a storage permission check, PrepareInstallTask opens a progress
 * dialog and chains UploadPluginTask, which posts a multipart form and reports success or a
 * developer-mode prompt. The refresh menu item repeats the whole search.
 */
package com.zalralin.sideloadapp.test.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.purple.easy.installer.R;
import com.zalralin.remote.tv.RokuDeviceInfo;
import com.zalralin.remote.tv.RokuExControlClient;
import com.zalralin.remote.tv.RokuSearchResult;
import com.zalralin.remote.tv.RokuWifiDiscovery;
import com.zalralin.sideloadapp.test.adapters.RokuDeviceAdapter;
import com.zalralin.sideloadapp.test.models.RokuInfo;
import com.zalralin.sideloadapp.test.network.MultipartUtility;
import com.zalralin.sideloadapp.test.utils.AppStrings;
import com.zalralin.sideloadapp.test.utils.AppUtils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class RokuDeviceListActivity extends AppCompatActivity {


    private RecyclerView recyclerView;
    /**
     * Overwritten for each search result in turn, so only the client for the last result is kept.
     */
    private RokuExControlClient controlClient;
    TextView wifiStatusText;
    private RokuDeviceAdapter adapter;
    /**
     * Permission that installPlugin() checks before starting the install chain.
     */
    String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Filled only by successful device-info queries, in the order they answer; a failed query adds
     * no entry, so positions can differ from searchResults.
     */
    ArrayList<RokuInfo> deviceInfos = new ArrayList<>();
    /**
     * Model names from successful queries; searchDevices() does not clear this list, so names
     * accumulate across refreshes.
     */
    ArrayList<String> deviceNames = new ArrayList<>();
    int lastPosition;
    /**
     * Number of device-info queries that failed in the current round; it is reset to 0 when
     * discovery returns results and is counted by showDevicesOnceAllAnswered().
     */
    int failedQueries;
    /**
     * Scheme and host of the selected device, set by showInstallSheet(); PrepareInstallTask
     * appends /plugin_install to it.
     */
    String deviceBaseUrl;
    /**
     * File name handed to MultipartUtility for the upload.
     */
    String archiveName = "roku_deploy.zip";
    /**
     * installDialog spans both install tasks; searchDialog spans discovery plus all device-info
     * queries.
     */
    ProgressDialog installDialog,searchDialog;
    private TextView instructionText;
    /**
     * Set in onCreate and used as the context for dialogs, tasks and callbacks.
     */
    private RokuDeviceListActivity activity;

    /**
     * Cancelable alert whose single button opens the system Wi-Fi picker; it is used both when
     * Wi-Fi is off and when discovery finds no device.
     */
    private void showWifiDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("GO TO SETTINGS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(intent);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override

            public void onShow(DialogInterface arg0) {
                // The color is set in the show listener because the dialog's buttons exist only
                // once it is showing.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
            }
        });
        alertDialog.show();
    }
    /**
     * Shows the instruction layout in a cancelable dialog that its OK text dismisses.
     */
    private void showInstructionDialog() {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        View view = View.inflate(activity, R.layout.dialog_instruction, null);
        dialog.setContentView(view);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This must come after setContentView, which is what gives the inflated view its layout
        // params.
        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.setCancelable(true);


        TextView ok = dialog.findViewById(R.id.text_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
    /**
     * Clears any earlier results, checks for a Wi-Fi connection, runs discovery and then queries
     * each found device; the list is built later by showDevicesOnceAllAnswered().
     */
    private void searchDevices() {

        // On the first call searchResults is empty and this block is skipped, which matters
        // because adapter is still null until a list has been built.
        if (searchResults.size() > 0) {
            wifiStatusText.setText("");
            wifiStatusText.setVisibility(View.GONE);
            searchResults.clear();
            deviceInfos.clear();
            adapter.notifyDataSetChanged();
        }

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Without Wi-Fi no search starts, and the user is pointed to Wi-Fi settings instead.
        if (mWifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // show loading
            searchDialog = new ProgressDialog(activity);
            searchDialog.setIndeterminate(true);
            searchDialog.setCancelable(false);
            searchDialog.setTitle("Please Wait");
            // The message names the connected network's SSID.
            searchDialog.setMessage("Serching ROKU devices connected with " + wifiInfo.getSSID());
            searchDialog.show();

            RokuWifiDiscovery wifiDiscovery = new RokuWifiDiscovery(activity);
            wifiDiscovery.searchForDevicesOnNetwork(new RokuWifiDiscovery.OnSearchForDevicesOnNetworkCompleted() {
                @Override
                public void onSearchForDevicesOnNetworkComplete(List<RokuSearchResult> data) {
                    // An empty discovery closes the wait dialog and explains that no Roku was
                    // found on this network.
                    if (data.size() > 0) {
                        wifiStatusText.setText("Connected WI-FI : " + RokuWifiDiscovery.connectionInfo.getSSID());
                        wifiStatusText.setVisibility(View.VISIBLE);
                        // Replaces the shared list with this round's results before any query
                        // runs, so every callback indexes into the same list.
                        searchResults.clear();
                        searchResults.addAll(data);
                        lastPosition = searchResults.size();
                        // Reset before the queries start so the completion sum counts only this
                        // round.
                        failedQueries = 0;
                        Log.d("LAST_POS", String.valueOf(lastPosition));
                        Log.d("LAST_POS", String.valueOf(searchResults.size()));
                        if (searchResults.size() > 0) {
                            for (int i = 0; i < searchResults.size(); i++) {
                                RokuInfo rokuInfo=new RokuInfo();
                                // A per-iteration copy, because the anonymous callback cannot read
                                // the changing loop variable i.
                                int index=i;
                                controlClient = RokuExControlClient.connect(activity, searchResults.get(i));
                                controlClient.queryDeviceInfo(new RokuExControlClient.DeviceInfoCallback() {
                                    @Override
                                    public void onSuccess(RokuDeviceInfo rokuDeviceInfo) {

                                        AppUtils.log("roku1234_",rokuDeviceInfo.toString());

                                        // Model data comes from the device-info reply, while uuid,
                                        // location, maxAge and resultCode come from the search
                                        // result at the same index.
                                        rokuInfo.setRokuModel(rokuDeviceInfo.modelNumber);
                                        rokuInfo.setRokuModelName(rokuDeviceInfo.modelName);
                                        rokuInfo.setRokuUUID(searchResults.get(index).uuid);
                                        rokuInfo.setLocation(searchResults.get(index).location);
                                        rokuInfo.setMaxAge(searchResults.get(index).maxAge);

                                        Log.e("RokuDeviceListActivity", "onSuccess:rokuDeviceInfo.isDeveloperEnabled() " + rokuDeviceInfo.isDeveloperEnabled());

                                        rokuInfo.setEnableDeveloperMode(rokuDeviceInfo.isDeveloperEnabled());
                                        rokuInfo.setResultCode(String.valueOf(searchResults.get(index).resultCode));
                                        deviceNames.add(rokuDeviceInfo.modelName);
                                        Log.d("UUID_111_developer",String.valueOf(rokuDeviceInfo.developerEnabled));
                                        Log.d("UUID_111",searchResults.get(index).uuid);
                                        Log.d("UUID_111_location",searchResults.get(index).location);

                                        // Added only after every field is filled, so the
                                        // completion check counts complete entries.
                                        deviceInfos.add(rokuInfo);
                                        showDevicesOnceAllAnswered();
                                    }
                                    @Override
                                    public void onFailure(Response error, Throwable throwable) {
                                        // A failed response is counted the same way as an I/O
                                        // error.
                                        onError(null, null);
                                    }
                                    @Override
                                    public void onError(Request request, IOException exception) {
                                        // The failed device stays out of deviceInfos but still
                                        // counts toward completion, so one bad device cannot keep
                                        // the wait dialog open.
                                        failedQueries++;
                                        showDevicesOnceAllAnswered();
                                    }
                                });
                            }
                        } else {
                            Log.d("INFOO", "NO ROKU");
                        }
                    } else {
                        searchDialog.dismiss();
                        showWifiDialog("Disconnected", "Roku Streaming Stick is not currently available. Please ensure that the Roku and mobile devices are on the same network.");

                    }
                }
            });
        } else {
            showWifiDialog("No WiFi", "A WiFi connection is not available. Please connect to a WiFi network.");

        }
    }
    /**
     * The wait dialog closes and the list appears once every search result has answered; a failed
     * query counts as answered and its device is left out.
     */
    private void showDevicesOnceAllAnswered() {
        // With three results, two successes and one failure give 2 + 1 = 3 and the list is built;
        // before the last answer the sum stays below 3.
        if (deviceInfos.size() + failedQueries == searchResults.size()){
            searchDialog.dismiss();
            Log.d("UUID_111_LAST_POS", String.valueOf(lastPosition));
            // A new adapter is built each round from deviceInfos and the shared searchResults,
            // with itemClickListener for row taps.
            adapter = new RokuDeviceAdapter(activity, deviceInfos, searchResults, "fake",recyclerView, itemClickListener);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);
        }
    }
    /**
     * From API 21 on, the read-storage permission is checked first and, if missing, requested
     * through AppUtils with code 3, which onRequestPermissionsResult answers by calling back here;
     * below API 21 the task starts directly.
     */
    public void installPlugin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AppUtils.hasPermission(activity, readStoragePermission)) {
                new PrepareInstallTask().execute();
            } else {
                AppUtils.requestPermission(activity, readStoragePermission, 3);
            }
        } else {
            new PrepareInstallTask().execute();
        }

    }

    /**
     * A row tap opens the install sheet for that device.
     */
    RokuDeviceAdapter.OnRokuClickListener itemClickListener = new RokuDeviceAdapter.OnRokuClickListener() {

        @Override
        public void onRokuClick(RokuDeviceAdapter.RokuViewHolder holder, int position, RokuInfo rokuInfo) {

            showInstallSheet(activity, rokuInfo);

        }
    };

    /**
     * The sheet is not cancelable, so only its install, cancel or developer-mode actions close it.
     */
    public void showInstallSheet(Context context, RokuInfo rokuInfo) {

        final BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        View view = View.inflate(activity, R.layout.dialog_install, null);
        sheetDialog.setContentView(view);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(R.color.dialog_transparent));
        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        sheetDialog.setCancelable(false);

        TextView rokuName = sheetDialog.findViewById(R.id.text_roku_name);
        TextView ipAdd = sheetDialog.findViewById(R.id.text_ip_address);
        TextView devMode = sheetDialog.findViewById(R.id.text_developer_mode);
        TextView install = sheetDialog.findViewById(R.id.text_install_now);
        TextView cancel = sheetDialog.findViewById(R.id.text_cancel);

        // The developer-mode row appears only for devices that report developer mode as off;
        // tapping it plays the help video.
        if (rokuInfo.isEnableDeveloperMode()) {
            devMode.setVisibility(View.GONE);
        } else {
            devMode.setVisibility(View.VISIBLE);
        }
        rokuName.setText(rokuInfo.getRokuModelName());

        String loc = rokuInfo.getLocation();
        deviceBaseUrl = loc.substring(0, loc.lastIndexOf(":"));
        // The full location, port included, is kept in a static field.
        AppStrings.selectedDeviceLocation = loc;
        ipAdd.setText("ip address : " + loc.substring(7, loc.lastIndexOf(":")));


        devMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                Intent devModeIntent = new Intent(activity, FullScreenVideoActivity.class);
                startActivity(devModeIntent);
            }
        });
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for both storage permissions under request code 3, so that
                // onRequestPermissionsResult resumes the install or explains a refusal. The sheet
                // is dismissed in both branches.
                if (ContextCompat.checkSelfPermission(RokuDeviceListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RokuDeviceListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                } else {

                    installPlugin();

                }
                sheetDialog.dismiss();

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
            }
        });
        sheetDialog.show();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roku_device_list);
        activity = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // No up arrow is shown, but a navigation click still goes back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        wifiStatusText=findViewById(R.id.wifi);
        instructionText=findViewById(R.id.text_instruction);
        instructionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInstructionDialog();
            }
        });

        // Created before searchDevices(), which reads its size; because the field is static, each
        // onCreate replaces it.
        searchResults = new ArrayList<>();
        recyclerView = findViewById(R.id.list_view1);

        searchDevices();
        Log.d("skfsfsfksfsk","jsdskks11111111111111");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh reruns the whole search, clearing the previous list first.
                searchDevices();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static and shared with the adapter; searchDevices() clears and refills it in place.
     */
    public static ArrayList<RokuSearchResult> searchResults;

    static {
        // The returned value is not kept.
        MediaType.parse("application/octet-stream");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            // Only the first result is checked: write storage when the install button asked for
            // both permissions, read storage when installPlugin() asked for one.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                installPlugin();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Permission Require");
                builder.setMessage("You have to give storage permission to use this application.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choosing close leaves the activity, while OK only closes the alert.
                        finish();

                    }
                });
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * In the background it posts the form field mysubmit=install plus the archive file part; an
     * HTTP 200 reply sets 1, while any other code or an IOException leaves the starting 0.
     */
    public class UploadPluginTask extends AsyncTask<String, Void, Integer> {

        int resultCode = 0;

        @Override
        protected Integer doInBackground(String... args) {

            try {
                MultipartUtility multipart = new MultipartUtility(args[0], "UTF-8", RokuDeviceListActivity.this, archiveName);
                multipart.addFormField("mysubmit", "install");
                multipart.addFilePart("archive", null);
                // Reading the response code is what sends the request and waits for the device's
                // reply.
                int rc = multipart.getresponsecode();
                if (rc == HttpURLConnection.HTTP_OK) {
                    resultCode = 1;
                } else {
                    resultCode = 0;
                }
            } catch (IOException ex) {
                System.err.println(ex);
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The install dialog was opened by PrepareInstallTask.onPreExecute(), so this task
            // must run after it.
            installDialog.dismiss();
            // Any result other than 1 is shown as a prompt to turn on developer mode.
            if (result == 1) {
                Toast.makeText(activity, "Installed Successfully", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Developer Mode");
                builder.setMessage("You have to enable developer mode.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppUtils.log("async_upload111_onPreExecute", "onPreExecute");
        }
    }
    /**
     * Opens the install dialog in onPreExecute and then, on the UI thread, starts
     * UploadPluginTask; the dialog stays up until that task finishes.
     */
    public class PrepareInstallTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Log.e("RokuDeviceListActivity", "doInBackground: status:1");
            // The status is fixed at 1, so onPostExecute takes the upload branch.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);

            if (status == 1) {
                    new UploadPluginTask().execute(deviceBaseUrl + "/plugin_install");


            } else {
                installDialog.dismiss();
                Toast.makeText(activity, "Something went wrong", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created on the UI thread before the background step, and then closed by
            // UploadPluginTask.
            installDialog = new ProgressDialog(activity);
            installDialog.setIndeterminate(true);
            installDialog.setMessage("Installing");
            installDialog.show();
        }
    }


}
