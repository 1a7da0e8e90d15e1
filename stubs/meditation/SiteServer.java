// Stand-in for the app's server at https://meditation.example, which can't be had here: on this
// machine's loopback it serves GET /android/version.json (any query) from the file it is given and
// answers POST /api/diag with 200, printing each body. Start: java stubs/meditation/SiteServer.java PORT FILE
package meditation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteServer {

  /** Each diagnostics body received, oldest first. */
  public final List<String> received = new CopyOnWriteArrayList<>();
  public final HttpServer http;

  public SiteServer(int port, Path versionFile) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/android/version.json", ex -> answer(ex, Files.readAllBytes(versionFile)));
    http.createContext("/api/diag", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      received.add(body);
      System.out.println("diag received: " + body);
      answer(ex, new byte[0]);
    });
    http.start();
  }

  private static void answer(HttpExchange ex, byte[] body) throws IOException {
    ex.getResponseHeaders().set("content-type", "application/json");
    ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(body); }
  }

  public static void main(String[] args) throws IOException {
    SiteServer s = new SiteServer(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("meditation.example stand-in on http://127.0.0.1:" + s.http.getAddress().getPort());
  }
}
