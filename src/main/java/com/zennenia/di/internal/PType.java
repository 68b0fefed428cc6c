/*
 * Models a parameterized type such as Map<K, V> as a raw class, a list of type-argument TypeRefs
 * and a list of parent TypeRefs. Assignability dispatches on the candidate's kind. Concrete
 * classes and mismatched parameterized types fall back to searching the candidate's parents.
 * updateVTypesFrom unifies type arguments by position and parents by raw name, collecting variable
 * bindings into a shared accumulator. updateVTypes pushes a binding map down into every argument
 * and parent.
 */
package com.zennenia.di.internal;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class PType extends TypeRef {

    private final Class<?> type;
    private final List<TypeRef> pTypes;
    private final Set<String> vTypes;
    private final List<TypeRef> parentTypes;

    PType(Class<?> clazz, Type rawType, List<TypeRef> pTypes, List<TypeRef> parents) {
        super(rawType);
        this.type = clazz;
        this.pTypes = pTypes;
        // Union of variable names from all arguments; for example, Map<K, List<V>> gives {K, V}.
        this.vTypes = pTypes.stream().flatMap(t -> t.vTypes().stream()).collect(Collectors.toSet());
        this.parentTypes = parents;
    }

    Class<?> getType() {
        return type;
    }

    List<TypeRef> getPTypes() {
        return pTypes;
    }

    @Override
    public boolean isAssignableFrom(TypeRef ref) {
        boolean res = false;
        if (ref != null) {
            switch (ref.kind()) {
                case Concrete: {
                    CType cType = (CType) ref;
                    List<TypeRef> cParents = cType.parents();
                    // A plain class matches if any of its parents does. For example, a class
                    // declared to implement List<String> satisfies List<String> through that
                    // parent.
                    for (int i = 0; !res && i < cParents.size(); i++) {
                        res = isAssignableFrom(cParents.get(i));
                    }
                    break;
                }
                case Parameterized: {
                    PType pType = (PType) ref;
                    // The raw classes must be compatible before the arguments are compared
                    // pairwise with equal arity. If that fails, the candidate's own parents are
                    // tried, so a subtype whose parameters map differently onto this type can
                    // still match.
                    if (type.isAssignableFrom(pType.getType())) {
                        res = pTypes.size() == pType.pTypes.size();
                        for (int i = 0; res && i < pTypes.size(); i++) {
                            res = pTypes.get(i).isAssignableFrom(pType.pTypes.get(i));
                        }
                        if (!res) {
                            List<TypeRef> pParents = pType.parentTypes;
                            for (int i = 0; !res && i < pParents.size(); i++) {
                                res = isAssignableFrom(pParents.get(i));
                            }
                        }
                    }
                    break;
                }
                case Bounded: {
                    BType bType = (BType) ref;
                    // A bounded or upper-bounded candidate must have every bound assignable to
                    // this type.
                    res = bType.getTypes().stream().allMatch(this::isAssignableFrom);
                    break;
                }
                case UpperBounded: {
                    UBType ubType = (UBType) ref;
                    res = ubType.getTypes().stream().allMatch(this::isAssignableFrom);
                    break;
                }
                case LowerBounded: {
                    LBType lbType = (LBType) ref;
                    // For a lower-bounded candidate, the direction is reversed: every bound must
                    // accept this type.
                    res = lbType.getTypes().stream().allMatch(t -> t.isAssignableFrom(this));
                    break;
                }
                case Variable: {
                    VType vType = (VType) ref;
                    // A type variable is accepted only after it has been resolved, and then by its
                    // resolved type.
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
        return parentTypes;
    }

    @Override
    Set<String> vTypes() {
        return vTypes;
    }

    @Override
    void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
        PType pType = ref.getAsPType();
        // A non-parameterized ref or an arity mismatch leaves the accumulator untouched.
        if (pType != null && pTypes.size() == pType.pTypes.size()) {
            for (int i = 0; i < pTypes.size(); i++) {
                pTypes.get(i).updateVTypesFrom(pType.pTypes.get(i), accumulator);
            }
            // Parents are paired by raw name, not position, so differing parent order or sets
            // still unify wherever both sides share a name.
            Map<String, TypeRef> parentMap = new HashMap<>();
            for (TypeRef p : pType.parentTypes) {
                parentMap.put(p.rawName(), p);
            }
            for (TypeRef p : parentTypes) {
                TypeRef temp = parentMap.get(p.rawName());
                if (temp != null) {
                    p.updateVTypesFrom(temp, accumulator);
                }
            }
        }
    }

    @Override
    void updateVTypes(Map<String, TypeRef> varTypeMap) {
        for (TypeRef pType : pTypes) {
            pType.updateVTypes(varTypeMap);
        }
        for (TypeRef pt : parentTypes) {
            pt.updateVTypes(varTypeMap);
        }
    }

    @Override
    boolean isTyped() {
        return pTypes.stream().allMatch(TypeRef::isTyped);
    }

    @Override
    Kind kind() {
        return Kind.Parameterized;
    }

    @Override
    public String name() {
        // The inherited useSimpleNames flag picks "Map<K,V>" or "java.util.Map<K,V>"; arguments
        // are joined with no space.
        return String.format("%s<%s>", useSimpleNames ? type.getSimpleName() : type.getTypeName(),
                pTypes.stream().map(TypeRef::name).collect(Collectors.joining(",")));
    }

    @Override
    public String rawName() {
        return useSimpleNames ? type.getSimpleName() : type.getTypeName();
    }

    @Override
    public String typedName() {
        return String.format("%s<%s>", useSimpleNames ? type.getSimpleName() : type.getTypeName(),
                pTypes.stream().map(TypeRef::typedName).collect(Collectors.joining(",")));
    }
}
