package org.fenvelio.xcommon.format;

import com.fasterxml.jackson.databind.ObjectMapper;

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
    
}
