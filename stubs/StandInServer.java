/*
 * Stand-in for the three servers the app talks to, which can't be had here: the licence server, the HS Cloud
 * API and the update server. It listens on loopback only.
 *
 *     java stubs/StandInServer.java <port> <data folder>
 *
 * POST /webFLOW_TR/check_key.php  licence check of the JSON body {"key":"..."}: always refuses, as a refusing
 *                                 licence server answers (HTTP 4xx, {"valid":false,"error":"..."}).
 * POST /api_webFLOW_connect.php   HS Cloud upload, form fields user, pass, path, line, data: user and app password
 *                                 are checked against <data folder>/accounts.properties (user=app password);
 *                                 data writes <data folder>/files/<user>/<path>, line appends one line to it.
 * GET  /<path>                    update files (version.json, the APK) from <data folder>/updates/<path>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webFLOW_TR/check_key.php", StandInServer::licence);
        server.createContext("/api_webFLOW_connect.php", exchange -> cloud(exchange, data));
        server.createContext("/", exchange -> updateFile(exchange, data.resolve("updates")));
        server.start();
        System.out.println("StandInServer on " + server.getAddress());
    }

    private static void licence(HttpExchange exchange) throws IOException {
        Matcher key = KEY.matcher(readBody(exchange));
        if (!key.find() || key.group(1).isBlank()) {
            send(exchange, 400, "{\"valid\":false,\"error\":\"Missing key\"}");
        } else {
            send(exchange, 404, "{\"valid\":false,\"error\":\"Key not found\"}");
        }
    }

    private static void cloud(HttpExchange exchange, Path data) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : readBody(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        String user = form.getOrDefault("user", "");
        Properties accounts = new Properties();
        Path accountsFile = data.resolve("accounts.properties");
        if (Files.exists(accountsFile)) {
            try (InputStream in = Files.newInputStream(accountsFile)) {
                accounts.load(in);
            }
        }
        if (user.isEmpty() || !form.getOrDefault("pass", "").equals(accounts.getProperty(user))) {
            send(exchange, 401, "{\"ok\":false,\"error\":\"Nieprawidlowy login lub app password\"}");
            return;
        }
        String path = form.getOrDefault("path", "");
        Path userDir = data.resolve("files").resolve(user).normalize();
        Path file = userDir.resolve(path).normalize();
        if (path.isBlank() || !file.startsWith(userDir) || file.equals(userDir)) {
            send(exchange, 400, "{\"ok\":false,\"error\":\"Brak sciezki pliku\"}");
            return;
        }
        Files.createDirectories(file.getParent());
        if (form.containsKey("data")) {
            Files.writeString(file, form.get("data"));
        } else if (form.containsKey("line")) {
            Files.writeString(file, form.get("line") + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            send(exchange, 400, "{\"ok\":false,\"error\":\"Brak danych\"}");
            return;
        }
        send(exchange, 200, "{\"ok\":true}");
    }

    private static void updateFile(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"Not found\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
