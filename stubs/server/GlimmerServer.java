// Stand-in for the app's own web server (GlimmerManager.serverUrl, res string server_url).
// glimmer_unlock.php stands in for the licence server and refuses every code ("ko");
// glimmer_get_advertising.php answers the campaign in campaign.json; other paths serve the files
// of this folder (the images the campaign names). Local only: binds 127.0.0.1.
// Run from the project folder:  java stubs/server/GlimmerServer.java [port, default 8089] [folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GlimmerServer {

    private final HttpServer server;
    private final File folder;

    /** port 0 takes a free port; folder holds campaign.json and the images. */
    public GlimmerServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** e.g. "http://127.0.0.1:8089/", the form of res string server_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        File file = new File(folder, path).getCanonicalFile();
        if (path.equals("/glimmer_unlock.php")) {
            body = "ko".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/glimmer_get_advertising.php")) {
            body = Files.readAllBytes(new File(folder, "campaign.json").toPath());
            type = "application/json";
        } else if (file.getPath().startsWith(folder.getPath() + File.separator) && file.isFile()
                && file.getName().endsWith(".png")) {
            body = Files.readAllBytes(file.toPath());
            type = "image/png";
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server");
        System.out.println("Glimmer server stand-in at " + new GlimmerServer(port, folder).url());
    }
}
