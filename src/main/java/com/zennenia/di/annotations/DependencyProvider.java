package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods with this annotation in a dependency provider produce the dependency of their return type.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DependencyProvider {
	
	/**
	 * Id under which this dependency can be resolved or bound. Empty means no id.
	 */
	String id() default "";
	
	/**
	 * Tags to be matched while resolving with a tag.
	 */
	String[] tags() default {};
	
	/**
	 * If true, the method is called once and its result is shared.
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

}
