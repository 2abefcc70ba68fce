package qiniu;

import com.qiniu.android.utils.Etag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Qiniu upload server, which can't be had here: a small working replacement on
 * 127.0.0.1 for the SDK's form upload (a multipart POST of token, key, file, and crc32 and x:
 * params where sent). It stores the file's bytes under its key in the folder it is given and
 * answers with the file's hash, the key and an X-Reqid header. Uploads the SDK sends by blocks
 * are not served.
 */
public class UploadServer implements HttpHandler {
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private final File folder;

    private UploadServer(File folder) {
        this.folder = folder;
    }

    /** Starts a server on a free port of 127.0.0.1 that stores into folder. */
    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new UploadServer(folder));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parts = parts(exchange);
        Map<String, String> answer = new HashMap<String, String>();
        String token = parts.containsKey("token") ? parts.get("token") : "";
        int status = 200;
        if (!parts.containsKey("file")) {
            status = 400;
            answer.put("error", "file not specified");
        } else if (!token.matches("[^:]+:[^:]+:[^:]+")) {
            status = 401;
            answer.put("error", "bad token");
        } else {
            byte[] file = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
            String hash = Etag.data(file);
            String key = parts.containsKey("key") ? text(parts.get("key")) : hash;
            File stored = new File(folder, key);
            stored.getParentFile().mkdirs();
            Files.write(stored.toPath(), file);
            answer.put("hash", hash);
            answer.put("key", key);
        }
        byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The multipart form's parts by name, each as bytes held in an ISO-8859-1 string. */
    private static Map<String, String> parts(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<String, String>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                // the part ends with the line break before the next boundary
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private static String text(String part) {
        return new String(part.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
