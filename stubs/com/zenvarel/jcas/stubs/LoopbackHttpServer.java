// Stand-in for the Widevine provisioning and licence servers: one HTTP server on 127.0.0.1.
// /provision answers 200 with a body made from the request; /license always refuses with 403.
// Every request is recorded (method, path, query, headers, body).
package com.zenvarel.jcas.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoopbackHttpServer {
  /** One request as the server saw it. */
  public static final class Request {
    public final String method;
    public final String path;
    public final String query;
    public final Headers headers;
    public final byte[] body;

    Request(HttpExchange ex, byte[] body) {
      method = ex.getRequestMethod();
      path = ex.getRequestURI().getPath();
      query = ex.getRequestURI().getRawQuery();
      headers = ex.getRequestHeaders();
      this.body = body;
    }
  }

  public final List<Request> requests = new CopyOnWriteArrayList<>();
  private final HttpServer mServer;

  public LoopbackHttpServer() throws IOException {
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/provision", ex -> {
      Request r = record(ex);
      String q = r.query == null ? "" : r.query;
      int at = q.indexOf("signedRequest=");
      String signed = at < 0 ? "" : q.substring(at + "signedRequest=".length());
      answer(ex, 200, ("device-certificate-for:" + signed).getBytes());
    });
    mServer.createContext("/license", ex -> {
      record(ex);
      answer(ex, 403, "licence refused".getBytes());
    });
    mServer.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
  }

  /** The cas.widevine.config setting that points the Widevine wrapper at this server. */
  public String casConfig() {
    return "{\"provision_url\":\"" + url("/provision") + "\",\"provision_key\":\"create?key=test\","
        + "\"license_url\":\"" + url("/license") + "\"}";
  }

  public void stop() {
    mServer.stop(0);
  }

  private Request record(HttpExchange ex) throws IOException {
    Request r = new Request(ex, ex.getRequestBody().readAllBytes());
    requests.add(r);
    return r;
  }

  private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }
}
