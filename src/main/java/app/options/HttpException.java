/*
 * IOException for HTTP failures whose message appends the status code; for example, "Read failed"
 * and 500 give "Read failed, status code: 500".
 */
package app.options;

import java.io.IOException;

public final class HttpException extends IOException {
  private static final long serialVersionUID = 1;

  public HttpException(String message, int statusCode, IOException cause) {
    super(message + ", status code: " + statusCode, cause);
  }
}
