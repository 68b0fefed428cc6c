/*
 * Models a type variable with its bounds, such as "T extends A & B", as a name plus a list of
 * bound type references. Parents and variable names are merged from all bounds once, at
 * construction. The joined typed and raw names are rebuilt whenever variables are resolved through
 * updateVTypesFrom or updateVTypes. Assignability requires every bound to accept a concrete or
 * parameterized candidate. Another bounded or upper-bounded reference must instead match position
 * by position.
 */
package com.zennenia.di.internal;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Bounded Type
 */
class BType extends TypeRef {

    /**
     * Variable name as declared, e.g. "T"; name() puts it before " extends " and the joined bound
     * names.
     */
    private final String name;
    private final List<TypeRef> types;
    private final List<TypeRef> parents;
    private final Set<String> vTypes;
    /**
     * Mutable: rebuilt from the bounds after each variable update so it reflects resolved types,
     * with the bounds joined by " & ".
     */
    private String typedName;
    private String rawName;

    BType(Type rawType, String name, List<TypeRef> types) {
        super(rawType);
        this.name = name;
        this.types = types;
        this.parents = types.isEmpty()
                ? Collections.emptyList()
                : types.stream().flatMap(t -> t.parents().stream()).collect(Collectors.toList());
        this.vTypes = types.isEmpty()
                ? Collections.emptySet()
                : types.stream().flatMap(t -> t.vTypes().stream()).collect(Collectors.toSet());
        this.typedName = types.stream().map(TypeRef::typedName).collect(Collectors.joining(" & "));
        this.rawName = types.stream().map(TypeRef::rawName).collect(Collectors.joining(" & "));
    }

    List<TypeRef> getTypes() {
        return types;
    }

    @Override
    public boolean isAssignableFrom(TypeRef ref) {
        boolean res = false;
        if (null != ref) {
            switch (ref.kind()) {
                case Concrete:
                    CType cType = (CType) ref;
                    res = types.stream().allMatch(t -> t.isAssignableFrom(cType));
                    break;
                case Parameterized:
                    PType pType = (PType) ref;
                    res = types.stream().allMatch(t -> t.isAssignableFrom(pType));
                    break;
                case Bounded:
                    BType bType = (BType) ref;
                    // Bound lists must be the same length and match pairwise in order, so "A & B"
                    // accepts "B & A" only if A accepts B and B accepts A.
                    res = types.size() == bType.types.size();
                    for (int i = 0; res && i < types.size(); i++) {
                        res = types.get(i).isAssignableFrom(bType.types.get(i));
                    }
                    break;
                case UpperBounded:
                    UBType ubType = (UBType) ref;
                    res = types.size() == ubType.getTypes().size();
                    for (int i = 0; res && i < types.size(); i++) {
                        res = types.get(i).isAssignableFrom(ubType.getTypes().get(i));
                    }
                    break;
                case Variable:
                    VType vType = (VType) ref;
                    // A type variable matches only once it has been resolved to a type, and that
                    // type is then checked against these bounds recursively.
                    res = vType.isTyped() && isAssignableFrom(vType.getType());
                    break;
                default:
                    break;
            }
        }
        return res;
    }

    @Override
    List<TypeRef> parents() {
        return this.parents;
    }

    @Override
    Set<String> vTypes() {
        return this.vTypes;
    }

    @Override
    void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
        // Bounds are matched pairwise only when the other reference is also bounded with the same
        // number of bounds; otherwise nothing is resolved, but the names are still rebuilt below.
        BType bType = ref.getAsBType();
        if (null != bType && types.size() == bType.types.size()) {
            for (int i = 0; i < types.size(); i++) {
                types.get(i).updateVTypesFrom(bType.types.get(i), accumulator);
            }
        }
        typedName = types.stream().map(TypeRef::typedName).collect(Collectors.joining(" & "));
        rawName = types.stream().map(TypeRef::rawName).collect(Collectors.joining(" & "));
    }

    @Override
    void updateVTypes(Map<String, TypeRef> varTypeMap) {
        for (TypeRef type : types) {
            type.updateVTypes(varTypeMap);
        }
        // Names are refreshed after the bounds resolve their variables, since each bound may now
        // render differently.
        typedName = types.stream().map(TypeRef::typedName).collect(Collectors.joining(" & "));
        rawName = types.stream().map(TypeRef::rawName).collect(Collectors.joining(" & "));
    }

    @Override
    boolean isTyped() {
        return types.stream().allMatch(TypeRef::isTyped);
    }

    @Override
    Kind kind() {
        return Kind.Bounded;
    }

    @Override
    public String name() {
        return String.format("%s extends %s", name, typedName);
    }

    @Override
    public String rawName() {
        return rawName;
    }

    @Override
    public String typedName() {
        return typedName;
    }

    String varName() {
        return name;
    }
}
