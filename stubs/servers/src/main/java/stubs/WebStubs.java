// Stand-in for the HTTPS file hosts (443) and the remote-control WebSocket servers (3000, 3001).
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands for the HTTPS file hosts (backups.example: the backup host list saved as s3.json;
 * storage.gra.cloud.ovh.net: banners and pit images) on port 443, and for the remote-control
 * WebSocket servers (wss*.host.example, relay-a/b/c.example) over TLS on ports 3000 and 3001.
 */
final class WebStubs {

    private final File data;
    private final Set<WebSocket> sockets = new CopyOnWriteArraySet<>();

    WebStubs(File data) {
        this.data = data;
    }

    void start(SSLSocketFactory tls, int httpsPort, int... wsPorts) throws IOException {
        serve(tls, httpsPort, new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return file(request);
            }
        });
        for (int port : wsPorts) {
            serve(tls, port, new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Any request on a WebSocket port is upgraded, whatever its path or headers.
                    return new MockResponse().withWebSocketUpgrade(new Listener(port));
                }
            });
        }
        Thread stdin = new Thread(this::relayStdin, "ws-stdin");
        stdin.setDaemon(true);
        stdin.start();
    }

    private static void serve(SSLSocketFactory tls, int port, Dispatcher dispatcher) throws IOException {
        MockWebServer server = new MockWebServer();
        server.useHttps(tls, false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // MockWebServer keeps every request for takeRequest(); drop it, nothing reads it.
                server.takeRequest(0, TimeUnit.MILLISECONDS);
                Main.log("tls:" + port, request.getRequestLine());
                return dispatcher.dispatch(request);
            }
        });
        // Every server listens on the loopback address only, unlike the public hosts and WebSocket
        // servers it stands for, so only clients on this machine can reach them.
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    /** GET of the backup list, a banner or a pit image, answered from the data files. */
    private MockResponse file(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File f = null;
        try {
            if (path.startsWith("/monboncoin/") && name.equals("exemple_auto.json")) {
                f = new File(data, "backups.json");
            } else if (path.startsWith("/v1/AUTH_YOUR_PROJECT_ID/bannieres/") && name.matches("\\d{6}_banner\\d+\\.jpg")) {
                f = banner(name.substring(0, 6), Integer.parseInt(name.substring(13, name.length() - 4)));
            } else if (path.startsWith("/v1/AUTH_PROJECT_ID/fosses/") && name.endsWith(".jpg")) {
                f = pit(name.substring(0, name.length() - 4));
            }
            if (f != null && f.isFile()) {
                String type = f.getName().endsWith(".json") ? "application/json" : "image/jpeg";
                return new MockResponse().setHeader("Content-Type", type)
                        .setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
            }
        } catch (IOException | RuntimeException e) {
            Main.log("https", "error: " + e);
        }
        return new MockResponse().setResponseCode(404).setBody("not found\n");
    }

    /** 000000_banner1 is the default; an event has as many banners as its mEvtAdUrlList entries. */
    private File banner(String evtId, int num) throws IOException {
        if (evtId.equals("000000")) return num == 1 ? new File(data, "images/banner_default.jpg") : null;
        for (JsonElement e : JsonParser.parseString(Files.readString(new File(data, "events.json").toPath())).getAsJsonArray()) {
            JsonObject ev = e.getAsJsonObject();
            JsonElement urls = ev.get("mEvtAdUrlList");
            if (ev.get("mEventId").getAsString().equals(evtId) && urls != null
                    && num >= 1 && num <= urls.getAsJsonArray().size()) {
                return new File(data, "images/banner" + ((num - 1) % 3 + 1) + ".jpg");
            }
        }
        return null;
    }

    /** "<arena>_<tribune, lower case, spaces as _ and no #>", or default_pit. */
    private File pit(String name) throws IOException {
        if (name.equals("default_pit")) return new File(data, "images/pit_default.jpg");
        JsonObject arenas = JsonParser.parseString(Files.readString(new File(data, "arenas.json").toPath())).getAsJsonObject();
        for (String code : arenas.keySet()) {
            if (!name.startsWith(code + "_")) continue;
            for (JsonElement t : arenas.getAsJsonObject(code).getAsJsonArray("mTribunes")) {
                String trib = t.getAsJsonObject().get("mTribuneNom").getAsString();
                if (name.equals(code + "_" + trib.replace(" ", "_").replace("#", "").toLowerCase())) {
                    return new File(data, "images/pit.jpg");
                }
            }
        }
        return null;
    }

    /** Each line typed on standard input goes to every connected app. */
    private void relayStdin() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                Main.log("ws", "send to " + sockets.size() + " app(s): " + line);
                for (WebSocket ws : sockets) ws.send(line);
            }
        } catch (IOException e) {
            Main.log("ws", "stdin: " + e);
        }
    }

    private final class Listener extends WebSocketListener {
        private final int port;

        Listener(int port) {
            this.port = port;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            sockets.add(ws);
            Main.log("ws:" + port, "open (" + sockets.size() + " connected)");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Messages from the app are only logged; no reply is ever sent back.
            Main.log("ws:" + port, "received: " + text);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            sockets.remove(ws);
            ws.close(code, null);
            Main.log("ws:" + port, "closed " + code + " " + reason);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            sockets.remove(ws);
            Main.log("ws:" + port, "failure: " + t);
        }
    }
}
