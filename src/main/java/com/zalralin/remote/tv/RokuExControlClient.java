/*
 * Fetches a Roku's device-info document over HTTP and turns it into a RokuDeviceInfo. connect only
 * binds a search result to a main-thread Handler. queryDeviceInfo enqueues the request on one
 * OkHttpClient shared by every instance. Its OkHttp callbacks run off the main thread, parse the
 * body with parseDeviceInfo, and post one of three outcomes to DeviceInfoCallback through that
 * Handler.
 */
package com.zalralin.remote.tv;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to one Roku over its External Control Protocol (ECP) at the search result's location.
 * Callbacks run on the main thread.
 */
public class RokuExControlClient {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Handler mainHandler;
    private final RokuSearchResult device;

    private RokuExControlClient(Context context, RokuSearchResult device) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.device = device;
    }

    public static RokuExControlClient connect(Context context, RokuSearchResult device) {
        return new RokuExControlClient(context, device);
    }

    public void queryDeviceInfo(DeviceInfoCallback callback) {
        Request request = new Request.Builder().url(device.location + "query/device-info").build();
        HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as a refused connection reach onError with the request,
                // not onFailure.
                mainHandler.post(() -> callback.onError(request, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    // A non-2xx status such as 404 becomes an IOException, so it takes the same
                    // onFailure path as an unparsable body.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    RokuDeviceInfo info = parseDeviceInfo(response.body().string());
                    mainHandler.post(() -> callback.onSuccess(info));
                } catch (IOException | XmlPullParserException e) {
                    mainHandler.post(() -> callback.onFailure(response, e));
                }
            }
        });
    }

    /**
     * Reads model-name, model-number and developer-enabled from a device-info document.
     */
    static RokuDeviceInfo parseDeviceInfo(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag skips the XML declaration and whitespace; any other root, such as an HTML error
        // page, is rejected.
        if (parser.nextTag() != XmlPullParser.START_TAG || !"device-info".equals(parser.getName())) {
            throw new XmlPullParserException("no device-info");
        }
        RokuDeviceInfo info = new RokuDeviceInfo();
        // Walks every start tag at any depth. Unknown tags such as udn are passed over, and fields
        // whose tags never appear stay null or false. A document cut off inside a tag makes
        // nextText throw.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "model-name":
                    info.modelName = parser.nextText().trim();
                    break;
                case "model-number":
                    info.modelNumber = parser.nextText().trim();
                    break;
                case "developer-enabled":
                    // Only the text true, after trimming and case-sensitive, turns the flag on.
                    info.developerEnabled = "true".equals(parser.nextText().trim());
                    break;
            }
        }
        return info;
    }

    /**
     * onError carries transport failures, onFailure carries bad statuses and bad documents, and
     * all three run on the main thread.
     */
    public interface DeviceInfoCallback {
        void onSuccess(RokuDeviceInfo rokuDeviceInfo);

        void onFailure(Response response, Throwable throwable);

        void onError(Request request, IOException exception);
    }
}
