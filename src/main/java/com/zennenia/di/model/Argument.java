/*
 * Holds one parameter's label, display type name, type reference and nullability as an immutable
 * value, and renders it as text with the type name before the label.
 */
package com.zennenia.di.model;

import com.zennenia.di.internal.TypeRef;

public class Argument {

    private final String label;
    private final String typeName;
    private final TypeRef type;
    private final boolean nullable;

    public Argument(String label, String typeName, TypeRef type, boolean nullable) {
        this.label = label;
        this.typeName = typeName;
        this.type = type;
        this.nullable = nullable;
    }

    public String label() {
        return label;
    }

    public String typeName() {
        return typeName;
    }

    public TypeRef type() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        // A nullable argument gets a trailing " (O)" marker: type name String, label name and
        // nullable true give "String name (O)".
        return typeName + ' ' + label + (nullable ? " (O)" : "");
    }
}
