/*
 * Stand-in for the ad server at StepAds.SERVER_URL, which can't be had here. Listens on 127.0.0.1 as
 * the HTTPS proxy for that server: it takes each CONNECT, answers TLS with the key that
 * -Djavax.net.ssl.keyStore names, and serves a folder: GET / answers its ads.json, GET /<name> that
 * file, anything else 404. The app reaches it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT.
 * Run: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASSWORD
 *      stubs/ad-server/adserver/AdServer.java PORT FOLDER
 */
package adserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AdServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Ad server on 127.0.0.1:" + args[0] + ", serving " + args[1]);
        Thread.currentThread().join();
    }

    /** Serves the folder on 127.0.0.1:port (0 for a free port) until the returned socket is closed. */
    public static ServerSocket start(int port, Path folder) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket tunnel = server.accept();
                    new Thread(() -> serve(tunnel, folder)).start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static void serve(Socket tunnel, Path folder) {
        try (tunnel) {
            readRequest(tunnel);
            tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(tunnel, null, tunnel.getPort(), false);
            tls.setUseClientMode(false);
            String name = readRequest(tls).split(" ")[1].substring(1);
            Path file = folder.resolve(name.isEmpty() ? "ads.json" : name);
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            OutputStream out = tls.getOutputStream();
            out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
            out.write(body);
            tls.close();
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /** Reads a request's head and returns its first line. */
    private static String readRequest(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            head.append((char) c);
        }
        String line = head.substring(0, head.indexOf("\r\n"));
        System.out.println(line);
        return line;
    }
}
