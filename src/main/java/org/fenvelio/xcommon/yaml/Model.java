/*
 * Sets up a given Jackson ObjectMapper once in the constructor and then converts objects to and
 * from text, files, streams or URLs through it. Only fields are read and written, whatever their
 * visibility; null fields are left out and unknown input keys are skipped. Timestamps travel as
 * whole seconds and XObj values as their inner map. Each conversion rethrows any failure as a
 * RuntimeException wrapping the original.
 */
package org.fenvelio.xcommon.yaml;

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
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.NonNull;

import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.ex.XEx;
import org.fenvelio.xcommon.file.XFile;

@SuppressWarnings("all")
class Model {
  /**
   * The constructor configures this mapper in place and getMapper hands it out, so any later
   * change to it affects every method here.
   */
  final transient ObjectMapper mapper;

  Model(ObjectMapper mapper) {
    this.mapper = mapper;

    // Fields whose value is null are omitted from the written output.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    //忽略所有声明的visibility
    mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    //只序列化声明了field的字段
    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    // Unknown or ignored keys in the input are skipped instead of failing the read, so a document
    // may carry keys the target class lacks.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);

    SimpleModule module = new SimpleModule();
    //时间转换为秒整数
    module.addSerializer(Timestamp.class, new StdSerializer<Timestamp>(Timestamp.class) {
      @Override
      public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Milliseconds are cut to seconds by integer division: 1500000123456 ms is written as
        // 1500000123, dropping the 456 ms.
        gen.writeNumber(value.getTime() / 1000);
      }
    });
    module.addDeserializer(Timestamp.class, new StdDeserializer<Timestamp>(Timestamp.class) {
      @Override
      public Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Seconds are scaled back to milliseconds, so 1500000123 becomes 1500000123000; the
        // sub-second part lost on write is not restored.
        return new Timestamp(p.getValueAsLong() * 1000);
      }
    });
    //XObj转换成map
    module.addSerializer(XObj.class, new StdSerializer<XObj>(XObj.class) {
      @Override
      public void serialize(XObj value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        Map<Object, Object> map = value.getMap();
        // The backing map is written in place of the XObj, so it appears as a plain mapping.
        gen.writeObject(map);
      }
    });
    module.addDeserializer(XObj.class, new StdDeserializer<XObj>(XObj.class) {
      @Override
      public XObj deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The node is read as a generic Map, and its entries are loaded into a fresh XObj through
        // putAll, whose result is returned.
        Map map = XCls.cast(p.readValueAs(Map.class));
        return new XObj().putAll(map);
      }
    });
    // All four handlers are added to the module before it is registered, which makes them active
    // for this mapper.
    mapper.registerModule(module);
  }

  /**
   * 把对象转化为YAML格式字符串
   */
  String toStr(@NonNull Object obj) {
    // Any Throwable, checked or not, is rethrown wrapped in a RuntimeException; each conversion
    // below follows the same pattern.
    try {
      return mapper.writeValueAsString(obj);
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 把YAML格式的字符串转化为对象
   *
   * @param cls 目标对象类型
   */
  <V> V fromStr(String str, Class<V> cls) {
    try {
      return mapper.readValue(str, cls);
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  <V> Map<String, V> fromStrToMap(@NonNull String data, @NonNull Class<V> cls) {
    try {
      // A LinkedHashMap keyed by String keeps entries in the order the parser delivers them, with
      // each value converted to cls.
      MapType mapType = mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, cls);
      return mapper.readValue(data, mapType);
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 把对象保存为文件(自动创建目录)
   *
   * @param path 目标文件
   * @param obj  对象
   */
  boolean toFile(@NonNull String path, @NonNull Object obj) {
    try {
      // The parent directory is created first so that writing to a new path does not fail on a
      // missing folder; success always returns true, while failure throws.
      XFile.mkdir(XFile.dirname(path));
      mapper.writeValue(new File(path), obj);
      return true;
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 把YAML文件转化为对象
   */
  <V> V fromFile(@NonNull Object obj, @NonNull Class<V> cls) {
    try {
      // A String is taken as a file path; File, InputStream and URL sources are read directly.
      if (obj instanceof String) {
        return mapper.readValue(new File((String) obj), cls);
      } else if (obj instanceof File) {
        return mapper.readValue((File) obj, cls);
      } else if (obj instanceof InputStream) {
        return mapper.readValue((InputStream) obj, cls);
      } else if (obj instanceof URL) {
        return mapper.readValue((URL) obj, cls);
      } else {
        // Any other source type is rejected, but the catch below wraps this exception too, so
        // callers receive a RuntimeException with it as the cause.
        throw XEx.createClassInvalid(obj);
      }
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  <V> Map<String, V> fromFileToMap(@NonNull Object obj, @NonNull Class<V> cls) {
    try {
      // Uses the same source dispatch as fromFile, reading into an insertion-ordered String-keyed
      // map.
      MapType mapType = mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, cls);
      if (obj instanceof String) {
        return mapper.readValue(new File((String) obj), mapType);
      } else if (obj instanceof File) {
        return mapper.readValue((File) obj, mapType);
      } else if (obj instanceof InputStream) {
        return mapper.readValue((InputStream) obj, mapType);
      } else if (obj instanceof URL) {
        return mapper.readValue((URL) obj, mapType);
      } else {
        throw XEx.createClassInvalid(obj);
      }
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Exposes the shared, already configured mapper; settings changed through it apply to every
   * conversion here.
   */
  ObjectMapper getMapper() {
    return mapper;
  }
}
