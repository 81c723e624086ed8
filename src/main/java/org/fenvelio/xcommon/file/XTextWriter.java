/*
 * Writes text to a file through a FileWriter in the platform default charset, creating parent
 * directories first. Mode "w" truncates and "a" appends. write and line return this for chaining,
 * and AutoCloseable lets try-with-resources close the file; overwrite and append open, write once
 * and close.
 */
package org.fenvelio.xcommon.file;

import java.io.FileWriter;
import java.io.IOException;

import lombok.NonNull;

import org.fenvelio.xcommon.system.XError;

public final class XTextWriter implements AutoCloseable {
	String path;
	/**
	 * Set only in init; every other method depends on it.
	 */
	FileWriter writer;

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
			// dirname makes the path absolute first, so a relative path still yields a parent to
			// create.
			String pathDirParent = XFile.dirname(path);
			XFile.mkdir(pathDirParent);
			boolean append = false;
			// Any mode other than "a" that gets past the check opens for overwrite.
			if (mode.equals("a")) {
				append = true;
			}
			writer = new FileWriter(path, append); // If file not exist, creates a new file.
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}

	public static void overwrite(@NonNull String path, @NonNull Object object) {
		try (XTextWriter writer = new XTextWriter(path, "w")) {
			// No newline is added; use line for that.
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
			writer.write(object.toString() + suffix);
			return this;
		} catch (Throwable throwable) {
			// Any Throwable from the write is wrapped, not just IOException.
			throw XError.init(throwable);
		}
	}

	public XTextWriter write(@NonNull Object object) {
		return write(object, "");
	}

	public XTextWriter line() {
		return line("");
	}

	public XTextWriter line(@NonNull Object object) {
		// "\n" is used on every platform, not the system line separator.
		return write(object, "\n");
	}

	public XTextWriter flush() {
		try {
			// FileWriter buffers, so text may not reach the file until flush or close.
			writer.flush();
			return this;
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}

	@Override
	public void close() {
		try {
			// After close, further writes fail and are wrapped by write.
			writer.close();
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}
}
