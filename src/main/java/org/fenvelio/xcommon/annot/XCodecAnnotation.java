/*
 * Field-only annotation, retained at runtime so reflection can read its values.
 */
package org.fenvelio.xcommon.annot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XCodecAnnotation {
    /**
     * Neither element has a default, so every use must supply both.
     */
    int salt();
    Class<?> cls();
}
