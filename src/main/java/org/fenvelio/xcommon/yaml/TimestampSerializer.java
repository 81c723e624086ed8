/*
 * Writes a Timestamp as a JSON number of whole seconds since the epoch, the form
 * TimestampDeserializer reads back.
 */
package org.fenvelio.xcommon.yaml;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.sql.Timestamp;

final class TimestampSerializer extends StdSerializer<Timestamp> {
    private static final long serialVersionUID = 1L;

    TimestampSerializer() {
        super(Timestamp.class);
    }

    @Override
    public void serialize(Timestamp value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // Integer division drops the sub-second part, so 1999 ms is written as 1 and reads back as
        // 1000 ms.
        jgen.writeNumber(value.getTime() / 1000);
    }
}
