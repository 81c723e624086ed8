/*
 * Reads text from any source XUrl.get turns into a URL, decoding bytes with the platform default
 * charset. line streams lines to a consumer with an optional limit; list collects them, top joins
 * them and first takes one.
 */
package org.fenvelio.xcommon.file;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.rest.XUrl;
import org.fenvelio.xcommon.system.XError;

public final class XText {
	public static String all(@NonNull Object path) {
		try {
			final URL url = XUrl.get(path);
			try (final InputStream stream = url.openStream()) {
				// The whole content is loaded into memory at once.
				return new String(ByteStreams.toByteArray(stream));
			}
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}

	// Stops after numLine lines when numLine is given.
	public static boolean line(@NonNull Object path, @NonNull XConsumer<String> func, Integer numLine) {
		try {
			final URL url = XUrl.get(path);
			// This stream is closed through the reader, which closes the readers it wraps.
			final InputStream stream = url.openStream();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
				// The limit is checked before each line. So a numLine of 0 or less passes none,
				// while null reads to the end.
				int countLine = 0;
				while (numLine == null || countLine < numLine) {
					// readLine strips "\n" or "\r\n" from each line.
					final String line = reader.readLine();
					if (line == null) {
						// Both exits return true; failures throw instead.
						return true;
					}
					func.accept(line);
					countLine++;
				}
				return true;
			}
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}

	public static boolean line(@NonNull Object path, @NonNull XConsumer<String> func) {
		return line(path, func, null);
	}

	public static List<String> list(@NonNull Object path, Integer numLine) {
		final List<String> lsLine = new ArrayList<>();
		line(path, lsLine::add, numLine);
		return lsLine;
	}

	public static List<String> list(@NonNull Object path) {
		return list(path, null);
	}

	public static String top(@NonNull Object path, @NonNull Integer numLine) {
		final List<String> ls = list(path, numLine);
		// Lines are joined with "\n", so original endings and any final newline are lost, e.g.
		// "a\r\nb\n" with numLine 2 gives "a\nb".
		return String.join("\n", ls).toString();
	}

	public static String first(@NonNull Object path) {
		// An empty source gives "".
		return top(path, 1);
	}
}
