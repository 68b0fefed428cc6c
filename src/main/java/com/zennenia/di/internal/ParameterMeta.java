/*
 * Immutable holder for one parameter's lookup key, whether and from what it was substituted,
 * whether null is acceptable, and its declared class; it adds no logic beyond the values passed to
 * its constructor.
 */
package com.zennenia.di.internal;

final class ParameterMeta {

    private final String key;
    private final boolean isSubstituted;
    private final String substitutedFrom;
    private final boolean isNullable;
    private final Class<?> type;

    ParameterMeta(String key, boolean isSubstituted, String substitutedFrom,
                  boolean isNullable, Class<?> type) {
        this.key = key;
        this.isSubstituted = isSubstituted;
        this.substitutedFrom = substitutedFrom;
        this.isNullable = isNullable;
        this.type = type;
    }

    String key() {
        return key;
    }

    boolean isSubstituted() {
        return isSubstituted;
    }

    public String substitutedFrom() {
        return substitutedFrom;
    }

    boolean isNullable() {
        return isNullable;
    }

    Class<?> type() {
        return type;
    }
}
