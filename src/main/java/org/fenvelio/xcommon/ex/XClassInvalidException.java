/*
 * Unchecked exception for an invalid class or value type, built with no arguments, a message, or a
 * cause.
 */
package org.fenvelio.xcommon.ex;

public class XClassInvalidException extends RuntimeException {
  public XClassInvalidException() {
  }

  public XClassInvalidException(String message) {
    super(message);
  }

  public XClassInvalidException(Throwable cause) {
    super(cause);
  }
}
