package net.melrilin.fmb;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The stand-in dedicated server on a test world, its console and its HTTP bridge.
 */
final class TestServer implements AutoCloseable {
    /**
     * One bridge response: the HTTP status plus the body parsed as a JSON object; ok and message
     * throw if their field is absent.
     */
    record Reply(int status, JsonObject body) {
        boolean ok() {
            return body.get("ok").getAsBoolean();
        }

        String message() {
            return body.get("message").getAsString();
        }

        JsonObject data() {
            return body.getAsJsonObject("data");
        }
    }

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final HttpClient http = HttpClient.newHttpClient();
    final DedicatedServer server;
    final int port;
    /**
     * Length of captured output already returned by printed; starts at 0.
     */
    private int read;
    private boolean stopped;

    private TestServer(Path world, int port) {
        this.port = port;
        // The print stream flushes on each println, so printed sees console output as soon as the
        // server writes it.
        this.server = new DedicatedServer(world, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /**
     * Writes the world's server config with a free port and the given lines, then starts.
     */
    static TestServer start(Path world, String... configLines) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed right away so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path toml = world.resolve("serverconfig").resolve("firebotminecraftbridge-server.toml");
        Files.createDirectories(toml.getParent());
        List<String> lines = new ArrayList<>(List.of("port = " + port));
        lines.addAll(List.of(configLines));
        Files.write(toml, lines);
        TestServer test = new TestServer(world, port);
        test.server.start();
        return test;
    }

    /**
     * Runs one console line and returns what the server printed meanwhile.
     */
    String run(String line) {
        server.handleConsoleLine(line);
        return printed();
    }

    String printed() {
        String all = output.toString(StandardCharsets.UTF_8);
        // If 40 characters were returned before and the buffer now holds 55, this returns the last
        // 15 and moves read to 55.
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /**
     * Whitelists the player, joins them, and returns their code.
     */
    String join(String name, boolean op) {
        String added = run("firebot whitelist add " + name);
        run("join " + name + (op ? " op" : ""));
        // The code is cut from the add reply starting at its first "HM-"; trim drops the trailing
        // newline. Join's own output is discarded.
        return added.substring(added.indexOf("HM-")).trim();
    }

    ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    Reply post(String action, String code, String data) throws Exception {
        // Builds the /firebot envelope by hand: action and code go in unescaped, data must already
        // be JSON text, and a null code leaves out playerCode entirely.
        String body = "{\"action\":\"" + action + "\"" + (code == null ? "" : ",\"playerCode\":\"" + code + "\"") + ",\"data\":" + data + "}";
        return send("POST", "/firebot", body);
    }

    Reply get(String path) throws Exception {
        return send("GET", path, null);
    }

    Reply send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Every response body is parsed as a JSON object, so a reply that is not JSON throws here
        // instead of producing a Reply.
        return new Reply(response.statusCode(), JsonParser.parseString(response.body()).getAsJsonObject());
    }

    /**
     * Waits the given number of server ticks.
     */
    void ticks(int count) throws InterruptedException {
        // Assumes 50 ms per tick plus 60 ms of slack, so 3 ticks sleeps 210 ms; it only sleeps and
        // reads no tick count from the server.
        Thread.sleep(count * 50L + 60L);
    }

    @Override
    public void close() {
        if (!stopped) {
            stopped = true;
            run("stop");
        }
    }
}
