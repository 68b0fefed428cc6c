package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods with this annotation will be initialized as Dynamic Invocable Method on setup.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicInvocation {
	
	/**
	 * Keep default empty.<br/>
	 * If empty, method name will be used as alias while calling 'invoke' methods of resolver.
	 */
	String alias() default "";
	
	/**
	 * Defaults to false, so a method carrying only this annotation is not disabled.
	 */
	boolean disable() default false;
	
	/**
	 * Any description or abstract of what the method does belongs here.<br/>
	 * This description essentially serves no purpose other than just providing additional information to 
	 * users of methods.
	 * Below is an example description:<br/>
	 * "Saves the provided entity in a synchronous manner."<br/>
	 */
	String description() default "";
	
	/**
	 * Add profiles under which this dynamic-method can be loaded.<br/>
	 * If passed, this dynamic method will not be callable when resolver's profile is not amongst these 
	 * passed profiles.<br/>
	 */
	String[] profiles() default {};

}
