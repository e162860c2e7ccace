/*
 * Stand-in for every network service the app calls, one HTTP server on 127.0.0.1 over the data of
 * stubs/data.json:
 * - Wikipedia's API (/w/api.php: generator=search, titles=, action=parse), its pages (/wiki/TITLE)
 *   and its image host (/wikipedia/commons/...): a real replacement over a handful of articles;
 * - reverse geocoding (/maps/api/geocode/json): a real replacement, the nearest place of a table;
 * - Cloud Vision (/v1/images:annotate): a plain stand-in, since recognition is beyond this project.
 *   It decodes the photo, takes its mean colour and answers the result that data.json gives for the
 *   nearest subject, or an empty result for any other colour.
 * The request line is read by hand, as the app's URLs hold characters (such as "|") that a strict
 * URI parser refuses and the real services accept.
 */
package com.veldanix.stubs;

import com.veldanix.Constants;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private final ServerSocket socket;
    private final JSONObject data;
    private final String base;

    private StubServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), StandardCharsets.UTF_8));
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            articles.getJSONObject(i).put("pageid", 1000 + i);
        }
        // Serves plain HTTP on a random loopback port, whereas the real services answer over HTTPS
        // at their own hosts.
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Starts a server on a free port and points the app's service settings at it. */
    public static StubServer start() throws Exception {
        final StubServer server = new StubServer();
        Thread accept = new Thread(() -> {
            while (!server.socket.isClosed()) {
                try {
                    Socket client = server.socket.accept();
                    new Thread(() -> server.serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        Constants.WIKIPEDIA_URL = server.base;
        Constants.VISION_URL = server.base + "/v1/images:annotate";
        Constants.GEOCODE_URL = server.base + "/maps/api/geocode/json";
        return server;
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            int length = 0;
            // Only a Content-Length body is read; a chunked request body, which real HTTP/1.1
            // servers accept, is left unread here.
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String[] target = request[1].split("\\?", 2);
            Map<String, String> query = new HashMap<>();
            for (String pair : target.length > 1 ? target[1].split("&") : new String[0]) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            String path = target[0];
            Object[] answer;
            if (path.equals("/w/api.php")) {
                answer = json(api(query));
            } else if (path.startsWith("/wiki/")) {
                answer = page(decode(path.substring(6)));
            } else if (path.startsWith("/wikipedia/commons/")) {
                answer = image(path);
            } else if (path.equals("/v1/images:annotate")) {
                answer = vision(body);
            } else if (path.equals("/maps/api/geocode/json")) {
                answer = json(geocode(query.get("latlng")));
            } else {
                answer = notFound();
            }
            byte[] bytes = (byte[]) answer[2];
            OutputStream out = s.getOutputStream();
            // Every answer closes the connection after one request, where the real services keep
            // HTTP/1.1 connections open for reuse.
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[1] + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Object[] json(JSONObject o) {
        return new Object[]{"200 OK", "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)};
    }

    private static Object[] notFound() {
        return new Object[]{"404 Not Found", "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8)};
    }

    /** The article of a title as Wikipedia normalises it (underscores as spaces, first letter upper case), or null. */
    private JSONObject article(String title) throws JSONException {
        title = title.replace('_', ' ').trim();
        if (title.isEmpty()) {
            return null;
        }
        title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            if (articles.getJSONObject(i).getString("title").equals(title)) {
                return articles.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject api(Map<String, String> q) throws Exception {
        if ("parse".equals(q.get("action"))) {
            JSONObject a = article(q.getOrDefault("page", ""));
            if (a == null) {
                return new JSONObject().put("error", new JSONObject().put("code", "missingtitle")
                        .put("info", "The page you specified doesn't exist."));
            }
            StringBuilder html = new StringBuilder("<div class=\"mw-parser-output\"><table class=\"infobox\"><caption>")
                    .append(a.getString("title")).append("</caption>");
            JSONObject box = a.getJSONObject("infobox");
            for (java.util.Iterator<String> k = box.keys(); k.hasNext(); ) {
                String key = k.next();
                html.append("<tr><th>").append(key).append("</th><td>").append(box.getString(key)).append("</td></tr>");
            }
            html.append("</table>\n<p>").append(a.getString("intro")).append("</p></div>");
            return new JSONObject().put("parse", new JSONObject().put("title", a.getString("title"))
                    .put("pageid", a.getInt("pageid")).put("text", new JSONObject().put("*", html)));
        }
        JSONObject pages = new JSONObject();
        if ("search".equals(q.get("generator"))) {
            String[] words = q.getOrDefault("gsrsearch", "").toLowerCase().trim().split("\\s+");
            int limit = Integer.parseInt(q.getOrDefault("gsrlimit", "10"));
            JSONArray articles = data.getJSONArray("articles");
            for (int i = 0; i < articles.length() && pages.length() < limit; i++) {
                JSONObject a = articles.getJSONObject(i);
                String text = (a.getString("title") + " " + a.getString("intro")).toLowerCase();
                boolean all = !words[0].isEmpty();
                for (String w : words) {
                    all &= text.contains(w);
                }
                if (all) {
                    pages.put(String.valueOf(a.getInt("pageid")), describe(a, q).put("index", pages.length() + 1));
                }
            }
            if (pages.length() == 0) {
                return new JSONObject().put("batchcomplete", "");
            }
        } else {
            int missing = -1;
            for (String title : q.getOrDefault("titles", "").split("\\|")) {
                JSONObject a = article(title);
                if (a == null) {
                    pages.put(String.valueOf(missing--), new JSONObject().put("ns", 0).put("title", title).put("missing", ""));
                } else {
                    pages.put(String.valueOf(a.getInt("pageid")), describe(a, q));
                }
            }
        }
        return new JSONObject().put("batchcomplete", "").put("query", new JSONObject().put("pages", pages));
    }

    /** One page of a query, with what its prop, exsentences and inprop ask for. */
    private JSONObject describe(JSONObject a, Map<String, String> q) throws Exception {
        String title = a.getString("title"), prop = q.getOrDefault("prop", ""), image = a.getString("image");
        JSONObject page = new JSONObject().put("pageid", a.getInt("pageid")).put("ns", 0).put("title", title);
        if (prop.contains("extracts")) {
            String intro = a.getString("intro");
            // With exsentences=1 the intro is cut after its first ". ", and any other value gives
            // the whole intro, whereas the real API cuts to the number of sentences asked for.
            page.put("extract", "1".equals(q.get("exsentences")) ? intro.substring(0, intro.indexOf(". ") + 1) : intro);
        }
        if (prop.contains("pageimages") && !image.isEmpty()) {
            page.put("thumbnail", new JSONObject().put("source", base + "/wikipedia/commons/thumb/" + hashDir(image) + image
                    + "/320px-" + image + (image.endsWith(".svg") ? ".png" : "")).put("width", 320).put("height", 240));
            page.put("pageimage", image);
        }
        if ("url".equals(q.get("inprop"))) {
            page.put("fullurl", base + "/wiki/" + title.replace(' ', '_'));
        }
        return page;
    }

    /** Wikipedia's folders for a file: the first one and two hex digits of its name's MD5. */
    private static String hashDir(String name) throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8))));
        return md5.charAt(0) + "/" + md5.substring(0, 2) + "/";
    }

    private Object[] page(String title) throws Exception {
        JSONObject a = article(title);
        if (a == null) {
            return notFound();
        }
        String html = "<html><head><title>" + a.getString("title") + " - Wikipedia</title></head><body><h1>"
                + a.getString("title") + "</h1><p>" + a.getString("intro") + "</p></body></html>";
        return new Object[]{"200 OK", "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
    }

    /** An original (commons/a/ab/NAME) or a thumbnail (commons/thumb/a/ab/NAME/320px-NAME) of an article's image. */
    private Object[] image(String path) throws Exception {
        String[] parts = path.split("/");
        boolean thumb = parts[3].equals("thumb");
        String file = parts[parts.length - 1], name = thumb ? parts[parts.length - 2] : file;
        JSONArray articles = data.getJSONArray("articles");
        boolean known = false;
        for (int i = 0; i < articles.length(); i++) {
            known |= articles.getJSONObject(i).getString("image").equals(name);
        }
        String expected = "/wikipedia/commons/" + (thumb ? "thumb/" : "") + hashDir(name) + name + (thumb ? "/" : "");
        if (!known || !path.startsWith(expected) || (thumb && !file.startsWith("320px-" + name))) {
            return notFound();
        }
        // Unlike the real image host, this serves a flat picture coloured from the name's hash
        // instead of the file, so one name always gets the same colour.
        Color colour = new Color(name.hashCode() & 0xFFFFFF);
        if (file.endsWith(".svg")) {
            String svg = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"90\" viewBox=\"0 0 120 90\">"
                    + "<rect width=\"120\" height=\"90\" fill=\"#%06x\"/></svg>", colour.getRGB() & 0xFFFFFF);
            return new Object[]{"200 OK", "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8)};
        }
        String format = file.toLowerCase().endsWith(".png") ? "png" : "jpg";
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return new Object[]{"200 OK", "image/" + (format.equals("png") ? "png" : "jpeg"), out.toByteArray()};
    }

    /**
     * Unlike Cloud Vision, which analyses the picture and checks the key, this ignores the key,
     * the features and maxResults, and only compares the photo's mean colour with each subject's
     * rgb, keeping the closest under a distance of 60; a one-colour photo matching a subject lands
     * near 0 after JPEG, and one 60 or more from every subject gets an empty result.
     */
    private Object[] vision(String body) throws Exception {
        JSONObject image = new JSONObject(body).getJSONArray("requests").getJSONObject(0).getJSONObject("image");
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.getString("content"))));
        if (photo == null) {
            return new Object[]{"400 Bad Request", "application/json", new JSONObject().put("error", new JSONObject()
                    .put("code", 400).put("message", "Bad image data.")).toString().getBytes(StandardCharsets.UTF_8)};
        }
        long[] sum = new long[3];
        for (int x = 0; x < photo.getWidth(); x++) {
            for (int y = 0; y < photo.getHeight(); y++) {
                int rgb = photo.getRGB(x, y);
                sum[0] += (rgb >> 16) & 0xFF;
                sum[1] += (rgb >> 8) & 0xFF;
                sum[2] += rgb & 0xFF;
            }
        }
        long pixels = (long) photo.getWidth() * photo.getHeight();
        JSONObject result = new JSONObject();
        double nearest = 60;
        JSONArray subjects = data.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++) {
            JSONArray rgb = subjects.getJSONObject(i).getJSONArray("rgb");
            double distance = 0;
            for (int c = 0; c < 3; c++) {
                distance += Math.pow(sum[c] / (double) pixels - rgb.getInt(c), 2);
            }
            if (Math.sqrt(distance) < nearest) {
                nearest = Math.sqrt(distance);
                result = subjects.getJSONObject(i).getJSONObject("response");
            }
        }
        return json(new JSONObject().put("responses", new JSONArray().put(result)));
    }

    /**
     * Ignores the key and returns at most one result, the nearest listed place within 0.5 degrees,
     * with a single locality component, while Google's reverse geocoding usually returns several
     * results, each with many components.
     */
    private JSONObject geocode(String latlng) throws JSONException {
        String[] at = latlng.split(",");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]), nearest = 0.5;
        JSONObject place = null;
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double distance = Math.hypot(p.getDouble("lat") - lat, p.getDouble("lng") - lng);
            if (distance < nearest) {
                nearest = distance;
                place = p;
            }
        }
        if (place == null) {
            return new JSONObject().put("results", new JSONArray()).put("status", "ZERO_RESULTS");
        }
        JSONObject city = new JSONObject().put("long_name", place.getString("city")).put("short_name", place.getString("city"))
                .put("types", new JSONArray().put("locality").put("political"));
        return new JSONObject().put("results", new JSONArray().put(new JSONObject()
                .put("formatted_address", place.getString("address"))
                .put("address_components", new JSONArray().put(city)))).put("status", "OK");
    }
}
