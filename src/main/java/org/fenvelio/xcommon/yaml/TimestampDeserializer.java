/*
 * Reads a Timestamp from a number of whole seconds, the inverse of TimestampSerializer, so values
 * round-trip at one-second precision.
 */
package org.fenvelio.xcommon.yaml;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.sql.Timestamp;

final class TimestampDeserializer extends StdDeserializer<Timestamp> {
    private static final long serialVersionUID = 1L;

    TimestampDeserializer() {
        super(Timestamp.class);
    }

    @Override
    public Timestamp deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        // Seconds times 1000 gives the epoch milliseconds the Timestamp constructor expects, so 5
        // becomes 5000.
        long value = jp.getValueAsLong() * 1000;
        return new Timestamp(value);
    }
}
