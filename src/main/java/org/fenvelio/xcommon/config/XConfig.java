/*
 * Loads named configuration sections once, when the class is first initialised, into one shared
 * map, then gives typed read access to a single section. Sources are read in this order: each
 * classpath conf/production.config.ini, yaml files in a local xconfig directory, then xconfig
 * resource directories on disk or inside jars. A later source replaces an earlier section of the
 * same name. Each instance fills its own XObj from one section, or starts empty, and can be
 * extended with put and putAll. Getters come in pairs: one returns a default when the value is
 * absent or cannot be converted, and a strict one routes through check and throws.
 */
package org.fenvelio.xcommon.config;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import lombok.NonNull;

import org.ini4j.Wini;
import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.cls.XClas;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.format.XYaml;
import org.fenvelio.xcommon.url.XUrl;

/**
 * Config.
 * 
 * <pre>
 * read sections as <code>key: value</code> pairs from:
 * - ini file 'conf/production.config.ini'
 * - yaml files in directory 'xconfig'
 * </pre>
 */
public final class XConfig extends XObject {
  /**
   * Maps each section name to its key/value pairs and is shared by all instances; LinkedHashMap
   * keeps first-load order, and a replaced section keeps its original slot.
   */
  static final Map<String, XObj> mapSection;

  static {
    mapSection = new LinkedHashMap<>();
    // Any Throwable from the loading steps below lands in the catch at the end, so one failure
    // stops the remaining sources but keeps the sections already loaded.
    try {
      // read from ini first
      Collections.list(ClassLoader.getSystemResources("conf/production.config.ini")).forEach(url -> {
        try {
          System.out.println("Config read ini " + url.getPath());
          final Wini wini = new Wini(url);
          wini.entrySet().forEach(resource -> {
            final XObj section = new XObj();
            // Each ini entry of the section becomes one pair in the XObj, with the value kept as
            // the ini string.
            resource.getValue().entrySet().forEach(secValue -> {
              section.put(secValue.getKey(), secValue.getValue());
            });
            putSection(resource.getKey(), section);
          });
        } catch (IOException ex) {
          // Wrapped so the IOException can leave the lambda; the outer catch then prints it.
          throw XError.init(ex);
        }
      });

      final String NAME_DIR = "xconfig";

      // read from local directory xconfig
      if (XFile.isdir(NAME_DIR)) {
        // Local yaml files are read before classpath resources, so a resource section with the
        // same name overwrites the local one.
        XFile.ls(NAME_DIR).forEach(name -> addConfig(NAME_DIR + "/" + name));
      }
      
      // read from resource directory xconfig, either on disk or inside a jar
      Collections.list(ClassLoader.getSystemResources(NAME_DIR)).forEach(urlDir -> {
        // Decoded, so a folder whose path holds a space is found on disk.
        String dir = URI.create(urlDir.getPath()).getPath();
        // A URL that does not resolve to a directory on disk is treated as pointing into a jar and
        // opened as a JarURLConnection.
        if (XFile.isdir(dir)) {
          XFile.ls(dir).forEach(name -> addConfig(dir + "/" + name));
        } else {
          // resource directory is inside a jar
          try (final JarFile file = ((JarURLConnection)urlDir.openConnection()).getJarFile()) {
            // Every entry of the whole jar is scanned, so the name test below does the selecting.
            Collections.list(file.entries()).forEach(ele -> {
              final String name = ele.getName();
              // Keeps only entries directly under the jar's top-level xconfig directory.
              if (!name.equals(NAME_DIR + "/" + XFile.basename(name))) return;
              // Example: entry "xconfig/app.yaml" has basename "app.yaml", matches, and is loaded
              // from urlDir + "/app.yaml"; "xconfig/sub/a.yaml" fails because "xconfig/a.yaml"
              // differs from its name.
              addConfig(XUrl.getUrl(urlDir + "/" + XFile.basename(name)));
            });
          } catch (IOException ex) {
            throw XError.init(ex);
          }
        }
      });
    } catch (final Throwable e) {
      // Errors are only printed to stderr and not rethrown, so a loading failure does not surface
      // to callers as a class-initialisation error.
      System.err.println(e);
    }
  }

  /**
   * add config to <code>mapSection</code>.
   */
  static void addConfig(@NonNull Object url) {
    // Each top-level key of the yaml file becomes a section name; a failing file is logged and
    // skipped, and the other files still load.
    try {
      System.out.println("Config read " + url);
      XYaml.fromFileToMap(url, XObj.class).entrySet().forEach(entry -> {
        putSection(entry.getKey().toString(), entry.getValue());
      });
    } catch (final Throwable e) {
      System.err.println("Config read fail "+url);
      System.err.println(e);
    }
  }

  /**
   * put/overwrite in <code>mapSection</code>.
   */
  static void putSection(@NonNull String key, @NonNull XObj section) {
    // Duplicates are reported but not merged: the new section replaces the whole old one, so keys
    // that only the old one had are lost.
    if (mapSection.containsKey(key)) {
      System.out.println("Config overwrite section "+key);
    }
    mapSection.put(key, section);
  }

  String name;
  XObj section;
  /**
   * Message prefix such as "Config 'db'", kept in step with name by setName and used in every
   * error this instance throws.
   */
  String prefixMsg;

  /**
   * Constructor, name as empty string, key/value as empty.
   */
  public XConfig() {
    // Goes through setName so prefixMsg is set too; with the empty section, every strict getter
    // throws "missing" until keys are put.
    this.setName("");
    this.section = new XObj();
  }

  /**
   * Constructor, name as param.
   * 
   * <pre>
   * data from section given by name
   * </pre>
   */
  public XConfig(@NonNull String name) {
    // setName must run before the lookup, because the error for an unknown section is built from
    // prefixMsg.
    this.setName(name);
    XObj data = mapSection.get(name);
    if (data == null) throw XError.init(prefixMsg+" missing");
    // The instance works on a new XObj filled from the shared section, so put and putAll act on
    // that XObj and not on the one held in mapSection.
    this.section = new XObj().putAll(data);
  }

  /**
   * set name and prefixMsg.
   */
  public XConfig setName(String name) {
    this.name = name;
    this.prefixMsg = String.format("Config '%s'", name);
    return this;
  }

  public XConfig put(@NonNull String key, Object value) {
    this.section.put(key, value);
    return this;
  }

  public XConfig putAll(@NonNull Object obj) {
    this.section.putAll(obj);
    return this;
  }

  /**
   * The value is computed before check runs. A missing key is reported as "missing", while a
   * present key whose lookup or conversion gave null is reported as invalid, e.g. "Config 'db'.
   * Key 'port'. Value invalid".
   */
  public <V> V check(@NonNull String key, V value) {
    final String prefixMsgKey = String.format(this.prefixMsg + ". Key '%s'", key);
    if (!this.section.containsKey(key)) throw XError.init(prefixMsgKey+" missing");
    if (value == null) throw XError.init(prefixMsgKey+". Value invalid");
    return value;
  }

  public String getStr(@NonNull String key) {
    // Strict getters pass null as the default, so any absent or unconvertible value reaches check
    // as null and throws.
    return this.check(key, this.getStr(key, null));
  }

  public String getStr(@NonNull String key, String def) {
    return this.section.getStr(key, def);
  }

  public Integer getInt(@NonNull String key) {
    return this.check(key, this.getInt(key, null));
  }
  
  public Integer getInt(@NonNull String key, Integer def) {
    // Each scalar getter reads the raw string first and leaves conversion and the fallback to def
    // to XClas.
    return XClas.toInt(this.getStr(key, null), def);
  }
  
  public Long getLong(@NonNull String key) {
    return this.check(key, this.getLong(key, null));
  }

  public Long getLong(@NonNull String key, Long def) {
    return XClas.toLong(this.getStr(key, null), def);
  }

  public Float getFloat(@NonNull String key) {
    return this.check(key, this.getFloat(key, null));
  }

  public Float getFloat(@NonNull String key, Float def) {
    return XClas.toFloat(this.getStr(key, null), def);
  }

  public Double getDouble(@NonNull String key) {
    return this.check(key, this.getDouble(key, null));
  }

  public Double getDouble(@NonNull String key, Double def) {
    return XClas.toDouble(this.getStr(key, null), def);
  }

  public Boolean getBool(@NonNull String key) {
    return this.check(key, this.getBool(key, null));
  }

  public Boolean getBool(@NonNull String key, Boolean def) {
    return XClas.toBool(this.getStr(key, null), def);
  }

  public List<String> getLsStr(@NonNull String key) {
    return this.check(key, this.getLsStr(key, null));
  }

  public List<String> getLsStr(@NonNull String key, List<String> def) {
    // Unlike the other list getters, this one passes def to XClas and returns its list without a
    // read-only wrapper.
    return XClas.toLsStr(this.getStr(key, null), def);
  }

  public List<Integer> getLsInt(@NonNull String key) {
    return this.check(key, this.getLsInt(key, null));
  }

  public List<Integer> getLsInt(@NonNull String key, List<Integer> def) {
    try {
      // Calls the strict getStr, so a missing key throws inside the try and ends in def, as any
      // conversion error does; a successful result is wrapped read-only.
      return Collections.unmodifiableList(XClas.toLsInt(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public List<Long> getLsLong(@NonNull String key) {
    return this.check(key, this.getLsLong(key, null));
  }

  public List<Long> getLsLong(@NonNull String key, List<Long> def) {
    try {
      return Collections.unmodifiableList(XClas.toLsLong(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public List<Float> getLsFloat(@NonNull String key) {
    return this.check(key, this.getLsFloat(key, null));
  }

  public List<Float> getLsFloat(@NonNull String key, List<Float> def) {
    try {
      return Collections.unmodifiableList(XClas.toLsFloat(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public List<Double> getLsDouble(@NonNull String key) {
    return this.check(key, this.getLsDouble(key, null));
  }

  public List<Double> getLsDouble(@NonNull String key, List<Double> def) {
    try {
      return Collections.unmodifiableList(XClas.toLsDouble(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public List<Boolean> getLsBool(@NonNull String key) {
    return this.check(key, this.getLsBool(key, null));
  }

  public List<Boolean> getLsBool(@NonNull String key, List<Boolean> def) {
    try {
      return Collections.unmodifiableList(XClas.toLsBool(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public Set<String> getSetStr(@NonNull String key) {
    return this.check(key, this.getSetStr(key, null));
  }

  public Set<String> getSetStr(@NonNull String key, Set<String> def) {
    try {
      // Sets follow the same pattern: a missing key or failed conversion gives def, otherwise an
      // unmodifiable view of the parsed set.
      return Collections.unmodifiableSet(XClas.toSetStr(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public Set<Integer> getSetInt(@NonNull String key) {
    return this.check(key, this.getSetInt(key, null));
  }

  public Set<Integer> getSetInt(@NonNull String key, Set<Integer> def) {
    try {
      return Collections.unmodifiableSet(XClas.toSetInt(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public Set<Long> getSetLong(@NonNull String key) {
    return this.check(key, this.getSetLong(key, null));
  }

  public Set<Long> getSetLong(@NonNull String key, Set<Long> def) {
    try {
      return Collections.unmodifiableSet(XClas.toSetLong(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public Set<Float> getSetFloat(@NonNull String key) {
    return this.check(key, this.getSetFloat(key, null));
  }

  public Set<Float> getSetFloat(@NonNull String key, Set<Float> def) {
    try {
      return Collections.unmodifiableSet(XClas.toSetFloat(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public Set<Double> getSetDouble(@NonNull String key) {
    return this.check(key, this.getSetDouble(key, null));
  }

  public Set<Double> getSetDouble(@NonNull String key, Set<Double> def) {
    try {
      return Collections.unmodifiableSet(XClas.toSetDouble(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public Set<Boolean> getSetBool(@NonNull String key) {
    return this.check(key, this.getSetBool(key, null));
  }

  public Set<Boolean> getSetBool(@NonNull String key, Set<Boolean> def) {
    try {
      return Collections.unmodifiableSet(XClas.toSetBool(this.getStr(key)));
    } catch (Throwable e) {
      return def;
    }
  }

  public String getName() {
    return this.name;
  }

  /**
   * Returns the instance's own XObj, so changes made through it are seen by later getters of this
   * instance.
   */
  public XObj getSection() {
    return this.section;
  }
}
