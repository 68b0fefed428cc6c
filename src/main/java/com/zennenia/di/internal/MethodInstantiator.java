/*
 * Produces a dependency by calling a reflected factory method on a fixed source object with the
 * supplied arguments. It reports the method's declared return type as the produced type and is
 * never realtime. Each call opens access, checks the argument count against the method's parameter
 * count, invokes, and turns reflection failures into SdfException.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

final class MethodInstantiator extends DependencyInstantiator {

    private final Method method;
    private final Object source;

    MethodInstantiator(Method method, Object instance) {
        this.method = method;
        this.source = instance;
    }

    @Override
    boolean isRealtime() {
        return false;
    }

    @Override
    Class<?> type() {
        return method.getReturnType();
    }

    @Override
    Object instantiate(String key, Object[] args) throws SdfException {
        try {
            // Opens access so non-public factory methods can be invoked; this runs on every call
            // until the flag is set.
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            // A null args array counts as zero arguments. For example, a method taking (String,
            // int) called with ["a"] fails with Expected [java.lang.String, int] and Found: [a].
            if (method.getParameterCount() != (args == null ? 0 : args.length)) {
                throw new SdfException("Error instantiating " + type().getTypeName() +
                        " from " + method.getName() + "!\n\tExpected " +
                        Arrays.stream(method.getParameters())
                                .map(p -> p.getType().getTypeName())
                                .collect(Collectors.toList()) +
                        "\n\tFound: " + Arrays.toString(args));
            }
            return method.invoke(source, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // The exception passed on is the wrapped cause, so for an InvocationTargetException
            // callers see the factory method's own exception.
            throw new SdfException("Failed to instantiate '" + type() +
                    "' through method '" + method.getName() +
                    "'! Reason: " + e.getMessage(), e.getCause());
        }
    }
}
