package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on the custom type parameters in @DependencyProvider methods to indicate the
 * fetched instance of dependency should be pushed into the custom object before it is returned from the
 * producer method.
 */

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Bind {
	
	/**
	 * Required id with no default, so every use must name the dependency to fetch.
	 */
	String id();

}
