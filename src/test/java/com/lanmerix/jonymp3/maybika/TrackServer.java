/*
 * Serves one fixed body and content type over HTTP for the tests. url() builds addresses on the
 * bound port.
 */
package com.lanmerix.jonymp3.maybika;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A track server on 127.0.0.1 for tests: answers every path with the given body and content type.
 */
final class TrackServer implements AutoCloseable {

  private final HttpServer server;

  TrackServer(final String contentType, final byte[] body) throws IOException {
    // Port 0 lets the system choose a free port, and url() reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      // The exact body length is sent as the Content-Length.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
  }

  @Override
  public void close() {
    // The delay of 0 stops the server without waiting for open exchanges.
    server.stop(0);
  }
}
