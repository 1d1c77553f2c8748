/*
 * Stand-in for the backend's push-register hook (https://app-backend.example, which can't be had
 * here): an HTTP server on 127.0.0.1 that answers POST /api/public/hooks/push-register with a JSON
 * body {"action": "register", "token", "platform"}. It answers 200 when action is register and the
 * token is not empty, keeping and printing the token and platform; 400 otherwise; 404 on other
 * paths. Start: java stubs/server/backend/PushRegisterServer.java [port], then point the app at it with
 * the CapacitorStorage key ndw:push-register-url.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushRegisterServer {
  public static final String PATH = "/api/public/hooks/push-register";

  private final HttpServer server;
  /** Each registration as {token, platform}, in the order received. */
  private final List<String[]> registrations = new CopyOnWriteArrayList<>();

  private PushRegisterServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts on the given port, or on a free one for 0. */
  public static PushRegisterServer start(int port) throws IOException {
    return new PushRegisterServer(port);
  }

  public static void main(String[] args) throws IOException {
    PushRegisterServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    System.out.println("push-register stand-in on http://127.0.0.1:" + server.port() + PATH);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public List<String[]> registrations() {
    return registrations;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String token = field(body, "token");
    String platform = field(body, "platform");
    int status;
    if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
      status = 404;
    } else if (!"register".equals(field(body, "action")) || token == null || token.isEmpty()) {
      status = 400;
    } else {
      status = 200;
      registrations.add(new String[] {token, platform});
      System.out.println("registered " + platform + " token " + token);
    }
    byte[] answer = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, answer.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(answer);
    }
  }

  /** The string value of a top-level field of a flat JSON object, or null when it has none. */
  private static String field(String json, String name) {
    Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return matcher.find() ? matcher.group(1) : null;
  }
}
