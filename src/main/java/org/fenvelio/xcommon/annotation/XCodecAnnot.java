/*
 * Field annotation kept at runtime, so reflection can read its class and int salt.
 */
package org.fenvelio.xcommon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface XCodecAnnot {

    Class<?> cls();

    int salt();
}
