/*
 * Models a lower-bounded wildcard, written "? super" followed by its bound types. The constructor
 * precomputes the union of variable names across the bounds and " & "-joined names. Assignability
 * treats the bounds as a floor: a candidate class must be a supertype of every bound. Variable
 * binding and resolution are applied position by position to the bound list.
 */
package com.zennenia.di.internal;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class LBType extends TypeRef {

    private final List<TypeRef> types;
    private final Set<String> vTypes;
    private final String typedName;
    private final String rawName;

    LBType(Type rawType, List<TypeRef> types) {
        super(rawType);
        this.types = types;
        // Union of every bound's variable names; with no bounds this is an immutable empty set.
        this.vTypes = types.isEmpty() ? Collections.emptySet()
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
        if (ref != null) {
            switch (ref.kind()) {
                case Concrete: {
                    CType cType = (CType) ref;
                    // The direction is reversed: each bound must be assignable to the candidate.
                    // For example, "? super Integer" accepts Number because Number is assignable
                    // from Integer.
                    res = types.stream().allMatch(cType::isAssignableFrom);
                    break;
                }
                case Parameterized: {
                    PType pType = (PType) ref;
                    res = types.stream().allMatch(pType::isAssignableFrom);
                    break;
                }
                case LowerBounded: {
                    LBType lbType = (LBType) ref;
                    // Two wildcards match only with equal bound counts, where each of ref's bounds
                    // accepts this wildcard's bound at the same position. For example, "? super
                    // Integer" accepts "? super Number".
                    res = types.size() == lbType.getTypes().size();
                    for (int i = 0; res && i < types.size(); i++) {
                        res = lbType.getTypes().get(i).isAssignableFrom(types.get(i));
                    }
                    break;
                }
                case Variable: {
                    VType vType = (VType) ref;
                    // An unresolved type variable is rejected; once resolved, its bound type is
                    // checked instead.
                    res = vType.isTyped() && isAssignableFrom(vType.getType());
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
        // A wildcard contributes no supertypes to the parent-based searches in other TypeRef
        // kinds.
        return Collections.emptyList();
    }

    @Override
    Set<String> vTypes() {
        return vTypes;
    }

    @Override
    void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
        LBType lbType = ref.getAsLBType();
        // Binding is positional, so it is skipped entirely when ref is not a lower-bounded
        // wildcard or its bound count differs.
        if (lbType != null && types.size() == lbType.types.size()) {
            for (int i = 0; i < types.size(); i++) {
                types.get(i).updateVTypesFrom(lbType.types.get(i), accumulator);
            }
        }
    }

    @Override
    void updateVTypes(Map<String, TypeRef> varTypeMap) {
        for (TypeRef type : types) {
            type.updateVTypes(varTypeMap);
        }
    }

    @Override
    boolean isTyped() {
        return types.stream().allMatch(TypeRef::isTyped);
    }

    @Override
    Kind kind() {
        return Kind.LowerBounded;
    }

    @Override
    public String name() {
        // Only name() carries the "? super " prefix; rawName and typedName give the bare joined
        // bounds.
        return String.format("? super %s", typedName);
    }

    @Override
    public String rawName() {
        return rawName;
    }

    @Override
    public String typedName() {
        return typedName;
    }
}
