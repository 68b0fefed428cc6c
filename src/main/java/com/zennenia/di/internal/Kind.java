package com.zennenia.di.internal;

/**
 * Kind of a {@link TypeRef}. A negative code marks a kind whose raw name differs from its typed name;
 * a code above 4 marks a type variable or wildcard kind.
 */
enum Kind {
    Concrete(0),
    Parameterized(-1),
    Array(1),
    GenericArray(-2),
    Variable(5),
    Bounded(6),
    UpperBounded(7),
    LowerBounded(8),
    Wildcard(9);

    private final int code;

    Kind(int code) {
        this.code = code;
    }

    int code() {
        return code;
    }
}
