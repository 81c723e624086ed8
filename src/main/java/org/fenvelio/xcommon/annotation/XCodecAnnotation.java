package org.fenvelio.xcommon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is processed by a codec class.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XCodecAnnotation {
    /**
     * The data processing class
     */
    Class<?> cls();

    /**
     * Salt value of the data processing, any integer.
     */
    int salt();
}
