/*
 * Checks JsonCaller and HttpParams against a local JDK HttpServer that records the last request's
 * method, raw query, cookie, content type and body. The server answers with the status code named
 * by the first path segment. The tests cover GET query building, form and multipart POST bodies,
 * upload progress and cancelling, non-200 codes, non-JSON bodies, and flattening a protobuf
 * message into parameters.
 */
package com.ralrirex.app.qbrick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.google.common.io.ByteStreams;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonCallerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private String base;
  /** Last request seen: method, raw query, Cookie, Content-Type, body. */
  private String method, query, cookie, contentType, body;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; base is built from the actual port once the server
    // has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The path names the answer: /<status> gives JSON, /<status>/x gives text that isn't JSON.
    server.createContext("/", exchange -> {
      method = exchange.getRequestMethod();
      query = exchange.getRequestURI().getRawQuery();
      cookie = exchange.getRequestHeaders().getFirst("Cookie");
      contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
      // "/404" splits to ["", "404"], so path[1] is the status. "/200/x" has three parts and gets
      // "oops" instead of JSON.
      String[] path = exchange.getRequestURI().getPath().split("/");
      // "{ok:1}" has an unquoted key, which org.json's lenient parser accepts.
      byte[] answer = (path.length > 2 ? "oops" : "{ok:1}").getBytes(StandardCharsets.UTF_8);
      // The exact length is sent so the answer goes out with a fixed Content-Length.
      exchange.sendResponseHeaders(Integer.parseInt(path[1]), answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * Each caller uses the app context from Robolectric, and the path picks the status and body
   * kind.
   */
  private JsonCaller caller(String path) {
    return new JsonCaller(base + path, RuntimeEnvironment.getApplication());
  }

  @Test
  public void getSendsQueryWithRepeatedArrayParamsCookiesAndMethod() throws Exception {
    // The URL already carries v=1. Added parameters follow it, each array value repeats its name
    // (id=1&id=2), and the space in "a b" is sent as +.
    JSONObject result = (JSONObject) caller("200?v=1").addGetParam("q", "a b")
        .addGetArrayParam("id", Arrays.asList("1", "2")).setCookies("s=1").setMethod(HttpCaller.Method.DELETE)
        .call();
    assertEquals(1, result.getInt("ok"));
    assertEquals("DELETE v=1&q=a+b&id=1&id=2 s=1", method + " " + query + " " + cookie);
  }

  @Test
  public void postSendsFormBody() throws Exception {
    // The & inside "x&y" is sent as %26, so it cannot split the form into another field.
    caller("200").addPostParam("a", "x&y").addPostArrayParam("b", Arrays.asList("1", "2")).call();
    assertEquals("POST a=x%26y&b=1&b=2", method + " " + body);
  }

  private HttpCaller<JSONObject> multipart(byte[] data, HttpCaller.ProgressListener listener)
      throws Exception {
    File file = tmp.newFile("up.bin");
    Files.write(file.toPath(), data);
    // Adding a Uri parameter switches the body to multipart, with the file content read from that
    // URI.
    return caller("200").addPostParam("title", "t").addPostUri("file", Uri.fromFile(file))
        .setProgressListener(listener);
  }

  @Test
  public void multipartPostSendsUriContentAndReportsProgress() throws Exception {
    byte[] data = new byte[5000];
    Arrays.fill(data, (byte) 'd');
    List<Integer> progress = new ArrayList<>();
    // List.add always returns true, so the listener keeps going only while the reported total is
    // 5000; any other total would cancel.
    multipart(data, (sent, total) -> progress.add(sent) && total == 5000).call();
    // 5000 bytes go out in 2048-byte steps: progress is reported at 0, 2048, 4096 and finally
    // 5000.
    assertEquals(Arrays.asList(0, 2048, 4096, 5000), progress);
    String b = "--" + HttpParams.BOUNDARY;
    assertEquals("multipart/form-data; boundary=" + HttpParams.BOUNDARY, contentType);
    // Each part opens with the boundary line and its headers, then a blank line. Text parts are
    // UTF-8 plain text, the file part is binary with its file name, and the body closes with the
    // boundary followed by "--".
    assertEquals(b + "\r\nContent-Disposition: form-data; name=title\r\n"
        + "Content-Type: text/plain; charset=UTF-8\r\n\r\nt\r\n"
        + b + "\r\nContent-Disposition: form-data; name=file; filename=up.bin\r\n"
        + "Content-Type: binary/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n"
        + new String(data, StandardCharsets.US_ASCII) + "\r\n" + b + "--\r\n", body);
  }

  @Test
  public void progressListenerReturningFalseCancels() throws Exception {
    // sent < 2048 lets the report at 0 pass and returns false at 2048, so the upload stops partway
    // and the call throws.
    assertThrows(HttpCallCanceledException.class,
        () -> multipart(new byte[5000], (sent, total) -> sent < 2048).call());
  }

  @Test
  public void non200AnswerThrowsItsCode() {
    // 201, another success code, throws as well and carries its own code.
    for (int code : new int[] {404, 201}) {
      HttpErrorCodeException e = assertThrows(HttpErrorCodeException.class,
          () -> caller(code + "").call());
      assertEquals(code, e.getCode());
    }
  }

  @Test
  public void bodyThatIsNotJsonFailsAsIOException() {
    assertThrows(java.io.IOException.class, () -> caller("200/x").call());
  }

  @Test
  public void addProtoFlattensScalarsAndRepeatedFieldsButRejectsMessages() throws Exception {
    HttpParams params = new HttpParams(null);
    // Scalars become single pairs and repeated fields repeat their name, in field order; the space
    // in 'x y' is encoded as +.
    params.addProto(ParsersTest.builder("name: 'x y' n: 5 flag: true tags: ['a', 'b'] nums: [1, 2]").build());
    assertEquals("name=x+y&n=5&flag=true&tags=a&tags=b&nums=1&nums=2", params.toEncodedQuery());
    Message nested = ParsersTest.builder("sub {s: 'y'}").build();
    // A field holding a nested message cannot be flattened into a single value, so addProto
    // rejects it.
    assertThrows(IllegalArgumentException.class, () -> new HttpParams(null).addProto(nested));
  }
}
