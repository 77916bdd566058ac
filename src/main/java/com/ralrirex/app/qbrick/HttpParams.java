/*
 * Collects an ordered list of named request parameters whose values are strings or content URIs,
 * and writes them either as a URL-encoded string or as a multipart/form-data body. Adding any URI
 * switches the output to multipart and makes URL encoding fail, so a set holding files can only be
 * sent as a POST body. In the multipart path each file is read fully into memory, then copied in
 * fixed-size chunks. The caller's listener hears progress between chunks and can stop the upload.
 * formatHeader builds the per-part header lines with the Apache header formatters.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderElement;
import org.apache.http.message.BasicHeaderValueFormatter;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicNameValuePair;

public class HttpParams {
  private final String TAG = "HttpParams";

  /**
   * Bytes copied between progress updates: a 5000-byte file reports 0, 2048, 4096 and then 5000.
   */
  private static final int CHUNK_SIZE = 2048;

  /**
   * Marks the start of each multipart part, so a part whose content contains this string would end
   * early on the receiving side.
   */
  public static final String BOUNDARY = "splabletH7udi3phiut7aswLu9rluc";
  private static final String CR_LF = "\r\n";

  /**
   * Insertion order is kept and repeated names are allowed, which is how array parameters are
   * sent; each value is a String or a Uri.
   */
  private final ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
  private final Context context;
  /**
   * Set by the first addUri and never cleared; it selects multipart output and is checked by both
   * output paths.
   */
  private boolean paramsHasUri = false;

  public HttpParams(Context context) {
    this.context = context;
  }

  public boolean isEmpty() {
    return params.isEmpty();
  }

  public void addParam(String name, String value) {
    // Null values are rejected; names are not checked.
    Preconditions.checkNotNull(value);
    params.add(new Pair<String, Object>(name, value));
  }

  /**
   * Repeats the name once per value, so ("id", ["1", "2"]) encodes as id=1&id=2; an empty iterable
   * adds nothing.
   */
  public void addArrayParam(String name, Iterable<String> values) {
    for (String value : values) {
      addParam(name, value);
    }
  }

  public void addUri(String name, Uri uri) {
    // The context's content resolver is what later opens the URI, so a set built without one
    // cannot hold files.
    Preconditions.checkState(context != null);
    paramsHasUri = true;
    params.add(new Pair<String, Object>(name, uri));
  }

  /**
   * Only fields that getAllFields reports as set are added. A message or enum field raises
   * IllegalArgumentException, and fields handled before it stay added. Single values use toString,
   * so true becomes "true".
   */
  public void addProto(Message message) {
    Map<Descriptors.FieldDescriptor, Object> fields = message.getAllFields();
    for (Map.Entry<Descriptors.FieldDescriptor, Object> item : fields.entrySet()) {
      Descriptors.FieldDescriptor field = item.getKey();
      Preconditions.checkArgument(field.getJavaType()
          != Descriptors.FieldDescriptor.JavaType.MESSAGE);
      Preconditions.checkArgument(field.getJavaType()
          != Descriptors.FieldDescriptor.JavaType.ENUM);
      if (!field.isRepeated()) {
        addParam(field.getName(), item.getValue().toString());
      } else {
        // Repeated strings pass straight through; other repeated scalars are converted one by one
        // with toString.
        if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.STRING) {
          //noinspection unchecked
          addArrayParam(field.getName(), (Iterable<String>) item.getValue());
        } else {
          //noinspection unchecked
          List<Object> values = (List<Object>) item.getValue();
          ImmutableList.Builder<String> valuesBuilder = ImmutableList.builder();
          for (Object value : values) {
            valuesBuilder.add(value.toString());
          }
          addArrayParam(field.getName(), valuesBuilder.build());
        }
      }
    }
  }

  /**
   * Encodes every pair as application/x-www-form-urlencoded UTF-8, e.g. a="x y" becomes "a=x+y";
   * an empty set gives an empty string. A URI parameter fails the verify with VerifyException.
   */
  public String toEncodedQuery() {
    Verify.verify(!paramsHasUri);
    final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(params.size());
    for (Pair<String, Object> param : params) {
      Verify.verify(param.second instanceof String);
      pairs.add(new BasicNameValuePair(param.first, (String) param.second));
    }
    // 50 bytes per parameter is only the starting buffer size; the buffer grows as needed.
    final ByteArrayOutputStream out = new ByteArrayOutputStream(params.size() * 50);
    try {
      new UrlEncodedFormEntity(pairs, "utf-8").writeTo(out);
      return out.toString("utf-8");
    } catch (IOException e) {
      LogUtils.wtf(TAG, e);
      // Writing to an in-memory stream with a supported charset is not expected to fail, so this
      // surfaces as an unchecked exception.
      throw new RuntimeException();
    }
  }

  /**
   * Each part is written as a boundary line, its header lines, a blank line, the content and a
   * CRLF. A closing boundary with trailing "--" ends the body.
   */
  private void outputMultiPartForm(OutputStream connectionOut, HttpCaller.ProgressListener listener) throws IOException {
    Verify.verify(paramsHasUri);
    final PrintStream out;
    try {
      out = new PrintStream(connectionOut, false, "utf-8");
    } catch (UnsupportedEncodingException e) {
      LogUtils.wtf(TAG, e);
      throw new RuntimeException();
    }
    try {
      for (Pair<String, Object> param : params) {
        out.format("--%s%s", BOUNDARY, CR_LF);
        if (param.second instanceof Uri) {
          final Uri uri = (Uri)param.second;
          out.print(formatHeader(
              "Content-Disposition",
              "form-data",
              null,
              "name", param.first,
              "filename", uri.getLastPathSegment()));
          out.print(formatHeader("Content-Type", "binary/octet-stream", null));
          out.print(formatHeader("Content-Transfer-Encoding", "binary", null));
          out.print(CR_LF);
          InputStream in = null;

          try {
            in = context.getContentResolver().openInputStream(uri);
            // The whole file is buffered so its size is known before sending; memory use equals
            // the file size.
            final ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
            IOUtils.copyLarge(in, bufferOut);
            bufferOut.close();
            final ByteArrayInputStream bufferIn = new ByteArrayInputStream(bufferOut.toByteArray());
            int totalBytesToSend = bufferOut.size();
            // The listener sees the total before any file byte is written, and returning false
            // stops before the part's content.
            if (!listener.update(0, totalBytesToSend)) {
              throw new HttpCallCanceledException();
            }
            int bytesSent = 0;
            while (bytesSent < totalBytesToSend) {
              // Copies at most CHUNK_SIZE bytes from the buffer, starting where the last copy
              // stopped; the loop ends once the count reaches the buffered total.
              bytesSent += IOUtils.copyLarge(bufferIn, out, 0, CHUNK_SIZE);
              if (!listener.update(bytesSent, totalBytesToSend)) {
                throw new HttpCallCanceledException();
              }
            }
          } finally {
            if (in != null) {
              in.close();
            }
          }
        } else {
          // String values go out as text/plain UTF-8 parts with no filename.
          final String value = (String)param.second;
          out.print(formatHeader(
              "Content-Disposition",
              "form-data",
              null,
              "name", param.first));
          out.print(formatHeader("Content-Type", "text/plain", null, "charset", "UTF-8"));
          out.print(CR_LF);
          out.print(value);
        }
        out.print(CR_LF);
      }
      out.format("--%s--%s", BOUNDARY, CR_LF);
      // PrintStream records write errors instead of throwing them, so checkError, which also
      // flushes, is the only way a failed write surfaces.
      if (out.checkError()) {
        throw new IOException();
      }
    } finally {
      // Closing the PrintStream also closes the connection's output stream, including on
      // cancellation.
      out.close();
    }
  }

  public void outputPostData(HttpURLConnection connection, HttpCaller.ProgressListener listener) throws IOException {
    // The boundary Content-Type must be set before getOutputStream, since request headers cannot
    // change once the stream is open.
    if (paramsHasUri) {
      connection.setRequestProperty(
          "Content-Type",
          String.format("multipart/form-data; boundary=%s", BOUNDARY));
      outputMultiPartForm(connection.getOutputStream(), listener);
    } else {
      connection.getOutputStream().write(toEncodedQuery().getBytes("utf-8"));
    }
  }

  /**
   * The first two varargs are the element's name and value, and the rest are parameter name/value
   * pairs. For example, ("Content-Type", "text/plain", null, "charset", "UTF-8") gives
   * "Content-Type: text/plain; charset=UTF-8" plus CRLF.
   */
  private static String formatHeader(String name, String... name_value_pairs) {
    Preconditions.checkArgument(name_value_pairs.length % 2 == 0);
    Preconditions.checkArgument(name_value_pairs.length >= 2);
    // The first pair is the element itself, so four varargs yield one parameter.
    final BasicNameValuePair[] paramPairs = new BasicNameValuePair[name_value_pairs.length / 2 - 1];
    for (int i = 0; i < paramPairs.length; ++i) {
      // Index (i + 1) * 2 skips the element pair: i = 0 reads varargs 2 and 3.
      paramPairs[i] = new BasicNameValuePair(name_value_pairs[(i + 1) * 2], name_value_pairs[(i + 1) * 2 + 1]);
    }
    final BasicHeaderElement headerElement = new BasicHeaderElement(
        name_value_pairs[0],
        name_value_pairs[1],
        paramPairs);
    BasicHeader header = new BasicHeader(name, BasicHeaderValueFormatter.formatHeaderElement(
        headerElement,
        false,
        null));
    return BasicLineFormatter.formatHeader(header, null) + CR_LF;
  }
}
