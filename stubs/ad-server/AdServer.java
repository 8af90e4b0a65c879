/*
 * Stand-in for the ad server at StepAds.SERVER_URL, which can't be had here. Listens on 127.0.0.1 and
 * serves a folder: GET / answers its ads.json, GET /<name> that file, anything else 404. It takes
 * proxy-form requests too, so the app reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Run: java stubs/ad-server/AdServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = folder.resolve(name.isEmpty() ? "ads.json" : name);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Ad server on 127.0.0.1:" + args[0] + ", serving " + folder);
    }
}
