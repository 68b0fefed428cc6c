package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods with this annotation in a dependency provider produce a constant of a java.lang or primitive
 * type, registered under its id only.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Constant {
	
	/**
	 * Required id with no default, since a constant is found by its id alone.
	 */
	String id();
	
	/**
	 * Tags of this constant.
	 */
	String[] tags() default {};
	
	/**
	 * Profiles under which this constant is loaded. Empty means every profile.
	 */
	String[] profiles() default {};

}
