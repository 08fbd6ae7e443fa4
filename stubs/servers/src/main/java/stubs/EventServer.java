// Stand-in for the app's event server (TCP 27701): see the class comment.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands for the event server (srv1/srv2/srv3.gamehost.example and the s3.json hosts, TCP 27701).
 * Request frame: 5-digit length (in UTF-8 bytes), a space, the text. Reply frame: decimal byte length, a
 * space, the body ("ko" for a failure). "bye" ends the session. Replies are computed from
 * data/events.json, arenas.json, anims.json, server.json and data/logos/ on every request.
 */
final class EventServer {

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private final File data;
    /** pollRes answers received per event since start; statReq adds them to the stored counts. */
    private final Map<String, Integer> pollCounts = new ConcurrentHashMap<>();

    EventServer(File data) {
        this.data = data;
    }

    void start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> session(s), "evt-session").start();
                } catch (IOException e) {
                    Main.log("evt", "accept: " + e);
                }
            }
        }, "evt-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void session(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String req;
            while ((req = readFrame(in)) != null && !req.equals("bye")) {
                Main.log("evt", s.getPort() + " <- " + req);
                for (byte[] reply : answer(req)) {
                    out.write((reply.length + " ").getBytes(StandardCharsets.US_ASCII));
                    out.write(reply);
                    Main.log("evt", s.getPort() + " -> " + reply.length + " bytes" + preview(reply));
                }
                out.flush();
            }
        } catch (IOException e) {
            Main.log("evt", "session: " + e);
        }
    }

    /** Reads "NNNNN text": the length counts the text's UTF-8 bytes, as the app sends them. */
    private static String readFrame(InputStream in) throws IOException {
        StringBuilder len = new StringBuilder();
        int c;
        while ((c = in.read()) != ' ') {
            if (c < 0) return null;
            len.append((char) c);
        }
        int n = Integer.parseInt(len.toString().trim());
        byte[] buf = new byte[n];
        for (int got = 0; got < n; ) {
            int r = in.read(buf, got, n - got);
            if (r < 0) return null;
            got += r;
        }
        return new String(buf, StandardCharsets.UTF_8);
    }

    /** The frames sent back for one request; none for BanLog and pollRes. */
    List<byte[]> answer(String req) throws IOException {
        String cmd = req.split(" ", 2)[0];
        List<String> args = new ArrayList<>();
        Matcher m = QUOTED.matcher(req);
        while (m.find()) args.add(m.group(1));
        List<byte[]> out = new ArrayList<>();
        switch (cmd) {
            case "evtReq":
                text(out, events().toString());
                break;
            case "actorLogoReq":
                File logo = args.isEmpty() || args.get(0).contains("/") ? null : new File(data, "logos/" + args.get(0) + ".png");
                if (logo == null || !logo.isFile()) {
                    text(out, "ko");
                } else {
                    byte[] bytes = Files.readAllBytes(logo.toPath());
                    text(out, String.valueOf(bytes.length));
                    out.add(bytes);
                }
                break;
            case "versionReq": {
                JsonElement v = json("server.json").getAsJsonObject("versions").get(req.substring(cmd.length()).trim());
                text(out, v == null ? "ko" : v.getAsString());
                break;
            }
            case "evtStatusReq":
                text(out, args.size() < 2 ? "ko" : status(args.get(0), args.get(1)));
                break;
            case "dataReq":
                seatAnims(out, args);
                break;
            case "arenaReq": {
                JsonElement arena = args.isEmpty() ? null : json("arenas.json").get(args.get(0));
                text(out, arena == null ? "ko" : arena.toString());
                break;
            }
            case "statReq":
                text(out, args.isEmpty() ? "ko" : stats(args.get(0)));
                break;
            case "BanLog":
                Main.log("evt", "recorded banner click " + args);
                break;
            case "pollRes":
                if (args.size() > 1) pollCounts.merge(args.get(1), 1, Integer::sum);
                Main.log("evt", "recorded poll answer " + args);
                break;
            default:
                text(out, "ko");
        }
        return out;
    }

    /** The event list; each event's date is now + its "startsInMinutes". */
    private JsonArray events() throws IOException {
        JsonArray events = JsonParser.parseString(read("events.json")).getAsJsonArray();
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (JsonElement e : events) {
            JsonObject ev = e.getAsJsonObject();
            JsonElement in = ev.remove("startsInMinutes");
            if (in != null) {
                ev.addProperty("mEvtDate", fmt.format(new Date(System.currentTimeMillis() + in.getAsLong() * 60000)));
            }
        }
        return events;
    }

    private JsonObject event(String id) throws IOException {
        for (JsonElement e : events()) {
            if (e.getAsJsonObject().get("mEventId").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Epoch seconds of the last change of the event's animations; 0 when it has none. */
    private String status(String evtId, String arena) throws IOException {
        JsonObject ev = event(evtId);
        if (ev == null || !ev.get("mArenaName").getAsString().equals(arena)) return "ko";
        JsonElement anims = json("anims.json").get(evtId);
        if (anims == null || anims.getAsJsonArray().isEmpty()) return "0";
        return String.valueOf(new File(data, "anims.json").lastModified() / 1000);
    }

    /**
     * dataReq "evtId" "tribune" "d1_d2" "d3" "d4": a count, then per animation a header frame
     * (its name) and an info frame "[{...}\n]" (the app drops the char before the last "]").
     */
    private void seatAnims(List<byte[]> out, List<String> args) throws IOException {
        JsonObject ev = args.size() < 3 ? null : event(args.get(0));
        JsonElement arena = ev == null ? null : json("arenas.json").get(ev.get("mArenaName").getAsString());
        boolean tribuneKnown = false;
        if (arena != null) {
            for (JsonElement t : arena.getAsJsonObject().getAsJsonArray("mTribunes")) {
                tribuneKnown |= t.getAsJsonObject().get("mTribuneNom").getAsString().equals(args.get(1));
            }
        }
        if (!tribuneKnown) {
            text(out, "notfound");
            return;
        }
        JsonElement all = json("anims.json").get(args.get(0));
        List<JsonObject> picked = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement a : all == null ? new JsonArray() : all.getAsJsonArray()) {
            JsonObject anim = a.getAsJsonObject().deepCopy();
            JsonElement tribunes = anim.remove("tribunes");
            JsonElement rows = anim.remove("rows");
            JsonElement startIn = anim.remove("startIn");
            if (tribunes != null && !matches(tribunes.getAsJsonArray(), args.get(1), "")) continue;
            if (rows != null && !matches(rows.getAsJsonArray(), args.get(2), "_")) continue;
            // A start "startIn" seconds from now, as a second of the minute (mPixSeqStart 0..59).
            if (startIn != null) anim.addProperty("mPixSeqStart", (now + startIn.getAsLong()) % 60);
            // The app looks for "mPixSeqNum":"<n>" in the text, so the number goes as a string.
            anim.addProperty("mPixSeqNum", anim.get("mPixSeqNum").getAsString());
            picked.add(anim);
        }
        text(out, String.valueOf(picked.size()));
        for (JsonObject anim : picked) {
            text(out, anim.get("mPixSeqName").getAsString());
            text(out, "[" + anim + "\n]");
        }
    }

    /** "tribunes" lists tribune names; "rows" lists first-zone values (the field is "<zone1>_<zone2>"). */
    private static boolean matches(JsonArray list, String field, String sep) {
        for (JsonElement r : list) {
            if (sep.isEmpty() ? field.equals(r.getAsString()) : field.startsWith(r.getAsString() + sep)) return true;
        }
        return false;
    }

    /** Participants: the stored counts of every tribune plus the poll answers received. */
    private String stats(String evtId) throws IOException {
        JsonElement counts = json("server.json").getAsJsonObject("participants").get(evtId);
        if (counts == null) return "ko";
        int total = pollCounts.getOrDefault(evtId, 0);
        for (Map.Entry<String, JsonElement> e : counts.getAsJsonObject().entrySet()) total += e.getValue().getAsInt();
        return String.valueOf(total);
    }

    private JsonObject json(String name) throws IOException {
        return JsonParser.parseString(read(name)).getAsJsonObject();
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(data, name).toPath());
    }

    private static void text(List<byte[]> out, String s) {
        out.add(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String preview(byte[] b) {
        if (b.length > 0 && (b[0] & 0xff) == 0x89) return " (image)";
        String s = new String(b, StandardCharsets.UTF_8);
        return ": " + (s.length() > 120 ? s.substring(0, 120) + "..." : s);
    }
}
