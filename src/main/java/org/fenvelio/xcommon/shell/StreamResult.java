/*
 * Pairs a string with an XAsyncFuture in package-visible fields.
 */
package org.fenvelio.xcommon.shell;

import org.fenvelio.xcommon.async.XAsyncFuture;

class StreamResult {
    String string;
    XAsyncFuture future;
}
