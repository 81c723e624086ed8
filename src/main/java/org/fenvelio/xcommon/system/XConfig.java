/*
 * Holds one named section of settings as an XObj, either loaded by name from X.mapSection or built
 * empty and filled with put. Every getter starts from the raw string value. Scalar getters convert
 * it with an XClas helper and a default. List and set getters wrap the converted collection as
 * unmodifiable and fall back to the default on any throw. Each one-argument getter calls its
 * default-taking form with a null default and passes the result through check, which turns a
 * missing key or a null value into an XError.
 */
package org.fenvelio.xcommon.system;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XSeq;

public final class XConfig extends XObject {
	String name;
	XObj section;
	
	/**
	 * Rebuilt by setName and placed at the start of every error message, e.g. Config 'xci_app'.
	 */
	String prefixMsg;

	public XConfig() {
		this.setName("");
		this.section = new XObj();
	}

	/**
	 * setName runs before the lookup so the missing-section error already carries the name, e.g.
	 * Config 'xci_app' missing. The entries are put into a new XObj, so later put calls target
	 * that XObj rather than the map's entry.
	 */
	public XConfig(@NonNull String name) {
		this.setName(name);
		XObj data = X.mapSection.get(name);
		
		if (data == null) { throw XError.init(prefixMsg + " missing"); }
		this.section = new XObj().putAll(data);
	}
	
	public XConfig setName(String name) {
		this.name = name;
		this.prefixMsg = String.format("Config '%s'", name);
		return this;
	}
	
	public XConfig put(@NonNull String key, Object value) {
		section.put(key, value);
		return this;
	}
	
	public XConfig putAll(@NonNull Object obj) {
		section.putAll(obj);
		return this;
	}
	
	/**
	 * The value argument is evaluated before this runs, but a missing key is reported first. A key
	 * that exists but whose getter yields null gives e.g. Config 'xci_app'. Key 'port'. Value
	 * invalid.
	 */
	public <V> V check(@NonNull String key, V value) {
		String prefixMsgKey = String.format(prefixMsg + ". Key '%s'", key);
		
		if (!section.containsKey(key)) { throw XError.init(prefixMsgKey + " missing"); }
		if (value == null) { throw XError.init(prefixMsgKey + ". Value invalid"); }
		return value;
	}
	
	/**
	 * Returns the name itself, as XCi uses it for its profile.
	 */
	public String checkNamePrefix(@NonNull String prefix) {
		if (name.startsWith(prefix)) { return name; }
		throw XError.init(String.format(prefixMsg + ". Name not prefix '%s'", prefix));
	}
	
	/**
	 * Fails on the first section key, in keySet order, that is not in the allowed list. Allowed
	 * keys need not be present, so an empty section passes.
	 */
	public XConfig checkKeyValid(@NonNull String... arrKeyValid) {
		Set<String> setKey = XClas.cast(section.keySet());		
		Set<String> setKeyValid = XSeq.newHashSet(arrKeyValid);
		for (String key : setKey) {
			if (setKeyValid.contains(key)) { continue; }
			throw XError.init(String.format(prefixMsg + ". Key '%s' invalid, not in '%s'", 
					key, XClas.toStr(arrKeyValid)));
		}
		return this;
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
	
	/**
	 * Every scalar getter has this shape: an absent key reaches the converter as null together
	 * with def.
	 */
	public Integer getInt(@NonNull String key, Integer def) {
		return XClas.toInt(getStr(key, null), def);
	}
	
	public Long getLong(@NonNull String key) {
		return check(key, getLong(key, null));
	}
	
	public Long getLong(@NonNull String key, Long def) {
		return XClas.toLong(getStr(key, null), def);
	}
	
	public Float getFloat(@NonNull String key) {
		return check(key, getFloat(key, null));
	}
	
	public Float getFloat(@NonNull String key, Float def) {
		return XClas.toFloat(getStr(key, null), def);
	}
	
	public Double getDouble(@NonNull String key) {
		return check(key, getDouble(key, null));
	}
	
	public Double getDouble(@NonNull String key, Double def) {
		return XClas.toDouble(getStr(key, null), def);
	}
	
	public Boolean getBool(@NonNull String key) {
		return check(key, getBool(key, null));
	}
	
	public Boolean getBool(@NonNull String key, Boolean def) {
		return XClas.toBool(getStr(key, null), def);
	}
	
	public List<String> getLsStr(@NonNull String key) {
		return check(key, getLsStr(key, null));
	}
	
	public List<String> getLsStr(@NonNull String key, List<String> def) {
		return XClas.toLsStr(getStr(key, null), def);
	}
	
	public List<Integer> getLsInt(@NonNull String key) {
		return check(key, getLsInt(key, null));
	}
	
	/**
	 * Unlike the scalar forms, this calls the one-argument getStr, which throws on a missing key
	 * or a null value. That throw, a conversion failure and unmodifiableList rejecting null are
	 * all caught, so def covers each case; every list and set getter below repeats this pattern.
	 */
	public List<Integer> getLsInt(@NonNull String key, List<Integer> def) {
		try {
			return Collections.unmodifiableList(XClas.toLsInt(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public List<Long> getLsLong(@NonNull String key) {
		return check(key, getLsLong(key, null));
	}
	
	public List<Long> getLsLong(@NonNull String key, List<Long> def) {
		try {
			return Collections.unmodifiableList(XClas.toLsLong(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public List<Float> getLsFloat(@NonNull String key){
		return check(key, getLsFloat(key, null));
	}
	
	public List<Float> getLsFloat(@NonNull String key, List<Float> def) {
		try {
			return Collections.unmodifiableList(XClas.toLsFloat(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public List<Double> getLsDouble(@NonNull String key) {
		return check(key, getLsDouble(key, null));
	}
	
	public List<Double> getLsDouble(@NonNull String key, List<Double> def) {
		try {
			return Collections.unmodifiableList(XClas.toLsDouble(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public List<Boolean> getLsBool(@NonNull String key) {
		return check(key, getLsBool(key, null));
	}
	
	public List<Boolean> getLsBool(@NonNull String key, List<Boolean> def) {
		try {
			return Collections.unmodifiableList(XClas.toLsBool(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public Set<String> getSetStr(@NonNull String key) {
		return check(key, getSetStr(key, null));
	}
	
	/**
	 * Sets follow the list pattern, and the returned set cannot be modified.
	 */
	public Set<String> getSetStr(@NonNull String key, Set<String> def) {
		try {
			return Collections.unmodifiableSet(XClas.toSetStr(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public Set<Integer> getSetInt(@NonNull String key) {
		return check(key, getSetInt(key, null));
	}
	
	public Set<Integer> getSetInt(@NonNull String key, Set<Integer> def) {
		try {
			return Collections.unmodifiableSet(XClas.toSetInt(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public Set<Long> getSetLong(@NonNull String key) {
		return check(key, getSetLong(key, null));
	}
	
	public Set<Long> getSetLong(@NonNull String key, Set<Long> def) {
		try {
			return Collections.unmodifiableSet(XClas.toSetLong(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public Set<Float> getSetFloat(@NonNull String key) {
		return check(key, getSetFloat(key, null));
	}
	
	public Set<Float> getSetFloat(@NonNull String key, Set<Float> def) {
		try {
			return Collections.unmodifiableSet(XClas.toSetFloat(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public Set<Double> getSetDouble(@NonNull String key) {
		return check(key, getSetDouble(key, null));
	}
	
	public Set<Double> getSetDouble(@NonNull String key, Set<Double> def) {
		try {
			return Collections.unmodifiableSet(XClas.toSetDouble(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public Set<Boolean> getSetBool(@NonNull String key) {
		return check(key, getSetBool(key, null));
	}
	
	public Set<Boolean> getSetBool(@NonNull String key, Set<Boolean> def) {
		try {
			return Collections.unmodifiableSet(XClas.toSetBool(getStr(key)));
		} catch (Throwable e) {
			return def;
		}
	}
	
	public String getName() { return name; }
	public XObj getSection() { return section; }
	
}
