package appsite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's update site, http://www.appsite.example/plasmalite/, which can't be
 * reached from here. It serves the files of a folder over HTTP on a loopback port; a missing file
 * is a 404. The app reaches it through the JVM's own proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=the port), so its URLs stay as they are: a request's path names the file under
 * the folder, e.g. plasmalite/app_version.
 *
 * Run alone: java stubs/appsite/UpdateSite.java FOLDER PORT
 */
public class UpdateSite {

    private final HttpServer server;

    public UpdateSite(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateSite site = new UpdateSite(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update site stand-in serving " + args[0] + " on 127.0.0.1:" + site.port());
    }
}
