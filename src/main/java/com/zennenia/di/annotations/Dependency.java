package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Classes with this annotation are found by scanning the base packages and loaded as dependencies.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Dependency {
	
	/**
	 * Id under which this dependency can be resolved or bound. Empty means no id.
	 */
	String id() default "";
	
	/**
	 * Tags to be matched while resolving with a tag.
	 */
	String[] tags() default {};
	
	/**
	 * If true, one instance is created and shared.
	 */
	boolean singleton() default false;
	
	/**
	 * Marks the implementation to be picked when several match the same type.
	 */
	boolean isDefault() default false;
	
	/**
	 * Profiles under which this dependency is loaded. Empty means every profile.
	 */
	String[] profiles() default {};
	
	/**
	 * Name of a static factory method to be used instead of the one public constructor.
	 */
	String initMethod() default "";

}
