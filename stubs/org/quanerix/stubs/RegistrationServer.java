// Stand-in for the site's device-registration endpoint (POST /api/registerdevice on
// ServiceConstants.DOMAIN), which can't be had here: a JDK HTTP server on 127.0.0.1 that keeps the
// registered tokens. The tests start it; by hand: java stubs/org/quanerix/stubs/RegistrationServer.java PORT
package org.quanerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationServer {

    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"");

    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/registerdevice", this::register);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/registerdevice";
    }

    public void stop() {
        server.stop(0);
    }

    /** 200 for a POST whose JSON body holds a non-empty token, 400 for any other body. */
    private void register(HttpExchange exchange) throws IOException {
        Matcher token = TOKEN.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = !"POST".equals(exchange.getRequestMethod()) ? 405 : token.find() ? 200 : 400;
        if (status == 200) {
            tokens.add(token.group(1));
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Registration stub at " + new RegistrationServer(Integer.parseInt(args[0])).url());
    }
}
