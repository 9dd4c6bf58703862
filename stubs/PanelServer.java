// Stand-in for the building-control panel server, which can't be had here. It serves the app's
// app/*.php requests over HTTPS from its own state: accounts, sessions, switched channels, slider
// values, an event log, statistics series, recordings and cameras. Cameras are devices: their
// streams and recordings are plain bytes that name what they stand for, not decodable video.
//
// Start: java stubs/PanelServer.java PORT USER:PASSWORD [USER:PASSWORD ...]
// It prints "ready" once it listens on 127.0.0.1:PORT with a self-signed certificate.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request passes through handle, which builds the reply under one lock on the class, so the
 * shared maps and the log change one request at a time; when reply gives null, handle sends 404
 * with no body. reply answers ping and login without a session, while other app paths need a sid
 * from login or a user and password in the query, or they get the text auth. A getPanel request
 * with a channel first sets a slider or toggles a switch and logs it, then renders the requested
 * screen as XML from the current state, so the reply already shows the change.
 */
public class PanelServer {
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // sid -> user
    static final Map<String, Boolean> switches = new LinkedHashMap<>();    // channel -> on
    static final Map<String, String> switchNames = new HashMap<>();
    static final Map<String, Float> sliders = new LinkedHashMap<>();       // channel -> value
    static final List<String[]> log = new ArrayList<>();                   // {type, text}
    static final Map<String, String> series = new LinkedHashMap<>();       // id -> name
    static final List<String> recordings = new ArrayList<>();
    static final Map<String, Integer> liveChunks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            passwords.put(account[0], account[1]);
        }
        switches.put("1", false); switchNames.put("1", "Światło salon");
        switches.put("2", false); switchNames.put("2", "Brama");
        switches.put("4", false); switchNames.put("4", "Oświetlenie podjazdu");
        sliders.put("3", 50f);
        series.put("temp", "Temperatura");
        series.put("power", "Moc");
        SimpleDateFormat recordingName = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
        for (int i = 3; i > 0; i--)
            recordings.add(recordingName.format(new Date(System.currentTimeMillis() - i * 3600_000L)));
        event("", "serwer uruchomiony");

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", PanelServer::handle);
        server.start();
        System.out.println("ready");
    }

    // A self-signed certificate made for this run with the JDK's keytool
    static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("panel", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "panel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=panel stand-in",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void handle(HttpExchange exchange) {
        try {
            byte[] body;
            synchronized (PanelServer.class) {
                body = reply(exchange);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                params.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
            }
        }
        return params;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static byte[] reply(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/app/ping.php"))
            return text("ok");
        if (path.equals("/app/login.php"))
            return text(login(q, exchange.getRequestHeaders().getFirst("Host")));

        String user = sessions.get(q.getOrDefault("sid", ""));
        if (user == null && q.containsKey("user") && q.get("user").equals("") == false
                && q.getOrDefault("password", "").equals(passwords.get(q.get("user"))))
            user = q.get("user");
        if (!path.startsWith("/app/"))
            return null;
        if (user == null)
            return text("auth");

        switch (path) {
            case "/app/changePassword.php":
                passwords.put(user, q.get("new_password"));
                event("", "zmiana hasła: " + user);
                return text("ok");
            case "/app/getPanel.php": {
                String panel = panel(q, user);
                return panel == null ? null : text(panel);
            }
            case "/app/getImage.php":
                return icon(q.getOrDefault("file", ""));
            case "/app/getLive.php": {
                String camera = q.getOrDefault("camera", "");
                int chunk = liveChunks.merge(camera, 1, Integer::sum);
                return text("camera " + camera + " live chunk " + chunk + " at " + new Date() + "\n");
            }
            case "/app/getVideo.php":
                return text("camera " + q.get("camera") + " recording " + q.get("video") + "\n");
            case "/app/getMotion.php":
                return text(motion(q.getOrDefault("camera", ""), q.getOrDefault("video", "")));
            default:
                return null;
        }
    }

    static String login(Map<String, String> q, String host) {
        String user = q.getOrDefault("user", "");
        String password = q.getOrDefault("password", "");
        if (passwords.containsKey(user) == false || !passwords.get(user).equals(password)) {
            event("warn", "nieudane logowanie: " + user);
            return "<login status=\"error\"/>";
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        event("", "logowanie: " + user);
        return "<login status=\"ok\" sid=\"" + sid + "\" screen=\"main\" user=\"" + attr(user)
                + "\" password=\"" + attr(password) + "\" appid=\"" + attr(q.getOrDefault("appid", ""))
                + "\"><addr>" + attr(host) + "</addr></login>";
    }

    static String panel(Map<String, String> q, String user) {
        String screen = q.getOrDefault("screen", "");
        String channel = q.get("channel");
        if (channel != null && q.containsKey("value") && sliders.containsKey(channel)) {
            sliders.put(channel, Float.parseFloat(q.get("value")));
            event("", user + ": ściemniacz " + channel + " = " + q.get("value"));
        } else if (channel != null && switches.containsKey(channel)) {
            switches.put(channel, !switches.get(channel));
            event("", user + ": " + switchNames.get(channel) + " " + (switches.get(channel) ? "włączone" : "wyłączone"));
        }

        StringBuilder xml = new StringBuilder();
        switch (screen) {
            case "main":
                xml.append("<root screen=\"main\">");
                xml.append("<row><col type=\"header\" line1=\"Dom\" line2=\"").append(attr(user)).append("\"/></row><row>");
                for (String ch : new String[] {"1", "2"})
                    xml.append("<col class=\"").append(switches.get(ch) ? (ch.equals("2") ? "warn" : "on") : "off")
                            .append("\" line1=\"").append(switchNames.get(ch)).append("\" icon=\"").append(ch)
                            .append("\" channel_set=\"").append(ch).append("\"/>");
                xml.append("</row><row><col class=\"off\" line1=\"Ściemniacz\" line2=\"#slider ")
                        .append(sliders.get("3")).append(" 0 100 3\" line3=\"\" line4=\"%\"/></row>");
                xml.append("<row><col class=\"off\" line1=\"Temperatura\" line2=\"#progress ")
                        .append(value("temp", System.currentTimeMillis())).append(" 0 40\" line4=\" °C\"/></row>");
                xml.append("<row><col class=\"off\" line1=\"Dziennik\" screen_to_go=\"log\"/>")
                        .append("<col class=\"off\" line1=\"Statystyki\" screen_to_go=\"stats\"/>")
                        .append("<col class=\"off\" line1=\"Nagrania\" screen_to_go=\"rec\"/></row>");
                xml.append("<row><col class=\"off\" line1=\"Kamery\" screen_to_go=\"cams\"/>")
                        .append("<col class=\"off\" line1=\"Pomoc\" url_to_go=\"www.example.com/help\"/>")
                        .append("<col type=\"footer_last\" line1=\"\"/></row></root>");
                break;
            case "cams":
                xml.append("<root screen=\"cams\"><row><col camera_id=\"1\" screen_to_go=\"main\"/>")
                        .append("<col camera_id=\"2\" channel_set=\"4\"/></row></root>");
                break;
            case "log":
                xml.append("<root type=\"log\" screen=\"log\">");
                for (int i = log.size() - 1; i >= 0; i--)
                    xml.append(log.get(i)[0].isEmpty() ? "<line>" : "<line type=\"warn\">").append(attr(log.get(i)[1])).append("</line>");
                xml.append("</root>");
                break;
            case "stats":
                if (q.containsKey("chart"))
                    return charts(q);
                xml.append("<root type=\"stats\" screen=\"stats\">");
                for (Map.Entry<String, String> s : series.entrySet())
                    xml.append("<line id=\"").append(s.getKey()).append("\">").append(s.getValue()).append("</line>");
                xml.append("</root>");
                break;
            case "rec":
                if (q.containsKey("video"))
                    return "<root type=\"mon_watch\" screen=\"rec\" camera=\"1\" video=\"" + attr(q.get("video")) + "\"/>";
                xml.append("<root type=\"mon_browse\" screen=\"rec\">");
                for (String r : recordings)
                    xml.append("<line>").append(r).append("</line>");
                xml.append("</root>");
                break;
            default:
                return null; // no such screen
        }
        return xml.toString();
    }

    // N points back from now, one d2 apart, for each series asked
    static String charts(Map<String, String> q) {
        int points = Integer.parseInt(q.getOrDefault("d1", "1"));
        int field = q.getOrDefault("d2", "").equals("hours") ? Calendar.HOUR_OF_DAY
                : q.getOrDefault("d2", "").equals("months") ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        StringBuilder xml = new StringBuilder("<root type=\"charts\" screen=\"stats\">");
        for (String id : q.keySet()) {
            if (!series.containsKey(id))
                continue;
            xml.append("<chart descr=\"").append(series.get(id)).append("\">");
            for (int i = points - 1; i >= 0; i--) {
                Calendar at = Calendar.getInstance();
                at.add(field, -i);
                xml.append("<data date=\"").append(format.format(at.getTime())).append("\" value=\"")
                        .append(value(id, at.getTimeInMillis())).append("\"/>");
            }
            xml.append("</chart>");
        }
        return xml.append("</root>").toString();
    }

    // A series' value at a time: a daily wave, in tenths
    static float value(String id, long time) {
        double day = Math.sin(2 * Math.PI * (time % 86_400_000L) / 86_400_000.0);
        double v = id.equals("temp") ? 21 + 3 * day : 1.5 + day + (switches.get("1") ? 0.2 : 0);
        return Math.round(v * 10) / 10f;
    }

    // Motion level every 2 s of a one-minute recording, worked out from the camera and the time
    static String motion(String camera, String video) throws Exception {
        SimpleDateFormat name = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
        SimpleDateFormat line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long start = name.parse(video).getTime();
        StringBuilder xml = new StringBuilder("<root>");
        for (int s = 2; s <= 60; s += 2)
            xml.append("<line>").append(line.format(new Date(start + s * 1000L))).append(' ')
                    .append(Math.abs((camera + s).hashCode()) % 100).append("</line>");
        return xml.append("</root>").toString();
    }

    static byte[] icon(String id) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Math.abs(id.hashCode()) % 360) / 360f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void event(String type, String text) {
        log.add(new String[] {type, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text});
    }

    static String attr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
