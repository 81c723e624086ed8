/*
 * Field annotation carrying a class and an integer salt, kept at runtime so reflection can read
 * it.
 */
package org.fenvelio.xcommon.annot;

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
