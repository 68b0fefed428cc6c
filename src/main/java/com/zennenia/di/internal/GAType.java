/*
 * Models a generic array type such as T[] or List<T>[][] by its innermost non-array component plus
 * a dimension count. The constructor peels nested generic-array layers once, and every later
 * operation delegates to that component. Assignability compares dimensions and then the component.
 * Type-variable binding and name rendering pass through to the component, with the bracket suffix
 * appended to names.
 */
package com.zennenia.di.internal;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GAType extends TypeRef {

    private final TypeRef type;
    private final int dimensions;
    private final String brackets;

    GAType(GenericArrayType gaType) {
        super(gaType);
        // Trace for List<T>[][]: the outer component is List<T>[], itself a GenericArrayType, so
        // the loop runs once. The result is t=2, brackets "[][]" and component List<T>.
        int t = 1;
        StringBuilder sb = new StringBuilder("[]");
        Type type = gaType.getGenericComponentType();
        while (type instanceof GenericArrayType) {
            gaType = (GenericArrayType) type;
            ++t;
            type = gaType.getGenericComponentType();
            sb.append("[]");
        }
        this.type = fromType(type);
        this.dimensions = t;
        this.brackets = sb.toString();
    }

    TypeRef getType() {
        return type;
    }

    int getDimensions() {
        return dimensions;
    }

    @Override
    public boolean isAssignableFrom(TypeRef ref) {
        boolean res = false;
        if (ref != null) {
            switch (ref.kind()) {
                case Array: {
                    AType aType = (AType) ref;
                    // A plain array matches only with the same dimension count and an assignable
                    // component, so T[][] never accepts String[].
                    res = dimensions == aType.getDimensions() && type.isAssignableFrom(aType.getCType());
                    break;
                }
                case GenericArray: {
                    GAType gaType = (GAType) ref;
                    res = dimensions == gaType.dimensions && type.isAssignableFrom(gaType.type);
                    break;
                }
                default:
                    break;
            }
        }
        return res;
    }

    @Override
    List<TypeRef> parents() {
        return type.parents();
    }

    @Override
    Set<String> vTypes() {
        return type.vTypes();
    }

    @Override
    void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
        // Binds variables only against another generic array, component to component; dimensions
        // are not compared here, and any other kind leaves the accumulator untouched.
        GAType gaType = ref.getAsGAType();
        if (gaType != null) {
            type.updateVTypesFrom(gaType.type, accumulator);
        }
    }

    @Override
    void updateVTypes(Map<String, TypeRef> varTypeMap) {
        type.updateVTypes(varTypeMap);
    }

    @Override
    boolean isTyped() {
        return type.isTyped();
    }

    @Override
    Kind kind() {
        return Kind.GenericArray;
    }

    @Override
    public String name() {
        return String.format("%s%s", type.name(), brackets);
    }

    @Override
    public String rawName() {
        return String.format("%s%s", type.rawName(), brackets);
    }

    @Override
    public String typedName() {
        return String.format("%s%s", type.typedName(), brackets);
    }

    /**
     * Renders another type with this array's brackets; for example, a String ref on a T[] type
     * gives String[].
     */
    String formattedTypeName(TypeRef ref) {
        return String.format("%s%s", ref.typedName(), brackets);
    }

    String formattedRawName(TypeRef ref) {
        return String.format("%s%s", ref.rawName(), brackets);
    }
}
