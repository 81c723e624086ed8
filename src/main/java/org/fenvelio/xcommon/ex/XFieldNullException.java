/*
 * Unchecked exception for a field found null, built with no arguments, a message, or a cause.
 */
package org.fenvelio.xcommon.ex;

public class XFieldNullException extends RuntimeException {
  public XFieldNullException() {
  }

  public XFieldNullException(String message) {
    super(message);
  }

  public XFieldNullException(Throwable cause) {
    super(cause);
  }
}
