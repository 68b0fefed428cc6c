/*
 * Represents a generic type such as List<String> as a reflection ParameterizedType. It holds the
 * raw class, the type arguments and the owner type given at construction, and exposes them through
 * the interface getters and a readable name.
 */
package com.zennenia.di.internal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A {@link ParameterizedType} built from a raw class and its type arguments.
 */
final class PTypeRef implements ParameterizedType {

    private final Class<?> rawType;
    private final Type[] actualTypeArguments;
    private final Type ownerType;

    PTypeRef(Class<?> rawType, Type[] actualTypeArguments, Type ownerType) {
        this.rawType = rawType;
        this.actualTypeArguments = actualTypeArguments;
        this.ownerType = ownerType;
    }

    @Override
    public Type[] getActualTypeArguments() {
        // Returns a copy, so a caller who writes into the returned array can't change the
        // arguments this type holds.
        return actualTypeArguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return ownerType;
    }

    @Override
    public String toString() {
        // For example, List with argument String gives "java.util.List<java.lang.String>".
        return rawType.getTypeName() + '<' + Arrays.stream(actualTypeArguments).map(Type::getTypeName)
                .collect(Collectors.joining(",")) + '>';
    }
}
