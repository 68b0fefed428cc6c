/*
 * Describes one parameter of a dynamic method and sorts it, from its annotations, into exactly one
 * kind: @Implicit (injected dependency), @Realtime (named runtime value), @SubTypes (injected
 * collection), or a plain positional argument the caller supplies. The constructor validates the
 * annotation combination and the declared types and fixes every final field. The loader later
 * fills the mutable implicitInstantiator or subTypeVal, and invocation and descriptor building
 * read the flags and metadata.
 */
package com.zennenia.di.internal;

import com.zennenia.di.annotations.Implicit;
import com.zennenia.di.annotations.Label;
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
import java.util.function.Function;

final class DynMethodArg {
    private final Parameter parameter;
    private final TypeRef typeRef;
    private final int index;
    private final String label;
    private final ParameterMeta rtMeta;
    private final ParameterMeta subTypes;
    private final boolean isRealtimeArg;
    private final boolean isRealtimeParam;
    private final boolean isImplicit;
    private final boolean isIdBound;
    private final boolean isSubTypes;
    private final boolean isNullable;
    private final String typeNameOrId;
    private final boolean isSubstituted;
    private final String substitutedFrom;
    private final String tag;
    private DependencyInstantiator implicitInstantiator;
    private Object subTypeVal;

    DynMethodArg(final String srcClass,
                 Parameter parameter,
                 int index, BiFunction<String, Boolean, Optional<String>> varExcerptF) throws SdfException {
        this.parameter = parameter;
        this.index = index;

        this.label = Optional.ofNullable(parameter.getAnnotation(Label.class)).map(Label::value).orElse(null);

        Implicit im = parameter.getAnnotation(Implicit.class);
        Realtime rtp = parameter.getAnnotation(Realtime.class);
        SubTypes st = parameter.getAnnotation(SubTypes.class);

        this.isImplicit = (im != null);
        this.isIdBound = (isImplicit && CommonUtil.isNotEmpty(im.id()));
        this.isRealtimeParam = (rtp != null);
        this.isSubTypes = (st != null);

        // At most one of the three annotations may be present; @Implicit together with @Realtime
        // gives 2 and is rejected.
        int sum = (isImplicit? 1: 0) + (isRealtimeParam? 1: 0) + (isSubTypes? 1: 0);
        if (sum > 1) {
            throw new SdfException("Either of @Implicit/@Realtime/@SubTypes can be used on a parameter. Multiple annotations are used on parameter at index " + index + " in '" + srcClass + '\'');
        }
        // With none of the three annotations, the value comes positionally from the caller's
        // invoke arguments.
        this.isRealtimeArg = (0 == sum);
        String optSubsId;
        if (isRealtimeParam) {
            isNullable = rtp.nullable();
            CommonUtil.validateNullable(srcClass, isNullable, parameter);
            typeRef = TypeRef.fromParameter(parameter);
            // The field stays false even when the key was replaced; for this kind the rtMeta built
            // below records whether a replacement was found.
            isSubstituted = false;
            substitutedFrom = null;
            this.subTypes = null;
            typeNameOrId = null;

            // rtMeta receives the possibly replaced key, whether a replacement was found, the
            // original key, the nullable flag and the parameter's class.
            Optional<String> optVarExcerpt = varExcerptF.apply(rtp.key(), false);
            optSubsId = optVarExcerpt.orElse(rtp.key());
            this.rtMeta = new ParameterMeta(optSubsId, optVarExcerpt.isPresent(), rtp.key(), rtp.nullable(), parameter.getType());
        } else if (isImplicit) {
            isNullable = im.nullable();
            CommonUtil.validateNullable(srcClass, isNullable, parameter);
            typeRef = TypeRef.fromParameter(parameter);
            this.rtMeta = null;
            this.subTypes = null;
            // An id-bound argument is looked up by its id, possibly replaced, instead of by type;
            // the original id stays in substitutedFrom.
            if (isIdBound) {
                String id = im.id();
                Optional<String> optVarExcerpt = varExcerptF.apply(id, true);
                isSubstituted = optVarExcerpt.isPresent();
                substitutedFrom = id;
                optSubsId = optVarExcerpt.orElse(id);
                typeNameOrId = optSubsId;
            } else {
                // A type-bound implicit argument is rejected when its TypeRef reports any vTypes,
                // because lookup uses the type name.
                if (!typeRef.vTypes().isEmpty()) {
                    throw new SdfException("Type Variable in Parameter is not allowed! Parameter at index " + index + " in '" + srcClass + "' has type: " + typeRef.name());
                }
                isSubstituted = false;
                substitutedFrom = null;
                typeNameOrId = typeRef.name();
            }
        } else if (isSubTypes) {
            // For @SubTypes, emptyIfNotFound doubles as the nullable flag.
            isNullable = st.emptyIfNotFound();

            // Compared by equality with the class, so only a parameter declared exactly as Map or
            // List passes; HashMap or ArrayList is rejected.
            boolean isMap = (parameter.getType().equals(Map.class));
            boolean isList = (parameter.getType().equals(List.class));
            if (!(isMap || isList)) {
                throw new SdfException("Only `Map` or `List` type is supported to have @SubTypes annotation!" +
                        " @SubTypes parameter at index " + index + " in '" + srcClass + "' has type: " + parameter.getType());
            }
            ParameterizedType pt = (ParameterizedType) parameter.getParameterizedType();
            int idx = 0;
            // The element type is type argument 1 for a Map and 0 for a List. For example,
            // Map<String, Plugin> needs String as its key and gives Plugin.
            if (isMap) {
                String keyType = pt.getActualTypeArguments()[idx].getTypeName();
                if (!String.class.getName().equals(keyType)) {
                    throw new SdfException("@SubTypes Map must contain String as key! Parameter at index " + index + " in '" + srcClass +
                            "' has '" + keyType + "' as key.");
                }
                idx = 1;
            }
            typeRef = TypeRef.fromType(pt.getActualTypeArguments()[idx]);
            if (!typeRef.vTypes().isEmpty()) {
                throw new SdfException("Type Variable in @SubTypes is not allowed! @SubTypes parameter at index " + index + " in '" + srcClass + "' has type: " + typeRef.name());
            }
            this.subTypes = new ParameterMeta(typeRef.rawName(), false, null, st.emptyIfNotFound(), parameter.getType());
            this.rtMeta = null;
            isSubstituted = false;
            substitutedFrom = null;
            this.typeNameOrId = null;
        } else {
            // A plain positional argument is never nullable.
            isNullable = false;
            typeRef = TypeRef.fromParameter(parameter);
            this.rtMeta = null;
            this.subTypes = null;
            isSubstituted = false;
            substitutedFrom = null;
            this.typeNameOrId = null;
        }

        // Read for every kind, but the loader passes it only to the implicit and subtype lookups.
        Tag tag = parameter.getAnnotation(Tag.class);
        this.tag = (tag == null)? null: tag.value();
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

    String label() {
        return label;
    }

    boolean isSubstituted() {
        return isSubstituted;
    }

    boolean isImplicit() {
        return isImplicit;
    }

    boolean isIdBound() {
        return isIdBound;
    }

    boolean isRealtimeArg() {
        return isRealtimeArg;
    }

    boolean isRealtimeParam() {
        return isRealtimeParam;
    }

    boolean isSubTypes() {
        return isSubTypes;
    }

    boolean isNullable() {
        return isNullable;
    }

    String getSubstitutedFrom() {
        return substitutedFrom;
    }

    ParameterMeta getRealtimeParamMeta() {
        return rtMeta;
    }

    ParameterMeta getSubTypesMeta() {
        return subTypes;
    }

    String getTag() {
        return tag;
    }

    /**
     * Only valid after the loader has called setImplicitInstantiator, which it does only for
     * implicit arguments. Null when it found no dependency for a nullable one.
     */
    Object getImplicitInstance(final Map<String, Object> rtParams, final Function<String, DependencyDef> depF) {
        // The call's runtime values reach the dependency's own placeholders, so an implicit
        // dependency can itself need runtime parameters.
        return implicitInstantiator == null ? null : implicitInstantiator.instantiate(rtParams, depF);
    }

    void setImplicitInstantiator(DependencyInstantiator implicitInstantiator) {
        this.implicitInstantiator = implicitInstantiator;
    }

    Object subTypeVal() {
        return subTypeVal;
    }

    void setSubTypeVal(Object subTypeVal) {
        this.subTypeVal = subTypeVal;
    }

    @Override
    public String toString() {
        return String.format("{arg: idx=%s, typeNameOrId=%s}", index, typeNameOrId);
    }
}
