/*
 * Stand-in for the online config servers that OnlineConfigTask asks (DEF_URL_CFGS and the urlprefix they name),
 * which can't be had here. It serves, on a port of this machine:
 *   GET  /ipconfig.txt  properties with urlprefix, this server's own address;
 *   POST /reg           registers the posted device_token and answers {"uuid": ...}, the same uuid for the same device;
 *   POST /config        answers main_name, main_pack, main_action and next_interval from its settings file.
 * Start: java stubs/configserver/ConfigServer.java [port] [settings file, default stubs/config.properties]
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {
    static final Pattern DEVICE_TOKEN = Pattern.compile("\"device_token\"\\s*:\\s*\"([^\"]*)\"");

    final HttpServer server;
    final Properties settings;
    /** device_token to the uuid it was given */
    final Map<String, String> registered = new ConcurrentHashMap<>();

    public ConfigServer(int port, File settingsFile) throws IOException {
        settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getRegisteredCount() {
        return registered.size();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/ipconfig.txt")) {
            answer(exchange, 200, "urlprefix=" + getUrl() + "\n");
        } else if (post && path.equals("/reg")) {
            Matcher m = DEVICE_TOKEN.matcher(body);
            if (!m.find()) {
                answer(exchange, 400, "{\"error\":\"no device_token\"}");
                return;
            }
            String uuid = registered.computeIfAbsent(m.group(1), token -> UUID.randomUUID().toString());
            answer(exchange, 200, "{\"uuid\":" + quote(uuid) + "}");
        } else if (post && path.equals("/config")) {
            answer(exchange, 200, "{\"main_name\":" + quote(settings.getProperty("main_name"))
                    + ",\"main_pack\":" + quote(settings.getProperty("main_pack"))
                    + ",\"main_action\":" + quote(settings.getProperty("main_action"))
                    + ",\"next_interval\":" + Integer.parseInt(settings.getProperty("next_interval").trim()) + "}");
        } else {
            answer(exchange, 404, "not found");
        }
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File settingsFile = new File(args.length > 1 ? args[1] : "stubs/config.properties");
        ConfigServer server = new ConfigServer(port, settingsFile);
        System.out.println("config server stand-in at " + server.getUrl() + "/ipconfig.txt");
    }
}
