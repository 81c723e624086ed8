package org.fenvelio.xcommon.file;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

import org.fenvelio.xcommon.system.XError;

/**
 * Classpath resources, looked up through the context class loader.
 */
public final class XResource {

	/**
	 * Every resource of that name, in class-loader order. A folder name gives the folder's URL,
	 * on disk or inside a jar; a missing name gives an empty list.
	 */
	public static List<URL> list(@NonNull String name) {
		try {
			return Collections.list(Thread.currentThread().getContextClassLoader().getResources(name));
		} catch (IOException e) {
			throw XError.init(e);
		}
	}
}
