/*
 * Describes one constructor parameter for dependency injection. The constructor reads @Bind,
 * @RuntimeProvided, @SubTypes and @Tag from a reflected Parameter, rejects annotation combinations
 * and types it does not support, and settles which kind of dependency the argument is.
 * Runtime-provided arguments keep their key in a ParameterMeta, and @SubTypes arguments keep the
 * element type's raw name. Every other argument resolves to either a bound id or its full type
 * name. Type variables can be filled in later through updateVTypesFrom, which changes the
 * argument's TypeRef.
 */
package com.zennenia.di.internal;

import com.zennenia.di.annotations.Bind;
import com.zennenia.di.annotations.RuntimeProvided;
import com.zennenia.di.annotations.SubTypes;
import com.zennenia.di.annotations.Tag;
import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

final class Argument {

  private final Parameter parameter;
  private final TypeRef typeRef;
  private final int index;
  private final ParameterMeta rtp;
  private final ParameterMeta subTypes;
  private final boolean isRuntimeProvided;
  private final boolean isIdBound;
  private final boolean isSubTypes;
  private final String typeNameOrId;
  private final boolean isSubstituted;
  private final String substitutedFrom;
  private final String tag;

  Argument(String srcClass,
           Parameter parameter,
           int index,
           Function<String, Optional<String>> varExcerptF) throws SdfException {
    this.parameter = parameter;
    this.index = index;

    RuntimeProvided rtp = parameter.getAnnotation(RuntimeProvided.class);
    Bind bind = parameter.getAnnotation(Bind.class);
    SubTypes st = parameter.getAnnotation(SubTypes.class);

    this.isRuntimeProvided = rtp != null;
    this.isIdBound = bind != null;
    this.isSubTypes = st != null;

    // Each present annotation adds one, so any two or all three are rejected; none at all falls
    // through to plain binding by type.
    int sum = (isIdBound ? 1 : 0) + (isRuntimeProvided ? 1 : 0) + (isSubTypes ? 1 : 0);
    if (sum > 1) {
      throw new SdfException("Either of @Bind/@RuntimeProvided/@SubTypes can be used on a parameter. " +
              "Multiple annotations are used on parameter at index " + index + " in '" + srcClass + "'");
    }

    if (isRuntimeProvided) {
      if (DependencyUtil.isVariableKey(rtp.key())) {
        throw new SdfException("Variable key is not expected with @RuntimeProvided! " +
                "Parameter at index " + index + " in '" + srcClass + "' has variable key.");
      }
      this.typeRef = TypeRef.fromParameter(parameter);
      // The key and the nullable flag come straight from the annotation, and the declared
      // parameter class is kept alongside them.
      this.rtp = new ParameterMeta(rtp.key(), false, null, rtp.nullable(), parameter.getType());
      this.subTypes = null;
      this.isSubstituted = false;
      this.substitutedFrom = null;
      this.typeNameOrId = null;
    } else if (isSubTypes) {
      this.rtp = null;

      boolean isMap = parameter.getType().equals(Map.class);
      boolean isList = parameter.getType().equals(List.class);
      if (!isMap && !isList) {
        throw new SdfException("Only `Map` or `List` type is supported to have @SubTypes annotation! " +
            "@SubTypes parameter at index " + index + " in '" + srcClass + "' has type: " + parameter.getType());
      }

      ParameterizedType pt = (ParameterizedType) parameter.getParameterizedType();
      // For a Map the element type is the value type (second type argument)
      int idx = 0;
      if (isMap) {
        // For Map<String, Foo> the key must be String and idx moves to 1, so Foo becomes the
        // element type; for List<Foo> idx stays 0.
        String keyType = pt.getActualTypeArguments()[idx].getTypeName();
        if (!String.class.getName().equals(keyType)) {
          throw new SdfException("@SubTypes Map must contain String as key! " +
              "Parameter at index " + index + " in '" + srcClass + "' has '" +
              keyType + "' as key.");
        }
        idx = 1;
      }

      this.typeRef = TypeRef.fromType(pt.getActualTypeArguments()[idx]);

      if (!this.typeRef.vTypes().isEmpty()) {
        throw new SdfException("Type Variable in @SubTypes is not allowed! " +
            "@SubTypes parameter at index " + index + " in '" + srcClass + "' has type: " + this.typeRef.name());
      }

      // The element type's raw name is the lookup key, and emptyIfNotFound fills the same flag
      // that the runtime-provided branch fills from nullable.
      this.subTypes = new ParameterMeta(this.typeRef.rawName(), false, null, st.emptyIfNotFound(), parameter.getType());
      this.isSubstituted = false;
      this.substitutedFrom = null;
      this.typeNameOrId = null;
    } else {
      this.typeRef = TypeRef.fromParameter(parameter);
      this.rtp = null;
      this.subTypes = null;

      if (isIdBound) {
        String id = bind.id();
        // Example: if varExcerptF turns the id into "db.main", then typeNameOrId is "db.main",
        // isSubstituted is true, and substitutedFrom keeps the original id.
        Optional<String> optSubsId = varExcerptF.apply(id);
        this.isSubstituted = optSubsId.isPresent();
        this.substitutedFrom = id;
        this.typeNameOrId = optSubsId.orElse(id);
      } else {
        // Unannotated parameters are looked up by their full type name, which would still hold an
        // unresolved variable; @Bind parameters skip this check because they are looked up by id.
        if (!typeRef.vTypes().isEmpty()) {
          throw new SdfException("Type Variable in Parameter is not allowed! " +
              "Parameter at index " + index + " in '" + srcClass + "' has type: " + typeRef.name());
        }
        this.isSubstituted = false;
        this.substitutedFrom = null;
        this.typeNameOrId = typeRef.name();
      }
    }
    // A tag is read for every kind of argument, independent of which of the three annotations is
    // present.
    Tag tag = parameter.getAnnotation(Tag.class);
    this.tag = tag == null ? null : tag.value();
  }

  /**
   * Changes this argument's TypeRef in place with concrete types taken from the given reference
   * and map, so later calls to getTypeRef see the resolved types.
   */
  public void updateVTypesFrom(TypeRef typeRef, Map<String, TypeRef> vTypeMap) {
    this.typeRef.updateVTypesFrom(typeRef, vTypeMap);
  }

  public TypeRef getTypeRef() {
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

  public boolean isIdBound() {
    return this.isIdBound;
  }

  boolean isRuntimeProvided() {
    return isRuntimeProvided;
  }

  public boolean isSubTypes() {
    return this.isSubTypes;
  }

  String getSubstitutedFrom() {
    return substitutedFrom;
  }

  ParameterMeta getRuntimeProvided() {
    return this.rtp;
  }

  ParameterMeta getSubTypesMeta() {
    return this.subTypes;
  }

  public String getTag() {
    return tag;
  }

  @Override
  public String toString() {
    return String.format("{arg: idx=%s, typeNameOrId=%s}", index, typeNameOrId);
  }
}
