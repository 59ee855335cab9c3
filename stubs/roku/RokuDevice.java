// Stand-in for Roku devices on the Wi-Fi network (a device is not rebuilt). Each device has a
// loopback address of its own: it answers the SSDP M-SEARCH for roku:ecp sent to the address
// that the app's setting roku.ssdp.address names, serves ECP query/device-info on <ip>:8060,
// and, with developer mode on, the channel installer on <ip>:80, as a real Roku does.
// Run: java -Droku.ssdp.address=127.0.0.1:1900 stubs/roku/RokuDevice.java \
//        IP "MODEL NAME" MODEL_NUMBER SERIAL on|off [IP ...]
package roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RokuDevice implements Closeable {
    private static final Pattern SEARCH_TARGET = Pattern.compile("^ST:\\s*roku:ecp\\s*$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern ARCHIVE_PART = Pattern.compile("name=\"archive\"; filename=\"([^\"]*)\"");
    private final List<Closeable> parts = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(System.getProperty("roku.ssdp.address", "127.0.0.1:1900"), args);
        System.out.println("Roku stand-in ready");
    }

    /**
     * Serves the devices given as groups of five: ip, model name, model number, serial, on|off.
     */
    public static RokuDevice start(String ssdpAddress, String... devices) throws IOException {
        RokuDevice standIn = new RokuDevice();
        StringBuilder answers = new StringBuilder();
        for (int i = 0; i + 4 < devices.length; i += 5) {
            String ip = devices[i];
            answers.append("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:")
                    .append(devices[i + 3]).append("\r\nLOCATION: http://").append(ip).append(":8060/\r\n\r\n\0");
            String info = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n<serial-number>" + devices[i + 3]
                    + "</serial-number>\n<model-name>" + devices[i + 1] + "</model-name>\n<model-number>" + devices[i + 2]
                    + "</model-number>\n<developer-enabled>" + "on".equals(devices[i + 4]) + "</developer-enabled>\n</device-info>\n";
            // A real Roku's device-info reply has many more elements; this one carries only
            // serial, model name, model number and developer-enabled.
            standIn.serve(ip, 8060, "/query/device-info", exchange -> reply(exchange, 200, info));
            if ("on".equals(devices[i + 4])) {
                standIn.serve(ip, 80, "/plugin_install", exchange -> install(exchange, ip));
            }
        }
        int colon = ssdpAddress.lastIndexOf(':');
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(ssdpAddress.substring(0, colon),
                Integer.parseInt(ssdpAddress.substring(colon + 1))));
        standIn.parts.add(ssdp);
        Thread answerer = new Thread(() -> answerSearches(ssdp, answers.toString().split("\0")));
        answerer.setDaemon(true);
        answerer.start();
        return standIn;
    }

    private static void answerSearches(DatagramSocket ssdp, String[] answers) {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII);
                if (text.startsWith("M-SEARCH") && SEARCH_TARGET.matcher(text).find()) {
                    for (String answer : answers) {
                        byte[] data = answer.getBytes(StandardCharsets.US_ASCII);
                        ssdp.send(new DatagramPacket(data, data.length, search.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void serve(String ip, int port, String path, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 0);
        server.createContext(path, exchange -> {
            try (exchange) {
                handler.handle(exchange);
            }
        });
        server.start();
        parts.add(() -> server.stop(0));
    }

    /**
     * 200 for a multipart POST with mysubmit=install and an archive part that is a zip holding a
     * manifest; 400 for anything else.
     */
    private static void install(HttpExchange exchange, String ip) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        boolean submit = false;
        String archive = null;
        if ("POST".equals(exchange.getRequestMethod()) && type.startsWith("multipart/form-data") && boundary.find()) {
            for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                submit |= headers.contains("name=\"mysubmit\"") && content.equals("install");
                Matcher file = ARCHIVE_PART.matcher(headers);
                if (file.find() && holdsManifest(content.getBytes(StandardCharsets.ISO_8859_1))) {
                    archive = file.group(1);
                }
            }
        }
        if (submit && archive != null) {
            System.out.println("Roku " + ip + ": installed " + archive);
            reply(exchange, 200, "Install Success.");
        } else {
            reply(exchange, 400, "Install Failure: no mysubmit=install with a channel zip in archive.");
        }
    }

    private static boolean holdsManifest(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("manifest")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    @Override
    public void close() throws IOException {
        for (Closeable part : parts) {
            part.close();
        }
    }
}
