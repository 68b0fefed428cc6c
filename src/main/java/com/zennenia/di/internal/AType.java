/*
 * Describes a Java array class as a concrete element type plus a count of dimensions. The
 * constructor strips array levels one at a time and records matching "[]" brackets. It can also
 * gather the element's supertypes through crawlParents into the wrapped CType. Assignability
 * compares dimension counts and then defers to the element CType. The type-variable hooks do
 * nothing, because an array of a concrete class carries no variables.
 */
package com.zennenia.di.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AType extends TypeRef {

    private final CType cType;
    private final int dimensions;
    private final String brackets;

    /**
     * For String[][].class the loop runs twice, leaving type as String, t as 2 and brackets as
     * "[][]"; parents are crawled from the element class, not from the array class.
     */
    AType(Class<?> type, boolean crawlParents) {
        super(type);
        int t = 0;
        StringBuilder sb = new StringBuilder();
        while (type.isArray()) {
            ++t;
            type = type.getComponentType();
            sb.append("[]");
        }

        List<TypeRef> parents;
        if (crawlParents) {
            parents = new LinkedList<>();
            crawlParents(parents, type, type, new HashSet<>());
        } else {
            parents = Collections.emptyList();
        }

        this.cType = new CType(type, parents);
        this.dimensions = t;
        this.brackets = sb.toString();
    }

    CType getCType() {
        return this.cType;
    }

    int getDimensions() {
        return this.dimensions;
    }

    @Override
    public boolean isAssignableFrom(TypeRef ref) {
        boolean res = false;
        if (null != ref) {
            switch (ref.kind()) {
                case Array:
                    AType aType = (AType) ref;
                    // Both sides must have the same depth, so Object[] accepts String[] but not
                    // String[][].
                    res = this.dimensions == aType.dimensions && this.cType.isAssignableFrom(aType.cType);
                    break;
                case GenericArray:
                    GAType gaType = (GAType) ref;
                    res = this.dimensions == gaType.getDimensions() && this.cType.isAssignableFrom(gaType.getType());
                default:
                    break;
            }
        }
        return res;
    }

    @Override
    List<TypeRef> parents() {
        return cType.parents();
    }

    @Override
    Set<String> vTypes() {
        return Collections.emptySet();
    }

    @Override
    void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
        // No action req
    }

    @Override
    void updateVTypes(Map<String, TypeRef> varTypeMap) {
        // No action req
    }

    @Override
    boolean isTyped() {
        return true;
    }

    @Override
    Kind kind() {
        return Kind.Array;
    }

    @Override
    public String name() {
        return String.format("%s%s", cType.name(), brackets);
    }

    @Override
    public String rawName() {
        return name();
    }

    @Override
    public String typedName() {
        return name();
    }

    /**
     * Renders another type reference followed by this array's brackets, so a one-dimensional array
     * appends a single "[]" to that reference's typed name.
     */
    String formattedTypeName(TypeRef ref) {
        return String.format("%s%s", ref.typedName(), brackets);
    }
}
