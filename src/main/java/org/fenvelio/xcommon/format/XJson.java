package org.fenvelio.xcommon.format;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.NonNull;

/**
 * Static JSON facade. Every method delegates to one shared Model built on a plain ObjectMapper.
 */
public final class XJson {
    
    /**
     * Public and shared, so changing this mapper affects every XJson call.
     */
    public static final Model model = new Model(new ObjectMapper());
    
    public static String toStr(@NonNull Object obj) {
        return model.toStr(obj);
    }
    
    public static <V> V fromStr(@NonNull String content, @NonNull Class<V> cls) {
        return model.fromStr(content, cls);
    }
    
    public static <V> Map<String, V> fromStrToMap(@NonNull String content, @NonNull Class<V> cls) {
        return model.fromStrToMap(content, cls);
    }
    
    public static boolean toFile(@NonNull String path, @NonNull Object obj) {
        return model.toFile(path, obj);
    }
    
    public static <V> V fromFile(@NonNull Object file, @NonNull Class<V> cls) {
        return model.fromFile(file, cls);
    }
    
    public static <V> Map<String, V> fromFileToMap(@NonNull Object file, @NonNull Class<V> cls) {
        return model.fromFileToMap(file, cls);
    }
    
}
