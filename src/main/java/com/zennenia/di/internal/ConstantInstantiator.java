/*
 * Instantiator that returns one preset object on every call, ignoring key and arguments; its type
 * is that object's runtime class.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

final class ConstantInstantiator extends DependencyInstantiator {

    private final Object value;

    ConstantInstantiator(Object value) {
        this.value = value;
    }

    @Override
    Class<?> type() {
        return value.getClass();
    }

    @Override
    Object instantiate(String key, Object[] args) throws SdfException {
        return value;
    }
}
