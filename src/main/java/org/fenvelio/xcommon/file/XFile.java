/*
 * Static helpers for file-system work, built on java.io.File and java.nio.file, with Apache Tika
 * for content-type detection. Paths are made absolute by abspath and cleaned by normpath, and
 * dirname builds on both. touch, cp, mv and XTextWriter call mkdir(dirname(...)) first, so missing
 * parent directories are created before writing. rm, cp and walk recurse through directories by
 * way of ls. Checked IOExceptions are rethrown through XError.init.
 */
package org.fenvelio.xcommon.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.tika.Tika;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.system.XError;

public final class XFile {
	/**
	 * One Tika instance shared by every mime call.
	 */
	static final Tika tika = new Tika();

	public static long size(@NonNull String path) {
		// File.length gives 0 for a missing path rather than throwing.
		return new File(path).length();
	}

	public static void touch(@NonNull String path) {
		// The parent is created first so createNewFile does not fail on a missing directory; its
		// false result for an existing file is ignored, so an existing file is left as it is.
		mkdir(dirname(path));
		try {
			new File(path).createNewFile();
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}

	// Creates the file (if needed) and sets its length to the given size.
	public static void touch(@NonNull String path, Number size) {
		mkdir(dirname(path));
		try (final RandomAccessFile rawFile = new RandomAccessFile(path, "rw")) {
			// setLength truncates or extends the file; size.longValue() truncates a fractional
			// size, e.g. 10.7 becomes 10.
			rawFile.setLength(size.longValue());
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}

	public static boolean isfile(@NonNull String path) {
		return new File(path).isFile();
	}

	public static boolean isdir(@NonNull String path) {
		return new File(path).isDirectory();
	}

	public static boolean exist(@NonNull String path) {
		return new File(path).exists();
	}

	/**
	 * Children are removed first because File.delete refuses a non-empty directory. A symbolic
	 * link is removed itself, not what it points to. The delete result is ignored, so a missing
	 * path passes silently.
	 */
	public static void rm(@NonNull String path) {
		final File file = new File(path);
		// listFiles gives null for a plain file, so a file skips the loop and is deleted directly.
		final File[] arrFile = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (!XSeq.isEmpty(arrFile)) {
			XSeq.forEach(arrFile, (fileInner) -> {
				rm(fileInner.getPath());
			});
		}
		file.delete();
	}

	public static String normpath(@NonNull String path) {
		// Joining with "/" roots the result, e.g. "a/../b" becomes "/b".
		return Paths.get("/", path).normalize().toString();
	}

	public static String pwd() {
		return abspath(".");
	}

	public static String abspath(@NonNull String path) {
		final File file = new File(path);
		// getAbsoluteFile resolves against the working directory, then normpath drops "." and
		// "..", e.g. in /w "./x/../y" gives "/w/y".
		return normpath(file.getAbsoluteFile().getPath());
	}

	public static String dirname(@NonNull String path) {
		// Because the path is made absolute first, a bare name like "a.txt" gives the working
		// directory instead of null; only the root has no parent.
		final File file = new File(abspath(path));
		return file.getParent();
	}

	public static String basename(@NonNull String path) {
		final File file = new File(path);
		return file.getName();
	}

	public static void mkdir(@NonNull String pathDir) {
		// mkdirs returns false for a directory that already exists, so without this early return
		// an existing directory would throw; a plain file at the path still throws.
		if (isdir(pathDir)) {
			return;
		}
		if (!new File(pathDir).mkdirs()) {
			throw XError.init("Create directory fail " + pathDir);
		}
	}

	public static boolean empty(@NonNull String path) {
		if (isfile(path)) {
			// A file counts as empty when its whole content, read through XText.all, is "".
			return XText.all(path).equals("");
		}
		if (isdir(path)) {
			return ls(path).size() == 0;
		}
		// A missing path throws instead of counting as empty.
		throw XError.init("Not exist " + path);
	}

	public static List<String> ls(@NonNull String dir) {
		if (!isdir(dir)) {
			throw XError.init("No directory " + dir);
		}
		// Only bare names are returned, in the order listFiles gives.
		return XSeq.newArrayList(new File(dir).listFiles()).stream().map(File::getName).collect(Collectors.toList());
	}

	public static List<String> walk(@NonNull String dir) {
		final List<String> lsPathAll = new ArrayList<>();
		ls(dir).forEach((name) -> {
			lsPathAll.add(name);
			// The result holds paths relative to dir, each directory before its contents, e.g. dir
			// holding a/b gives ["a", "a/b"].
			final String path = dir + "/" + name;
			if (!isdir(path)) {
				return;
			}
			walk(path).forEach((nameInner) -> {
				final String pathInner = name + "/" + nameInner;
				lsPathAll.add(pathInner);
			});
		});
		return lsPathAll;
	}

	public static String mime(@NonNull Object obj) {
		try {
			if (obj instanceof String) {
				// A String is passed to Tika as a name, not as content; other types fall to the
				// error below.
				return tika.detect((String) obj);
			} else if (obj instanceof File) {
				return tika.detect((File) obj);
			} else if (obj instanceof InputStream) {
				return tika.detect((InputStream) obj);
			} else if (obj instanceof Path) {
				return tika.detect((Path) obj);
			} else if (obj instanceof URL) {
				return tika.detect((URL) obj);
			} else if (obj instanceof byte[]) {
				return tika.detect((byte[]) obj);
			}
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
		throw XError.createClassInvalid(obj);
	}

	public static void cp(@NonNull Object from, @NonNull Object to) {
		try {
			// With an OutputStream target, from must be a String path; the stream is flushed but
			// left open for the caller.
			if (to instanceof OutputStream) {
				final OutputStream streamTo = (OutputStream) to;
				Files.copy(Paths.get((String) from), streamTo);
				streamTo.flush();
				return;
			} else if (!(to instanceof String)) {
				throw XError.createClassInvalid(to);
			}
			if (from instanceof InputStream) {
				final String pathTo = (String) to;
				Files.copy((InputStream) from, Paths.get(pathTo), StandardCopyOption.REPLACE_EXISTING);
			} else {
				final String pathFrom = (String) from;
				final String pathTo = (String) to;
				mkdir(dirname(pathTo));
				if (isdir(pathFrom)) {
					ls(pathFrom).forEach((name) -> {
						// Each child's recursive call creates pathTo through its own
						// mkdir(dirname(...)), so files merge into an existing target and
						// same-named files are replaced.
						cp(pathFrom + "/" + name, pathTo + "/" + name);
					});
				} else {
					Files.copy(Paths.get(pathFrom), Paths.get(pathTo), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}

	public static void mv(@NonNull String from, @NonNull String to) {
		try {
			// Moving a file onto itself leaves it as it is. Otherwise the target is removed first
			// because Files.move without REPLACE_EXISTING fails on an existing target.
			if (exist(to) && Files.isSameFile(Paths.get(from), Paths.get(to))) {
				return;
			}
			// rm is silent on a missing target, and removes an existing target directory with all
			// it holds.
			rm(to);
			mkdir(dirname(to));
			Files.move(Paths.get(from), Paths.get(to));
		} catch (IOException XEx) {
			throw XError.init(XEx);
		}
	}
}
