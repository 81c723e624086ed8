/*
 * Builds an XObj from the map Jackson parses at the current position, pairing with XObjSerializer,
 * which writes the XObj's map back out.
 */
package org.fenvelio.xcommon.yaml;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Map;

import org.fenvelio.xcommon.entity.XObj;

final class XObjDeserializer extends StdDeserializer<XObj> {
    private static final long serialVersionUID = 1L;

    XObjDeserializer() {
        super(XObj.class);
    }

    @Override
    public XObj deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Reading as an untyped Map lets Jackson pick the nested value types, such as maps, lists,
        // numbers and strings.
        Map<Object, Object> value = jp.readValueAs(Map.class);
        return new XObj(value);
    }
}
