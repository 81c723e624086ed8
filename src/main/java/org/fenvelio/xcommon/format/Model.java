/*
 * Configures one Jackson ObjectMapper and wraps it with helpers that convert to and from strings,
 * maps and files. The constructor changes the given mapper in place: it omits nulls, serializes
 * fields only, ignores unknown properties, and adds handlers that write Timestamp as a number and
 * XObj and XConfig as plain maps. All helpers then share that mapper. Each helper turns an
 * IOException into the unchecked throwable from XError.init, so callers need no checked handling.
 */
package org.fenvelio.xcommon.format;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XTime;

class Model {
    
    /**
     * Set up once by the constructor and read by every helper, so the mapper subclass passed in
     * decides the text format.
     */
    final ObjectMapper mapper;
    
    /**
     * Rebuilds a decoded map recursively: nested maps become XObj, and any collection becomes a
     * new ArrayList whose map elements become XObj. Only one collection level is unwrapped, so a
     * map inside a list inside a list stays a plain map. Example: {a: [{b: 1}, 2]} gives an XObj
     * with a -> [XObj{b: 1}, 2].
     */
    XObj mapToXObj(Map<?, ?> map) {
        XObj obj = new XObj();
        map.entrySet().forEach(entry -> {
            Object value = entry.getValue();
            if(value instanceof Map) value = mapToXObj(XClas.cast(value));
            if(value instanceof Collection) {
                List<Object> ls = new ArrayList<>();
                Collection<Object> coll = XClas.cast(value);
                coll.forEach(ele -> {
                    if(ele instanceof Map) ele = mapToXObj(XClas.cast(ele));
                    ls.add(ele);
                });
                value = ls;
            }
            obj.put(entry.getKey(), value);
        });
        return obj;
    }
    
    Model(ObjectMapper mapper) {
        this.mapper = mapper;
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);//设置序列化只显示非null值
        // ALL is set to NONE first so the FIELD rule that follows is the only detection left; in
        // the reverse order, NONE would also erase the field setting.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);//设置明确隐藏任何属性的自动检测字段和方法
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);//显示所有访问修饰符字段可用于序列化
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);//禁用未知属性错误
        mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES,false);//禁用忽略属性错误
        SimpleModule module = new SimpleModule();
        module.addSerializer(Timestamp.class, new StdSerializer<Timestamp>(Timestamp.class) {
            @Override
            public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Integer division of epoch milliseconds by XTime.MS_SEC drops any remainder. The
                // reader below multiplies by the same constant, so a round trip loses that
                // remainder.
                gen.writeNumber(value.getTime() / XTime.MS_SEC);
            }
        });
        module.addDeserializer(Timestamp.class, new StdDeserializer<Timestamp>(Timestamp.class) {
            @Override
            public Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                return new Timestamp(p.getValueAsLong() * XTime.MS_SEC);
            }
        });
        module.addSerializer(XObj.class, new StdSerializer<XObj>(XObj.class) {
            @Override
            public void serialize(XObj value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Writes only the backing map, so the output is an ordinary object with no wrapper
                // type.
                Map<Object, Object> map = value.getMap();
                gen.writeObject(map);
            }
        });
        module.addDeserializer(XObj.class, new StdDeserializer<XObj>(XObj.class) {
            @Override
            public XObj deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                // Reads the whole value as a plain Map first, then mapToXObj turns nested maps
                // back into XObj.
                return mapToXObj(p.readValueAs(Map.class));
            }
        });
        mapper.registerModule(module);
        module.addSerializer(XConfig.class, new StdSerializer<XConfig>(XConfig.class) {
            @Override
            public void serialize(XConfig value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Only the section's map is written, so the output is an ordinary object.
                Map<Object, Object> map = value.getSection().getMap();
                gen.writeObject(map);
            }
        });
        module.addDeserializer(XConfig.class, new StdDeserializer<XConfig>(XConfig.class) {
            @Override
            public XConfig deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                // Nested maps are left as plain maps here, unlike the XObj path; putAll fills a
                // fresh XConfig, and that XConfig is what gets returned.
                Map<?, ?> map = p.readValueAs(Map.class);
                return new XConfig().putAll(map);
            }
        });
        mapper.registerModule(module);
    }
    
    /**
     * Lombok's NonNull check throws NullPointerException before the mapper is reached.
     */
    String toStr(@NonNull Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            throw XError.init(e);
        }
    }
    
    <V> V fromStr(String str, Class<V> cls) {
        // Unknown fields in str are skipped because of the constructor settings; a parse failure
        // becomes an XError.init throwable.
        try {
            return mapper.readValue(str, cls);
        } catch (IOException e) {
            throw XError.init(e);
        }
    }
    
    <V> Map<String, V> fromStrToMap(@NonNull String data, @NonNull Class<V> cls) {
        try {
            // LinkedHashMap keeps document key order and each value is converted to cls. Example:
            // YAML "b: 1, a: 2" read with Integer gives {b=1, a=2} in that order.
            MapType mapType = mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, cls);
            return mapper.readValue(data, mapType);
        } catch (IOException e) {
            throw XError.init(e);
        }
    }
    
    boolean toFile(@NonNull String path, @NonNull Object obj) {
        try {
            // Creates the parent directory first so the write has somewhere to land. The method
            // returns true or throws and never returns false.
            XFile.mkdir(XFile.dirname(path));
            mapper.writeValue(new File(path), obj);
            return true;
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    <V> V fromFile(@NonNull Object obj, @NonNull Class<V> cls) {
        try {
            // A String is treated as a file path. File, InputStream and URL are read directly.
            if (obj instanceof String) return mapper.readValue(new File((String) obj), cls);
            if (obj instanceof File) return mapper.readValue((File) obj, cls);
            if (obj instanceof InputStream) return mapper.readValue((InputStream) obj, cls);
            if (obj instanceof URL) return mapper.readValue((URL) obj, cls);
            // Any other source type lands here. This throwable is not an IOException, so it leaves
            // the catch below unchanged.
            throw XError.createClassInvalid(obj);
        } catch (IOException e) {
            throw XError.init(e);
        }
    }
    
    <V> Map<String, V> fromFileToMap(@NonNull Object obj, @NonNull Class<V> cls) {
        try {
            // The map type is built before the source is inspected, and the source dispatch
            // matches fromFile.
            MapType mapType = mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, cls);
            if (obj instanceof String) return mapper.readValue(new File((String) obj), mapType);
            if (obj instanceof File) return mapper.readValue((File) obj, mapType);
            if (obj instanceof InputStream) return mapper.readValue((InputStream) obj, mapType);
            if (obj instanceof URL) return mapper.readValue((URL) obj, mapType);
            throw XError.createClassInvalid(obj);
        } catch (IOException e) {
            throw XError.init(e);
        }
    }
    
}
