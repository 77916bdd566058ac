/*
 * Checked exception for JSON content that cannot be mapped onto protobuf fields.
 */
package com.ralrirex.app.qbrick;

public class JsonProtoException extends Exception {
  public JsonProtoException(String detailMessage) {
    super(detailMessage);
  }

  public JsonProtoException(Throwable throwable) {
    super(throwable);
  }
}
