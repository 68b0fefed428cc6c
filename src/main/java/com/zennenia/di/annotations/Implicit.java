package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on parameters without any tags to eliminate ambiguity.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Implicit {
	
	/**
	 * The Id to be used to fetch exactly one dependency. This id can be a Tag or the Key of any 'Realtime'
	 * arguments.
	 */
	String id() default "";

	/**
	 * Indicates whether a 'null' is acceptable instead of the actual value.
	 */
	boolean nullable() default false;
	
}
