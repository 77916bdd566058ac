/*
 * Checked exception holding an HTTP status code and its reason phrase, with a message formatted as
 * code then phrase, e.g. "404 Not Found".
 */
package com.ralrirex.app.qbrick;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpErrorCodeException extends Exception {
  private final int code;
  private final String message;

  public HttpErrorCodeException(int code, String message) {
    super(String.format("%d %s", code, message));
    this.code = code;
    this.message = message;
  }

  /**
   * Reading the status from the connection can itself fail, hence the IOException.
   */
  public HttpErrorCodeException(HttpURLConnection connection) throws IOException {
    this(connection.getResponseCode(), connection.getResponseMessage());
  }

  public int getCode() {
    return code;
  }
}
