/*
 * Builds one HTTP request from a base URL and sends it with HttpURLConnection; subclasses turn a
 * successful response body into ResultType through parseResult. Callers chain the setters to
 * collect query parameters, body parameters, cookies, a method and a progress listener, then
 * invoke call(). call() appends the query to the URL and writes any body through HttpParams. Only
 * a 200 response reaches parseResult. Other statuses become HttpErrorCodeException, and the
 * connection is disconnected on each exit path shown.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public abstract class HttpCaller<ResultType> {
  private static final String TAG = "HttpCaller";

  protected final String url;
  protected final Context context;
  private final HttpParams getParams;
  private final HttpParams postParams;
  private Method method;
  private String cookies;

  /**
   * update is called with (0, total) before the first byte of each file part and again after every
   * chunk; returning false aborts the upload with HttpCallCanceledException.
   */
  public interface ProgressListener {
    public boolean update(int bytesSent, int totalBytesToSend);
  }
  private ProgressListener progressListener;

  public HttpCaller(final String url, Context context) {
    // A null url fails here with NullPointerException; any scheme other than http or https fails
    // with IllegalArgumentException.
    Preconditions.checkArgument(url.startsWith("http:") || url.startsWith("https:"));
    this.url = url;
    this.context = context;
    // Default listener never cancels, so a progress listener is optional.
    progressListener = new ProgressListener() {
      @Override
      public boolean update(int bytesSent, int totalBytesToSend) {
        return true;
      }
    };
    getParams = new HttpParams(context);
    postParams = new HttpParams(context);
    cookies = null;
  }

  public HttpCaller<ResultType> addGetParam(String name, String value) {
    getParams.addParam(name, value);
    return this;
  }

  public HttpCaller<ResultType> setMethod(Method method) {
    this.method = method;
    return this;
  }

  public HttpCaller<ResultType> setCookies(String cookies) {
    this.cookies = cookies;
    return this;
  }

  public HttpCaller<ResultType> addGetArrayParam(String name, Iterable<String> values) {
    getParams.addArrayParam(name, values);
    return this;
  }

  public HttpCaller<ResultType> addGetProto(Message message) {
    getParams.addProto(message);
    return this;
  }

  public HttpCaller<ResultType> addPostParam(String name, String value) {
    postParams.addParam(name, value);
    return this;
  }

  public HttpCaller<ResultType> addPostArrayParam(String name, Iterable<String> values) {
    postParams.addArrayParam(name, values);
    return this;
  }

  public HttpCaller<ResultType> addPostUri(String name, Uri uri) {
    postParams.addUri(name, uri);
    return this;
  }

  public HttpCaller<ResultType> addPostProto(Message message) {
    postParams.addProto(message);
    return this;
  }

  public enum Method {
    GET,
    POST,
    DELETE,
    PUT
  }

  public HttpCaller<ResultType> setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
    return this;
  }

  public ResultType call() throws IOException, HttpErrorCodeException {
    final ResultType result;
    final String encodedQuery = getParams.toEncodedQuery();
    final String fullUrl;
    if (url.indexOf('?') >= 0) {
      fullUrl = String.format("%s&%s", url, encodedQuery);
    } else {
      fullUrl = String.format("%s?%s", url, encodedQuery);
    }

    LogUtils.d(TAG, "Calling: " + fullUrl);
    final URL urlUrl = new URL(fullUrl);
    final HttpURLConnection connection = (HttpURLConnection) urlUrl.openConnection();
    if (cookies != null) {
      connection.setRequestProperty("Cookie", cookies);
    }
    // With no method set the connection keeps its default, which HttpURLConnection turns into POST
    // once output is enabled below.
    if (method != null) {
      connection.setRequestMethod(method.name());
    }

    // setDoOutput must come before outputPostData opens the output stream; outputPostData picks
    // multipart or form encoding.
    if (!postParams.isEmpty()) {
      connection.setDoOutput(true);
      try {
        postParams.outputPostData(connection, progressListener);
      } catch (IOException e) {
        // A canceled or failed upload releases the connection too.
        connection.disconnect();
        throw e;
      }
    }

    // getResponseCode sends the request if it has not gone yet. Any status other than 200,
    // including 201 or 204, is treated as an error.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      LogUtils.e(TAG, String.format("%s %s\n%s\n\n%s",
          connection.getRequestMethod(),
          fullUrl,
          encodedQuery,
          // getErrorStream() is null below 400 and when the server sent no error body.
          connection.getErrorStream() == null
              ? "" : IOUtils.toString(connection.getErrorStream(), "utf-8")));
      // The exception reads the status code and message from the connection, so it is built before
      // disconnect.
      HttpErrorCodeException error = new HttpErrorCodeException(connection);
      connection.disconnect();
      throw error;
    }

    // Disconnects even when parseResult throws, as the error paths above do.
    try {
      result = parseResult(connection.getInputStream());
    } finally {
      connection.disconnect();
    }
    return result;
  }

  /**
   * Runs only for a 200 response; the stream is not usable after call() disconnects, so
   * implementations must read it fully here.
   */
  protected abstract ResultType parseResult(InputStream body) throws IOException;
}
