/*
 * Wraps a plain, non-generic Java class together with a precomputed list of its supertype
 * references. Assignability uses Class.isAssignableFrom for concrete and parameterized candidates.
 * For bounded and upper-bounded candidates, every bound is checked against this class. The
 * variable hooks do nothing, since a plain class has no type variables.
 */
package com.zennenia.di.internal;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CType extends TypeRef {
    private final Class<?> type;
    private final List<TypeRef> parentTypes;

    CType(Class<?> type, List<TypeRef> parents) {
        super(type);
        this.type = type;
        this.parentTypes = parents;
    }

    Class<?> getType() {
        return type;
    }

    @Override
    public boolean isAssignableFrom(TypeRef ref) {
        boolean res = false;
        if (null != ref) {
            switch (ref.kind()) {
                case Concrete:
                    CType cType = (CType) ref;
                    res = type.isAssignableFrom(cType.type);
                    break;
                case Parameterized:
                    PType pType = (PType) ref;
                    res = type.isAssignableFrom(pType.getType());
                    break;
                case Bounded:
                    BType bType = (BType) ref;
                    res = bType.getTypes().stream().allMatch(this::isAssignableFrom);
                    break;
                case UpperBounded:
                    UBType ubType = (UBType) ref;
                    res = ubType.getTypes().stream().allMatch(this::isAssignableFrom);
                    break;
                case LowerBounded:
                    LBType lbType = (LBType) ref;
                    // Direction is reversed for a lower-bounded candidate: each lower bound must
                    // accept this class, so Integer matches a "? super Number" candidate because
                    // Number accepts Integer.
                    res = lbType.getTypes().stream().allMatch(t -> t.isAssignableFrom(this));
                    break;
                case Variable:
                    VType vType = (VType) ref;
                    // An unresolved variable is accepted outright; a resolved one is checked
                    // through its resolved type.
                    res = !vType.isTyped() || isAssignableFrom(vType.getType());
                default:
                    break;
            }
        }
        return res;
    }

    @Override
    List<TypeRef> parents() {
        return parentTypes;
    }

    @Override
    Set<String> vTypes() {
        return Collections.emptySet();
    }

    @Override
    void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
        // No Action req
    }

    @Override
    void updateVTypes(Map<String, TypeRef> varTypeMap) {
        // No Action req
    }

    @Override
    boolean isTyped() {
        return true;
    }

    @Override
    Kind kind() {
        return Kind.Concrete;
    }

    @Override
    public String name() {
        // The shared useSimpleNames flag picks "String" over "java.lang.String"; raw and typed
        // names equal this name for a plain class.
        return useSimpleNames ? this.type.getSimpleName() : this.type.getTypeName();
    }

    @Override
    public String rawName() {
        return name();
    }

    @Override
    public String typedName() {
        return name();
    }
}
