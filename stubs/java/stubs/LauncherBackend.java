/*
 * Stand-in for the launcher's backend, which can't be had here: the storage JSON API (answers
 * {"mediaLink": ...}), the bucket's files, samp-api/index.php, donate/donate.php,
 * donate/doubling_donate.php and the payment service. It serves the files of the folder it is
 * given as they are; donate/pay.php plays the payment service and only hands back a link of its
 * own, built from the request: nothing is ever paid here.
 * Run: java stubs/java/stubs/LauncherBackend.java [port] [folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LauncherBackend {

    public static final int DEFAULT_PORT = 8093;
    private static final String STORAGE = "/storage/v2/b/";

    private final File root;
    private final HttpServer server;

    public LauncherBackend(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = null;
        byte[] body = null;
        if (path.startsWith(STORAGE)) {
            // <bucket>/o/<object path> -> the file's own address
            String object = path.substring(STORAGE.length()).replaceFirst("/o/", "/");
            if (new File(root, object).isFile()) text = "{\"mediaLink\": \"" + url() + "/" + object + "\"}";
        } else if (path.equals("/donate/pay.php")) {
            text = url() + "/pay/checkout?" + exchange.getRequestURI().getRawQuery();
        } else if (new File(root, path).isFile()) {
            body = Files.readAllBytes(new File(root, path).toPath());
        }
        if (text != null) body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/data");
        System.out.println("Serving " + root + " at " + new LauncherBackend(root, port).url());
    }
}
