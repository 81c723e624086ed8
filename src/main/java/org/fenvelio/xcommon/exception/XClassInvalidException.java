package org.fenvelio.xcommon.exception;

/**
 * <code>{@link XClassInvalidException}</code> Illegal Class
 *
 */
public class XClassInvalidException extends RuntimeException {

    /**
     * Constructs this class object
     */
    public XClassInvalidException() {
    }

    /**
     * Constructs this class object
     *
     * @param message detail message
     */
    public XClassInvalidException(String message) {
        super(message);
    }

    /**
     * Constructs this class object
     *
     * @param cause detail exception
     */
    public XClassInvalidException(Throwable cause) {
        // Unchecked, so callers need not declare it; with only a cause, the message becomes the
        // cause's toString.
        super(cause);
    }
}
