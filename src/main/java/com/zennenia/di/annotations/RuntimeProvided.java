package com.zennenia.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If the parameter pass to a constructor is not managed by DI, it also can be provided at runtime.
 * Those type of arguments must be bound by {@code @RuntimeProvided} in the
 * constructor parameter, identified by {@link #key()}.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeProvided {

  /**
   * Name under which the value is supplied at runtime. It must not be a variable key, or the
   * argument is rejected.
   */
  String key();

  /**
   * When false, a null value for this key is not accepted.
   */
  boolean nullable() default false;
}
