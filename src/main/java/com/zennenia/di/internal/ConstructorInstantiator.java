/*
 * Instantiator that creates objects by invoking a reflected constructor with prepared arguments,
 * and reports the constructor's declaring class as its type.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final class ConstructorInstantiator extends DependencyInstantiator {

    private final Constructor<?> constructor;

    ConstructorInstantiator(Constructor<?> constructor) {
        this.constructor = constructor;
    }

    @Override
    Class<?> type() {
        return constructor.getDeclaringClass();
    }

    @Override
    Object instantiate(String key, Object[] args) throws SdfException {
        try {
            return constructor.newInstance(args);
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
            throw new SdfException("Failed to instantiate '" + type() +
                                           "' through constructor! Reason: " + e.getMessage(),
                                           e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
}
