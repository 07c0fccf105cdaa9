/*
 * Stand-in for the app's update server, which can't be had here. It serves the files of a folder
 * at their paths (url_version and url_package of the app's resources), answers
 * "Range: bytes=N-" with 206 and the rest of the file, and 404 where there is no file.
 *
 * Start: java stubs/UpdateServer.java <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    public static HttpServer serve(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }

            byte[] data = Files.readAllBytes(file.toPath());
            int start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                start = Integer.parseInt(range.substring(6, range.length() - 1));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            }

            exchange.sendResponseHeaders(start > 0 ? 206 : 200, data.length - start);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(data, start, data.length - start);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        serve(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://localhost:" + args[1]);
    }
}
