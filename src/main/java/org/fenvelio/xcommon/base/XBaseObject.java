package org.fenvelio.xcommon.base;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.yaml.XJson;

public abstract class XBaseObject implements Serializable {
	
	@Override
	public String toString() {
		return XJson.toStr(this);
	}

	@Override
	public boolean equals(Object other) {
		try {
			if (other == this) return true;
			else if (!(other instanceof XBaseObject)) return false;
			
			// Compare field by field, matching fields by name
			Map<String, Field> mapField = XCls.getMapField(getClass());
			List<Field> lsField = XCls.getLsField(other.getClass());
			
			// With equal sizes and every field name of other found here, both classes have the
			// same field names, so objects of different classes can compare equal.
			if (mapField.size() != lsField.size()) return false;
			
			for (Field field: lsField) {
				String key = field.getName();
				if (!mapField.containsKey(key)) return false;
				else if (!XCls.equal(mapField.get(key).get(this), field.get(other)))
					return false;
			}
			return true;
		}
		catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Consistent with equals: field names with their values. A collection, array or map, which
	 * equals may compare element by element, adds its field name only.
	 */
	@Override
	public int hashCode() {
		try {
			int hash = 0;
			for (Field field: XCls.getLsField(getClass())) {
				Object value = field.get(this);
				hash += field.getName().hashCode() ^ (value == null || value instanceof Collection
						|| value instanceof Map || value.getClass().isArray() ? 0 : value.hashCode());
			}
			return hash;
		}
		catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
