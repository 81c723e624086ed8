/*
 * Holds one named configuration section per calling class, looked up in a map that is filled once
 * when the class loads. The static initializer reads every ini resource, then every yaml file
 * under each xconf resource directory, whether on disk or inside a jar. Each section goes through
 * put, so a later source replaces an earlier section with the same key. An instance copies the
 * section keyed by the caller's simple class name and the given name, and its getters convert the
 * stored string values. Each getter without a default calls the defaulted one with null and passes
 * the result to check, which throws when the key is missing or the value is unusable.
 */
package org.fenvelio.xcommon.conf;

import java.net.JarURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import lombok.NonNull;

import org.ini4j.Wini;
import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.cvt.XCvt;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.log.XLog;
import org.fenvelio.xcommon.url.XUrl;
import org.fenvelio.xcommon.yaml.XYaml;

public final class XConf extends XBaseObject {
	
	static final XLog logger = new XLog();
	/**
	 * Shared section map keyed by section name; it is declared before the static block because
	 * static initializers run in textual order and the block writes into it.
	 */
	static final XObj mapSection = new XObj();
	
	// Loads all sections from the ini files first, then from the yaml files in every "xconf" resource directory
	static {
		// A failure thrown from the loops below stops the remaining loading and is only logged, so
		// the class still initializes with whatever sections were read so far.
		try {
			Collections.list(ClassLoader.getSystemResources("conf/production.config.ini"))
				.forEach(url -> {
					try {
						logger.info("Read ini " + url.getPath());
						new Wini(url)
							.entrySet()
							.forEach(entrySection -> {
								// Each ini section becomes its own map of key/value pairs, stored
								// under the section name.
								XObj section = new XObj();
								entrySection.getValue()
									.entrySet()
									.forEach(entry -> section.put(entry.getKey(), entry.getValue()));
								put(entrySection.getKey(), section);
							});
					}
					catch (Throwable ex) {
						// Wrapped so the checked failure can leave the lambda; the outer catch
						// logs it.
						throw new RuntimeException(ex);
					}
				});
			
			String nameDir = "xconf";
			
			Collections.list(ClassLoader.getSystemResources(nameDir))
				.forEach(urlDir -> {
					try {
						String pathDir = urlDir.getPath();
						logger.info("At " + pathDir);
						
						// A resource directory on the file system is listed directly; otherwise
						// the URL is treated as pointing into a jar.
						if (XFile.exist(pathDir)) {
							XFile.ls(pathDir).forEach(name -> addConfig(pathDir + "/" + name));
						}
						else {
							// Directory lives inside a jar: read the entries located directly in it
							try (JarFile file = ((JarURLConnection) urlDir.openConnection()).getJarFile()) {
								Collections.list(file.entries())
									.forEach(ele -> {
										String name = ele.getName();
										// Keeps only entries whose parent directory is named
										// xconf: xconf/app.yaml passes, while xconf/sub/app.yaml,
										// whose parent is sub, is skipped.
										if (!XFile.basename(XFile.dirname(name)).equals(nameDir)) return;
										
										// The file URL is rebuilt from the directory URL plus the
										// entry's file name.
										addConfig(XUrl.init(urlDir + "/" + XFile.basename(name)));
									});
							}
						}
					}
					catch (Throwable ex) {
						throw new RuntimeException(ex);
					}
				});
		}
		catch (Throwable e) {
			logger.error(e);
		}
	}
	
	/**
	 * Reads one yaml file whose top-level keys are section names; a file that fails to read is
	 * logged and skipped without stopping the other files.
	 */
	static void addConfig(@NonNull Object url) {
		try {
			logger.info("Read " + url);
			
			XYaml.fromFile(url, XObj.class)
				.getMap()
				.entrySet()
				.forEach(entrySection -> put(entrySection.getKey(), entrySection.getValue()));
		}
		catch (Throwable e) {
			logger.error("Read fail " + url);
			logger.error(e);
		}
	}
	
	/**
	 * Every section is stored through here, so a duplicate key is logged as an overwrite and then
	 * stored over the earlier section.
	 */
	static void put(@NonNull Object key, @NonNull Object section) {
		if (mapSection.containsKey(key))
			logger.info("Overwrite section " + key);
		else
			logger.info("Read section " + key);
		
		mapSection.put(key, section);
	}
	
	/**
	 * cls, name and keyConf are kept for serialization, while the transient fields below are left
	 * out.
	 */
	final Class<?> cls;
	final String name;
	final String keyConf;
	final transient XObj section;
	final transient String prefixMsg;
	
	public XConf(@NonNull String name) {
		this.name = name;
		// The section key is built from the calling class
		cls = XCls.getClassByTrace(1);
		
		String nameClass = cls.getSimpleName();
		// For a calling class Server and the name db, the key is Server@db.
		keyConf = nameClass + "@" + name;
		
		Object data = mapSection.get(keyConf);
		
		prefixMsg = String.format("Config '%s'", keyConf);
		
		// A missing section fails construction at once instead of at the first getter.
		if (data == null)
			throw new RuntimeException(prefixMsg + " missing");
		
		// The instance holds a new XObj filled from the shared entry rather than the shared map's
		// own object.
		section = new XObj().putAll(data);
	}
	
	/**
	 * Takes a value already fetched by a defaulted getter with a null default. A key absent from
	 * the section throws "missing", and a present key whose value is null or failed to convert
	 * throws "value invalid".
	 */
	public <V> V check(@NonNull String key, V value) {
		String prefixMsgKey = String.format(prefixMsg + " key '%s'", key);
		
		if (!section.containsKey(key))
			throw new RuntimeException(prefixMsgKey + " missing");
		
		if (value == null)
			throw new RuntimeException(prefixMsgKey + " value invalid");
		
		return value;
	}
	
	public String getStr(@NonNull String key) {
		return check(key, getStr(key, null));
	}
	
	public String getStr(@NonNull String key, String def) {
		return section.getStr(key, def);
	}
	
	public Integer getInt(@NonNull String key) {
		return check(key, getInt(key, null));
	}
	
	public Integer getInt(@NonNull String key, Integer def) {
		// Reads the raw string with no default and lets XCvt.toInt choose between the converted
		// value and def.
		return XCvt.toInt(getStr(key, null), def);
	}
	
	public Long getLong(@NonNull String key) {
		return check(key, getLong(key, null));
	}
	
	public Long getLong(@NonNull String key, Long def) {
		return XCvt.toLong(getStr(key, null), def);
	}
	
	public Float getFloat(@NonNull String key) {
		return check(key, getFloat(key, null));
	}
	
	public Float getFloat(@NonNull String key, Float def) {
		return XCvt.toFloat(getStr(key, null), def);
	}
	
	public Double getDouble(@NonNull String key) {
		return check(key, getDouble(key, null));
	}
	
	public Double getDouble(@NonNull String key, Double def) {
		return XCvt.toDouble(getStr(key, null), def);
	}
	
	public Boolean getBool(@NonNull String key) {
		return check(key, getBool(key, null));
	}
	
	public Boolean getBool(@NonNull String key, Boolean def) {
		return XCvt.toBool(getStr(key, null), def);
	}
	
	public List<String> getLsStr(@NonNull String key) {
		return check(key, getLsStr(key, null));
	}
	
	public List<String> getLsStr(@NonNull String key, List<String> def) {
		// Unlike the other list getters, this one passes def to XCvt.toLsStr and does not wrap the
		// result as unmodifiable.
		return XCvt.toLsStr(getStr(key, null), def);
	}
	
	public List<Integer> getLsInt(@NonNull String key) {
		return check(key, getLsInt(key, null));
	}
	
	public List<Integer> getLsInt(@NonNull String key, List<Integer> def) {
		try {
			// Uses the required getStr, so a missing key or null value throws. That exception,
			// like a failed conversion, is caught below and answered with def, and the converted
			// list is wrapped so callers cannot change it.
			return Collections.unmodifiableList(XCvt.toLsInt(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public List<Long> getLsLong(@NonNull String key) {
		return check(key, getLsLong(key, null));
	}
	
	public List<Long> getLsLong(@NonNull String key, List<Long> def) {
		try {
			return Collections.unmodifiableList(XCvt.toLsLong(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public List<Float> getLsFloat(@NonNull String key) {
		return check(key, getLsFloat(key, null));
	}
	
	public List<Float> getLsFloat(@NonNull String key, List<Float> def) {
		try {
			return Collections.unmodifiableList(XCvt.toLsFloat(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public List<Double> getLsDouble(@NonNull String key) {
		return check(key, getLsDouble(key, null));
	}
	
	public List<Double> getLsDouble(@NonNull String key, List<Double> def) {
		try {
			return Collections.unmodifiableList(XCvt.toLsDouble(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public List<Boolean> getLsBool(@NonNull String key) {
		return check(key, getLsBool(key, null));
	}
	
	public List<Boolean> getLsBool(@NonNull String key, List<Boolean> def) {
		try {
			return Collections.unmodifiableList(XCvt.toLsBool(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public Set<String> getSetStr(@NonNull String key) {
		return check(key, getSetStr(key, null));
	}
	
	public Set<String> getSetStr(@NonNull String key, Set<String> def) {
		try {
			// Same fallback as the list getters: any exception from the lookup or the conversion
			// yields def, and a converted set is returned unmodifiable.
			return Collections.unmodifiableSet(XCvt.toSetStr(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public Set<Integer> getSetInt(@NonNull String key) {
		return check(key, getSetInt(key, null));
	}
	
	public Set<Integer> getSetInt(@NonNull String key, Set<Integer> def) {
		try {
			return Collections.unmodifiableSet(XCvt.toSetInt(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public Set<Long> getSetLong(@NonNull String key) {
		return check(key, getSetLong(key, null));
	}
	
	public Set<Long> getSetLong(@NonNull String key, Set<Long> def) {
		try {
			return Collections.unmodifiableSet(XCvt.toSetLong(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public Set<Float> getSetFloat(@NonNull String key) {
		return check(key, getSetFloat(key, null));
	}
	
	public Set<Float> getSetFloat(@NonNull String key, Set<Float> def) {
		try {
			return Collections.unmodifiableSet(XCvt.toSetFloat(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public Set<Double> getSetDouble(@NonNull String key) {
		return check(key, getSetDouble(key, null));
	}
	
	public Set<Double> getSetDouble(@NonNull String key, Set<Double> def) {
		try {
			return Collections.unmodifiableSet(XCvt.toSetDouble(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}
	
	public Set<Boolean> getSetBool(@NonNull String key) {
		return check(key, getSetBool(key, null));
	}
	
	public Set<Boolean> getSetBool(@NonNull String key, Set<Boolean> def) {
		try {
			return Collections.unmodifiableSet(XCvt.toSetBool(getStr(key)));
		}
		catch (Throwable e) {
		}
		return def;
	}

	public Class<?> getCls() {
		return cls;
	}

	public String getName() {
		return name;
	}

	public String getKeyConf() {
		return keyConf;
	}
}
