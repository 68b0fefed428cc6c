package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the dependency resolver to collect sub-types for interface type or Generics present in the
 * Parameter type.
 * <p>
 * By default, If the indicated type is an interface, empty-list is returned if no sub-types are found. 
 * To disable this behaviour, &amp; return 'null' if no sub-types are found, pass flag to "emptyIfNotFound()".
 * </p>
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SubTypes {

	/**
	 * True by default: an interface type with no sub-types yields an empty list. Setting it to
	 * false yields null instead.
	 */
	boolean emptyIfNotFound() default true;

}
