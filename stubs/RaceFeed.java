/*
 * Stand-in for the race-feed server that Odds Tracker polls, which can't be had here.
 * Run: java stubs/RaceFeed.java PORT DIR   (PORT 0 takes a free one)
 *   GET /data, /status  answer DIR/data.json and DIR/status.json as they are, read afresh on
 *                       each request; a missing file answers 503. Query strings are ignored.
 *   GET /app            a plain page with window.OT (data, status, offline, back) that shows
 *                       what it is given, calls Native.ready(ui of status.json) when loaded and
 *                       links to Native.openLive().
 * Each request is printed on one line with its X- headers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaceFeed {

    private static final Pattern UI = Pattern.compile("\"ui\"\\s*:\\s*\"?([\\w.-]*)");

    private static final String PAGE = "<!doctype html><meta name=viewport content='width=device-width'>"
            + "<body style='background:#0a0e17;color:#f8fafc;font:14px sans-serif'>"
            + "<p>Race-feed stand-in page. <a href='#' onclick='Native.openLive();return false'>Open live</a></p>"
            + "<pre id=status></pre><pre id=data></pre><pre id=offline></pre><script>"
            + "function show(id,v){document.getElementById(id).textContent=id+': '"
            + "+(typeof v=='string'?v:JSON.stringify(v,null,1))}"
            + "window.OT={data:d=>show('data',d),status:s=>show('status',s),offline:m=>show('offline',m),back:()=>false};"
            + "addEventListener('load',()=>window.Native&&Native.ready('%s'))</script>";

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("race feed on http://127.0.0.1:" + port + "/data");
    }

    /** Serves DIR on 127.0.0.1:PORT and returns the port it took. */
    public static int start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> answer(x, dir));
        server.start();
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange x, Path dir) throws IOException {
        String path = x.getRequestURI().getPath();
        StringBuilder line = new StringBuilder(x.getRequestMethod() + " " + path);
        for (Map.Entry<String, java.util.List<String>> h : new TreeMap<>(x.getRequestHeaders()).entrySet())
            if (h.getKey().toLowerCase().startsWith("x-")) line.append(' ').append(h.getKey().toLowerCase()).append('=').append(String.join(",", h.getValue()));
        System.out.println(line);

        int code = 200;
        String type = "application/json", body;
        Path status = dir.resolve("status.json");
        if (path.equals("/app")) {
            Matcher m = UI.matcher(Files.exists(status) ? Files.readString(status) : "");
            body = String.format(PAGE, m.find() ? m.group(1) : "");
            type = "text/html";
        } else if (path.equals("/data") || path.equals("/status")) {
            // one read, so a file deleted while a poll is answered still gives 503
            try { body = Files.readString(dir.resolve(path.substring(1) + ".json")); }
            catch (NoSuchFileException e) { body = ""; code = 503; }
        } else {
            code = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
    }
}
