/*
 * Static YAML facade: one shared Model built on a YAMLMapper holds the Jackson settings, and each
 * method forwards to it.
 */
package org.fenvelio.xcommon.yaml;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.util.Map;

import lombok.NonNull;

/**
 * YAML工具类
 */
public final class XYaml {
  /**
   * This instance is public and shared by all callers, so reconfiguring its mapper changes every
   * XYaml conversion.
   */
  public final static Model model = new Model(new YAMLMapper());

  /**
   * 把对象转化为YAML格式字符串
   */
  public static String toStr(@NonNull Object obj) {
    return model.toStr(obj);
  }

  /**
   * 把YAML格式的字符串转化为对象
   *
   * @param cls 目标对象类型
   */
  public static <V> V fromStr(@NonNull String content, @NonNull Class<V> cls) {
    return model.fromStr(content, cls);
  }

  public static <V> Map<String, V> fromStrToMap(@NonNull String content, @NonNull Class<V> cls) {
    return model.fromStrToMap(content, cls);
  }

  /**
   * 把对象保存为文件(自动创建目录)
   *
   * @param path 目标文件
   * @param obj  对象
   */
  public static boolean toFile(@NonNull String path, @NonNull Object obj) {
    // Returns true on success; a failure surfaces as a RuntimeException rather than as false.
    return model.toFile(path, obj);
  }

  /**
   * 把YAML文件转化为对象
   */
  public static <V> V fromFile(@NonNull Object file, @NonNull Class<V> cls) {
    return model.fromFile(file, cls);
  }

  public static <V> Map<String, V> fromFileToMap(@NonNull Object file, @NonNull Class<V> cls) {
    return model.fromFileToMap(file, cls);
  }
}
