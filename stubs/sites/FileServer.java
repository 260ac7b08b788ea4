/*
 * Stand-in for the two outside servers, the update site and the page bundle's site: an HTTP
 * server on 127.0.0.1 that serves the files of one folder as they are (404 for anything else).
 * The settings elretia.update.site and elretia.web.site point the app at it.
 */
package sites;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FileServer implements AutoCloseable {
    public final File root;
    final HttpServer server;

    public FileServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File f = new File(root, path);
            boolean inside = f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            byte[] body = inside && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    /** The base URL of the folder, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
