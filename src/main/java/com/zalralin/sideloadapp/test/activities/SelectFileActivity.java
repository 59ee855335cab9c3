/*
 * Copies every file from the app's asset root into the root of external storage, then uploads
 * test_roku.zip from there as a multipart form to the /plugin_install endpoint of the device
 * stored in AppStrings.selectedDeviceLocation. The install button derives serverUrl and starts
 * CopyAssetsTask, which copies on a background thread and starts UploadPluginTask only when it
 * returns 1. UploadPluginTask posts with HTTP digest authentication and reports the outcome in a
 * toast. The two tasks share progressDialog: the first creates and shows it, and whichever task
 * ends the chain dismisses it. Storage permission is requested on creation and from the select
 * button, and a denial offers to close the activity.
 */
package com.zalralin.sideloadapp.test.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.purple.easy.installer.R;
import com.zalralin.sideloadapp.test.utils.AppStrings;
import com.zalralin.sideloadapp.test.utils.AppUtils;
import com.zalralin.sideloadapp.test.utils.ProgressBody;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectFileActivity extends AppCompatActivity {
    private Context context;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to this
     * value.
     */
    private static final int STORAGE_PERMISSION_CODE = 3;
    /**
     * Read comes first, so grantResults[0] in onRequestPermissionsResult is the read permission,
     * while requestStoragePermission checks only the write one before asking for both.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Button selectZipButton;
    private Button installButton;
    /**
     * Device base URL without its port, set by the install button and read when CopyAssetsTask
     * chains to the upload.
     */
    String serverUrl;
    /**
     * Content type given to the archive part of the upload form.
     */
    private static final MediaType zipMediaType = MediaType.parse("application/zip");
    /**
     * Created and shown by CopyAssetsTask.onPreExecute and dismissed by whichever task finishes
     * the chain, so it is null until the first install click.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 10002 is acted on, and then the returned data
        // string is only logged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10002) {
                AppUtils.log("onReault123_ifff222", String.valueOf(data.getDataString()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        context = this;
        AppUtils.log("json11_header1234_", "SelectFileActivity");
        selectZipButton = findViewById(R.id.btn_select_zip);
        installButton = findViewById(R.id.btn_install);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Asks at startup so storage is usually writable before the copy runs; nothing is
        // requested when write access is already granted.
        requestStoragePermission(this);

        selectZipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select button does nothing but repeat the permission request.
                requestStoragePermission(SelectFileActivity.this);
            }
        });

        AppUtils.log("roku876123_ipppp", AppStrings.selectedDeviceLocation);

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a chosen device there is no host to upload to, so the click stops here
                // with a hint.
                if (AppStrings.selectedDeviceLocation == null) {
                    Toast.makeText(context, "Select a Roku device in the list first", Toast.LENGTH_LONG).show();
                    return;
                }
                serverUrl = AppStrings.selectedDeviceLocation.substring(0, AppStrings.selectedDeviceLocation.lastIndexOf(":"));
                AppUtils.log("roku876123_url", serverUrl + "/plugin_install");
                // Starts the chain: asset copy first, upload after, both off the UI thread.
                new CopyAssetsTask().execute();
            }
        });
    }

    /**
     * Shows the progress dialog, copies assets in the background, then either starts the upload or
     * ends with an error toast.
     */
    public class CopyAssetsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            return copyAssetsToStorage();
        }

        @Override
        protected void onPostExecute(Integer copyResult) {
            super.onPostExecute(copyResult);
            // Only 1 continues to the upload; any other value dismisses the dialog here because no
            // later task will.
            if (copyResult == 1) {
                // install app
                new UploadPluginTask().execute(serverUrl + "/plugin_install");
            } else {
                progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog exists before either
            // task's onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Installing");
            progressDialog.show();
        }
    }

    /**
     * Copies each entry listed at the asset root into a file of the same name directly under the
     * external storage directory, overwriting any file already there. A failure on one file is
     * logged and the loop moves on to the next entry.
     */
    private int copyAssetsToStorage() {
        int result = 1;
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            AppUtils.log("copy1234_1111", String.valueOf(e));
            result = 0;
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File outFile = new File(path, filename);
                out = new FileOutputStream(outFile);
                copyStream(in, out);
                // Streams are closed here on the success path, since copyStream leaves closing to
                // its caller.
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                AppUtils.log("copy1234_22222", String.valueOf(e));
                Log.e("tag", "Failed to copy asset file: " + filename, e);
                result = 1;
            }
        }
        return result;
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Moves data in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte asset
        // is written as 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Asks for both storage permissions with STORAGE_PERMISSION_CODE whenever write access is not
     * already granted.
     */
    public static void requestStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, storagePermissions, STORAGE_PERMISSION_CODE);
    }

    /**
     * Posts the zip to the URL passed as the first execute argument and returns 1 for an HTTP 200,
     * or 0 for any other status or when the call throws IOException.
     */
    public class UploadPluginTask extends AsyncTask<String, Void, Integer> {
        /**
         * Starts at 0 and is raised to 1 only after a 200 response, so an exception leaves it at
         * 0.
         */
        int result = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppUtils.log("async_upload111_onPreExecute", "onPreExecute");
        }

        @Override
        protected Integer doInBackground(String... url) {
            // Digest credentials for the device's developer login; the password is read from
            // AppStrings.developerPassword each time the task runs.
            DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials("rokudev", AppStrings.developerPassword));
            ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
            // digestAuthenticator and this client share authCache, so entries stored by one are seen
            // by the other.
            OkHttpClient client = new OkHttpClient.Builder()
                    .authenticator(new CachingAuthenticatorDecorator(digestAuthenticator, authCache))
                    .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                    .build();

            // create file
            copyAssetsToStorage();
            // The copy just above writes into this same external-storage root; the file is read
            // from here when the request body is sent.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test_roku.zip";

            AppUtils.log("file_path123_", path);
            File file = new File(path);

            // Form fields are mysubmit=install plus the archive file part, wrapped in ProgressBody
            // whose listener receives bytes written and total size as the body is sent; here it
            // only logs the byte count.
            MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("mysubmit", "install")
                    .addFormDataPart("archive", file.getName(), new ProgressBody(RequestBody.create(zipMediaType, file), new ProgressBody.ProgressListener() {
                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            AppUtils.log("file_path123_upload_percentage1234", String.valueOf(bytesWritten));
                        }
                    }))
                    .build();
            Request request = new Request.Builder().url(url[0]).post(requestBody).build();
            try {
                // execute blocks this background thread; a 401 challenge is answered by the
                // authenticator and the request retried before the final response returns here.
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                AppUtils.log("response123_status", String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Reading the body as a string consumes it and closes the response.
                    String res = response.body().string();
                    AppUtils.log("response123_res", res);
                    // result becomes 1 next for any 200 response, because checkResponseError
                    // neither returns a value nor lets an exception out.
                    checkResponseError(res);
                    result = 1;
                } else {
                    // Non-200 bodies are not read, so the response is closed explicitly to release
                    // the connection.
                    response.close();
                    result = 0;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer uploadResult) {
            super.onPostExecute(uploadResult);
            // Closes the dialog opened by CopyAssetsTask, whose onPostExecute started this task.
            progressDialog.dismiss();
            Toast.makeText(context, uploadResult == 1 ? "Installed Successfully" : "Something went wrong", Toast.LENGTH_LONG).show();
        }

        /**
         * Parses the body as JSON and reads its boolean error field; a body that is not JSON or
         * lacks that field only prints a stack trace, and the value read is not kept.
         */
        public void checkResponseError(String response) {
            try {
                JSONObject responseJson = new JSONObject(response);
                responseJson.getBoolean("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_CODE:
                // Empty results, as when the request is interrupted, count as a denial; only the
                // first entry, the read permission, is checked.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("Permission Require");
                    dialog.setMessage("You have to give storage permission to use this application.");
                    // OK only closes the dialog and leaves the activity open without the
                    // permission.
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // Close also finishes the activity.
                    dialog.setNegativeButton("close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.create();
                    dialog.show();
                }
                break;
        }
    }
}
