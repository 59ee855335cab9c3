/*
 * Sends one SSDP M-SEARCH for roku:ecp and gathers the answers for three seconds.
 * searchForDevicesOnNetwork records the current Wi-Fi connection in the static connectionInfo,
 * runs search on a new thread, and posts the list back to the listener on the main looper. search
 * keeps receiving datagrams until its deadline and hands each one to parse. parse keeps only HTTP
 * answers that carry both USN and LOCATION.
 */
package com.zalralin.remote.tv;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Roku devices with an SSDP M-SEARCH for roku:ecp. It goes to the SSDP group unless the
 * system property roku.ssdp.address names another host:port.
 */
public class RokuWifiDiscovery {
    /** The Wi-Fi connection the last search ran on. */
    public static WifiInfo connectionInfo;

    /**
     * Total listening time for one search, shared by all receives rather than applied to each one.
     */
    private static final int SEARCH_MILLIS = 3000;
    /**
     * Case-insensitive, so MAX-AGE = 1800 yields the group 1800.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private final Context context;

    public RokuWifiDiscovery(Context context) {
        this.context = context.getApplicationContext();
    }

    public void searchForDevicesOnNetwork(OnSearchForDevicesOnNetworkCompleted listener) {
        // Set on the calling thread before the worker starts, so it already matches this search
        // when the listener runs.
        connectionInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<RokuSearchResult> results = search();
            mainHandler.post(() -> listener.onSearchForDevicesOnNetworkComplete(results));
        }).start();
    }

    /**
     * Collects the answers for SEARCH_MILLIS, one per USN.
     */
    private static List<RokuSearchResult> search() {
        Map<String, RokuSearchResult> byUsn = new LinkedHashMap<>();
        String target = System.getProperty("roku.ssdp.address", "239.255.255.250:1900");
        int colon = target.lastIndexOf(':');
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: roku:ecp\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            long end = System.currentTimeMillis() + SEARCH_MILLIS;
            byte[] buffer = new byte[2048];
            // Each receive waits only for the time left. With 1200 ms gone, the next timeout is
            // 1800 ms, so the search ends near SEARCH_MILLIS however many answers arrive.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // The shared buffer is copied into a String before the next receive overwrites it.
                RokuSearchResult result = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
                if (result != null) {
                    // putIfAbsent keeps the first answer per USN, so a device that answers twice
                    // is listed once; LinkedHashMap keeps arrival order.
                    byUsn.putIfAbsent(result.uuid, result);
                }
            }
        } catch (SocketTimeoutException e) {
            // the search time is over
        } catch (IOException e) {
            // Other I/O errors end the search early, but the answers already collected are still
            // returned.
            Log.e("RokuWifiDiscovery", "search failed", e);
        }
        return new ArrayList<>(byUsn.values());
    }

    /**
     * Reads one SSDP answer; null when it is no HTTP answer or lacks USN or LOCATION.
     */
    static RokuSearchResult parse(String answer) {
        String[] lines = answer.split("\r?\n");
        String[] status = lines[0].split(" ");
        // The first line must start with HTTP/ and carry a three-digit code, so a request line
        // such as M-SEARCH * HTTP/1.1 gives null.
        if (!status[0].startsWith("HTTP/") || status.length < 2 || !status[1].matches("\\d{3}")) {
            return null;
        }
        RokuSearchResult result = new RokuSearchResult();
        result.resultCode = Integer.parseInt(status[1]);
        for (String line : lines) {
            // The name ends at the first colon, so values keep their own colons: USN:
            // uuid:roku:ecp:X1Y2 gives uuid:roku:ecp:X1Y2. A line with no colon, such as the
            // status line, gets the empty name and matches no case.
            int colon = line.indexOf(':');
            String value = line.substring(colon + 1).trim();
            switch (line.substring(0, Math.max(colon, 0)).trim().toUpperCase(Locale.ROOT)) {
                case "USN":
                    result.uuid = value;
                    break;
                case "LOCATION":
                    result.location = value;
                    break;
                case "CACHE-CONTROL":
                    Matcher maxAge = MAX_AGE.matcher(value);
                    if (maxAge.find()) {
                        result.maxAge = Integer.parseInt(maxAge.group(1));
                    }
                    break;
            }
        }
        return result.uuid == null || result.location == null ? null : result;
    }

    public interface OnSearchForDevicesOnNetworkCompleted {
        void onSearchForDevicesOnNetworkComplete(List<RokuSearchResult> data);
    }
}
