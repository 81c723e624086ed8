/*
 * Writes text to a file opened in append or truncate mode, creating the parent directory first. An
 * instance chains write, line and flush calls and must be closed. The static overwrite and append
 * helpers open the file, write once and close it in one step. I/O failures are rethrown through
 * XError.init.
 */
package org.fenvelio.xcommon.text;

import java.io.FileWriter;
import java.io.IOException;

import lombok.NonNull;

import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.file.XFile;

public final class XTextWriter implements AutoCloseable {
    String path;
    FileWriter writer;
    /**
     * Set to false once the file is opened and to true as soon as close starts.
     */
    Boolean isClose;

    public XTextWriter(@NonNull String path) {
        init(path, "w");
    }

    public XTextWriter(@NonNull String path, @NonNull String mode) {
        init(path, mode);
    }

    void init(@NonNull String path, @NonNull String mode) {
        try {
            XError.checkNotIn(mode, new String[]{"a", "w"});
            this.path = path;
            String pathDirParent = XFile.dirname(path);
            XFile.mkdir(pathDirParent);
            // Only mode "a" appends; any other mode that passes the check truncates the file.
            boolean append = false;
            if (mode.equals("a")) {
                append = true;
            }
            writer = new FileWriter(path, append);
            isClose = false;
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    public static void overwrite(@NonNull String path, @NonNull Object object) {
        try (XTextWriter writer = new XTextWriter(path, "w")) {
            writer.write(object.toString());
        }
    }

    public static void append(@NonNull String path, @NonNull Object object) {
        try (XTextWriter writer = new XTextWriter(path, "a")) {
            writer.write(object.toString());
        }
    }

    public XTextWriter write(@NonNull Object object, @NonNull String suffix) {
        try {
            // Any Throwable is caught here, including the IOException from writing after close,
            // and rethrown through XError.init.
            writer.write(object.toString() + suffix);
            return this;
        } catch (Throwable e) {
            throw XError.init(e);
        }
    }

    public XTextWriter write(@NonNull Object object) {
        return write(object, "");
    }

    public XTextWriter line() {
        return line("");
    }

    public XTextWriter line(@NonNull Object object) {
        return write(object, "\n");
    }

    public XTextWriter flush() {
        try {
            writer.flush();
            return this;
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    @Override
    public void close() {
        try {
            // The flag is set before the writer is closed, so it reads true even if the underlying
            // close throws.
            isClose = true;
            writer.close();
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    public Boolean getIsClose() {
        return isClose;
    }
}
