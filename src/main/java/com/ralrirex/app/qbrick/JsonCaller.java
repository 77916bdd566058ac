/*
 * Reads a successful response as UTF-8 text and parses it as one JSON object, so a top-level JSON
 * array fails as well.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCaller extends HttpCaller<JSONObject> {
  private static final String TAG = "JsonCaller";

  public JsonCaller(String url, Context context) {
    super(url, context);
  }

  @Override
  protected JSONObject parseResult(InputStream body) throws IOException {
    final String jsonBody = IOUtils.toString(body, "utf-8");
    final JSONObject jsonObject;
    try {
       jsonObject = new JSONObject(jsonBody);
    } catch (JSONException e) {
      LogUtils.e(TAG, "Cannot parse: " + jsonBody, e);
      // The raw body is logged before the error is rethrown; wrapping in IOException keeps
      // call()'s declared exceptions unchanged.
      throw new IOException(e);
    }

    return jsonObject;
  }
}
