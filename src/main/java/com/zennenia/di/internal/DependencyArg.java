/*
 * Describes one constructor or method parameter that the framework must fill; at most one of
 * @Bind, @Realtime or @SubTypes may classify it. The constructor validates the annotations and
 * parameter type and builds a type reference. It records how the value is looked up: by a runtime
 * key, by subtypes of an element type, by an explicit id that may be substituted through the
 * supplied function, or by the parameter's type name. An optional @Tag narrows the lookup.
 * updateVTypesFrom lets the owning definition resolve type variables in the parameter type.
 */
package com.zennenia.di.internal;

import com.zennenia.di.annotations.Bind;
import com.zennenia.di.annotations.Realtime;
import com.zennenia.di.annotations.SubTypes;
import com.zennenia.di.annotations.Tag;
import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

final class DependencyArg {
    private final Parameter parameter;
    private final TypeRef typeRef;
    private final int index;
    private final ParameterMeta rtMeta;
    private final ParameterMeta subTypes;
    private final boolean isRealtime;
    private final boolean isIdBound;
    private final boolean isSubTypes;
    private final String typeNameOrId;
    private final boolean isSubstituted;
    private final String substitutedFrom;
    private final String tag;

    DependencyArg(String srcClass, Parameter parameter, int index,
                  BiFunction<String, Boolean, Optional<String>> varExcerptF) throws SdfException {
        this.parameter = parameter;
        this.index = index;
        Realtime rtp = parameter.getAnnotation(Realtime.class);
        Bind bind = parameter.getAnnotation(Bind.class);
        SubTypes st = parameter.getAnnotation(SubTypes.class);
        this.isRealtime = null != rtp;
        this.isIdBound = null != bind;
        this.isSubTypes = null != st;
        // Counting the three flags rejects any combination; for example, @Bind with @Realtime
        // gives a sum of 2 and fails here.
        int sum = (this.isIdBound ? 1 : 0) + (this.isRealtime ? 1 : 0) + (this.isSubTypes ? 1 : 0);
        if (sum > 1) {
            throw new SdfException("Either of @Bind/@Realtime/@SubTypes can be used on a parameter. " +
                                           "Multiple annotations are used on parameter at index " + index +
                                           " in '" + srcClass + '\'');
        }

        if (this.isRealtime) {
            // A primitive parameter is rejected when the annotation marks it nullable, since a
            // primitive cannot hold null.
            CommonUtil.validateNullable(srcClass, rtp.nullable(), parameter);
            this.typeRef = TypeRef.fromParameter(parameter);
            this.isSubstituted = false;
            this.substitutedFrom = null;
            this.subTypes = null;
            this.typeNameOrId = null;
            Optional<String> optSubsId = varExcerptF.apply(rtp.key(), false);
            // The substituted id, when present, becomes the lookup key, and the original key is
            // passed alongside it for error reporting in CommonUtil.getRealtimeParam.
            this.rtMeta = new ParameterMeta(optSubsId.orElse(rtp.key()), optSubsId.isPresent(),
                                            rtp.key(), rtp.nullable(), parameter.getType());
        } else if (this.isSubTypes) {
            this.rtMeta = null;
            boolean isMap = parameter.getType().equals(Map.class);
            boolean isList = parameter.getType().equals(List.class);
            if (!isMap && !isList) {
                throw new SdfException("Only `Map` or `List` type is supported to have @SubTypes annotation! " +
                                               "@SubTypes parameter at index " + index + " in '" + srcClass +
                                               "' has type: " + parameter.getType());
            }
            // For Map<String, X> the element type is the second type argument, so idx moves from 0
            // to 1 after the key check; for List<X> it stays 0.
            ParameterizedType pt = (ParameterizedType) parameter.getParameterizedType();
            int idx = 0;
            if (isMap) {
                String keyType = pt.getActualTypeArguments()[idx].getTypeName();
                if (!String.class.getName().equals(keyType)) {
                    throw new SdfException("@SubTypes Map must contain String as key! Parameter at index " +
                                                   index + " in '" + srcClass + "' has '" + keyType + "' as key.");
                }
                ++idx;
            }
            this.typeRef = TypeRef.fromType(pt.getActualTypeArguments()[idx]);
            // Subtype lookups need a fully known element type, so a type variable anywhere in it,
            // e.g. List<T>, is refused.
            if (!this.typeRef.vTypes().isEmpty()) {
                throw new SdfException("Type Variable in @SubTypes is not allowed! @SubTypes parameter " +
                                               "at index " + index + " in '" + srcClass +
                                               "' has type: " + this.typeRef.name());
            }
            // The element type's raw name becomes the key, and emptyIfNotFound is carried in the
            // same slot that @Realtime uses for nullable.
            this.subTypes = new ParameterMeta(typeRef.rawName(), false, null,
                                              st.emptyIfNotFound(), parameter.getType());
            this.isSubstituted = false;
            this.substitutedFrom = null;
            this.typeNameOrId = null;
        } else {
            this.typeRef = TypeRef.fromParameter(parameter);
            this.rtMeta = null;
            this.subTypes = null;
            if (isIdBound) {
                String id = bind.id();
                Optional<String> optSubsId = varExcerptF.apply(id, true);
                this.isSubstituted = optSubsId.isPresent();
                this.substitutedFrom = id;
                // typeNameOrId holds the id, possibly substituted, for @Bind, and the parameter
                // type's name otherwise.
                this.typeNameOrId = optSubsId.orElse(id);
            } else {
                // Plain type-based parameters must not involve type variables, since lookup uses
                // the type name as it stands.
                if (!this.typeRef.vTypes().isEmpty()) {
                    throw new SdfException("Type Variable in Parameter is not allowed! " +
                                                   "Parameter at index " + index + " in '" + srcClass +
                                                   "' has type: " + this.typeRef.name());
                }
                this.isSubstituted = false;
                this.substitutedFrom = null;
                this.typeNameOrId = this.typeRef.name();
            }
        }
        Tag tag = parameter.getAnnotation(Tag.class);
        // @Tag may accompany any of the modes; without it the tag stays null.
        this.tag = null == tag ? null : tag.value();
    }

    /**
     * Resolves type variables in this parameter's type in place against a concrete reference,
     * passing along the shared variable map.
     */
    void updateVTypesFrom(TypeRef typeRef, Map<String, TypeRef> vTypeMap) {
        this.typeRef.updateVTypesFrom(typeRef, vTypeMap);
    }

    TypeRef getTypeRef() {
        return typeRef;
    }

    Class<?> getType() {
        return parameter.getType();
    }

    String getTypeNameOrId() {
        return typeNameOrId;
    }

    int getIndex() {
        return index;
    }

    boolean isSubstituted() {
        return isSubstituted;
    }

    boolean isIdBound() {
        return isIdBound;
    }

    boolean isRealtime() {
        return isRealtime;
    }

    boolean isSubTypes() {
        return isSubTypes;
    }

    String getSubstitutedFrom() {
        return substitutedFrom;
    }

    ParameterMeta getRealtimeMeta() {
        return rtMeta;
    }

    ParameterMeta getSubTypesMeta() {
        return subTypes;
    }

    String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return String.format("{arg: idx=%s, typeNameOrId=%s}", index, typeNameOrId);
    }
}
