package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on parameters for an exact key to be matched for real-time arguments.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Realtime {
	
	/**
	 * Key of the real-time parameter on which DI shall search and inject in the method parameter.
	 */
	String key();
	
	/**
	 * Indicates whether a 'null' is acceptable instead of the actual value.
	 */
	boolean nullable() default false;
	
}
