package org.fenvelio.xcommon.exception;

/**
 * <code>{@link XFieldNullException}</code> Null Field
 *
 */
public class XFieldNullException extends RuntimeException {

    /**
     * Constructs this class object
     */
    public XFieldNullException() {
    }

    /**
     * Constructs this class object
     *
     * @param message detail message
     */
    public XFieldNullException(String message) {
        super(message);
    }

    /**
     * Constructs this class object
     *
     * @param cause detail exception
     */
    public XFieldNullException(Throwable cause) {
        // Unchecked like XClassInvalidException; with only a cause given, the message is taken
        // from the cause's toString.
        super(cause);
    }
}
