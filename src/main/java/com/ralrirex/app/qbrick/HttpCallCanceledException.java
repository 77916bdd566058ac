/*
 * Checked IOException thrown when a progress listener returns false during a multipart upload.
 */
package com.ralrirex.app.qbrick;

import java.io.IOException;

public class HttpCallCanceledException extends IOException {
}
