package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on parameters for an exact label to be matched.<br/>
 * Labels are exactly matched to identify the dependency to be fetched. No tags are considered.<br/>
 */

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Label {
	
	/**
	 * Required label with no default. It is matched exactly, and tags play no part in the lookup.
	 */
	String value();

}
