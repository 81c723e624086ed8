/*
 * Writes an XObj as the map returned by getMap, so the output carries the map's shape and nothing
 * else from the XObj.
 */
package org.fenvelio.xcommon.yaml;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

import org.fenvelio.xcommon.entity.XObj;

final class XObjSerializer extends StdSerializer<XObj> {
    private static final long serialVersionUID = 1L;

    XObjSerializer() {
        super(XObj.class);
    }

    @Override
    public void serialize(XObj value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
            JsonProcessingException {
        Map<Object, Object> obj = value.getMap();
        // writeObject hands the map to the generator's codec, which serializes each key and nested
        // value with Jackson's usual rules.
        jgen.writeObject(obj);
    }
}
