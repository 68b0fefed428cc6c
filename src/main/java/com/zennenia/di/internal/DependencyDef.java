/*
 * Holds what the container knows about one registered dependency: identity, type, tags, profile,
 * kind flags and the arguments its instantiator needs. Static factories fix the kind: annotated
 * dependencies, providers, named constants, and ready-made instances. A ready-made instance is
 * always a singleton with no id, tags or arguments. Arguments are added afterwards by parameter
 * index, which also marks the definition realtime if any argument is realtime. updateVTypes
 * resolves type variables and returns a definition named after the resolved type, while object
 * creation is delegated to the instantiator.
 */
package com.zennenia.di.internal;

import com.zennenia.di.annotations.Dependency;
import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.di.exceptions.SdfException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

final class DependencyDef {
	private final String id;
	private final String name;
	private final TypeRef typeRef;
	private final DependencyInstantiator instantiator;
	private final boolean isSingleton;
	private final boolean isDefault;
	private final String fullyQualifiedName;
	private final Set<String> tags;
	private final boolean isConstant;
	private final boolean isProvider;
	private final boolean isDependency;
	private final Map<Integer, DependencyArg> dependencies;
	private final String profile;
	private boolean isRealtime;

	static DependencyDef newDependency(TypeRef typeRef, DependencyInstantiator instantiator, String fqn,
									   Dependency annotation, String profile) {
		// Tags made only of spaces are dropped, so tags {" ", "a"} keep just "a".
		Set<String> tags = Arrays.stream(annotation.tags()).filter(CommonUtil::isNotEmpty).collect(Collectors.toSet());
		return new DependencyDef(annotation.id(), typeRef.name(), typeRef, instantiator, annotation.singleton(),
								 annotation.isDefault(), fqn, false, false, new HashMap<>(), tags, profile);
	}

	static DependencyDef newDependencyProvider(TypeRef typeRef, DependencyInstantiator instantiator, String fqn,
											   DependencyProvider annotation, String profile) {
		Set<String> tags = Arrays.stream(annotation.tags()).filter(CommonUtil::isNotEmpty).collect(Collectors.toSet());
		return new DependencyDef(annotation.id(), typeRef.name(), typeRef, instantiator, annotation.singleton(),
								 annotation.isDefault(), fqn, false, true, new HashMap<>(), tags, profile);
	}

	static DependencyDef newConstant(String constantId, TypeRef typeRef, DependencyInstantiator instantiator,
									 String fqn, String[] tags, String profile) {
		Set<String> ts = null == tags
				? Collections.emptySet()
				: Arrays.stream(tags).filter(CommonUtil::isNotEmpty).collect(Collectors.toSet());
		// Constants use their id as their name, are never singletons or defaults, and take tags
		// from the array, where null means none.
		return new DependencyDef(constantId, constantId, typeRef, instantiator, false, false, fqn,
								 true, false, new HashMap<>(), ts, profile);
	}

	static DependencyDef newDependencyInstance(TypeRef typeRef, DependencyInstantiator instantiator, String fqn) {
		// The arguments map here is an immutable empty map, so addArgument must not be called on
		// this kind.
		return new DependencyDef(null, typeRef.name(), typeRef, instantiator,
								 true, false, fqn, false, false, Collections.emptyMap(),
								 Collections.emptySet(), "");
	}

	private DependencyDef(String id, String name, TypeRef typeRef, DependencyInstantiator instantiator,
						  boolean isSingleton, boolean isDefault, String fullyQualifiedName,
						  boolean isConstant, boolean isProvider, Map<Integer, DependencyArg> arguments,
						  Set<String> tags, String profile) {
		// Id and name are trimmed; a null id stays null, as for ready-made instances.
		this.id = null==id ? null : id.trim();
		this.name = null==name?null:name.trim();
		this.typeRef = typeRef;
		this.instantiator = instantiator;
		this.isSingleton = isSingleton;
		this.isDefault = isDefault;
		this.fullyQualifiedName = fullyQualifiedName;
		this.tags = tags;
		this.isConstant = isConstant;
		this.isProvider = isProvider;
		// A definition is an ordinary dependency exactly when it is neither constant nor provider,
		// and the factories never set both of those flags.
		this.isDependency = !isConstant && !isProvider;
		this.dependencies = arguments;
		this.profile = profile;
	}

	/**
	 * A later argument at the same index replaces the earlier one; the realtime flag only ever
	 * turns on.
	 */
	void addArgument(int idx, DependencyArg arg) throws SdfException {
		dependencies.put(idx, arg);
		this.isRealtime = isRealtime || arg.isRealtime();
	}

	DependencyDef updateVTypes(Map<String, TypeRef> vTypeMap) {
		// The shared type reference is resolved in place, then a new definition is built so its
		// name is taken from the resolved type; the same arguments map is passed to it.
		this.typeRef.updateVTypes(vTypeMap);
		DependencyDef res = new DependencyDef(id, typeRef.name(), typeRef, instantiator, isSingleton, isDefault,
											  fullyQualifiedName, isConstant, isProvider, dependencies, tags, profile);
		// isRealtime is not a constructor parameter, so it is carried over by hand.
		res.isRealtime = this.isRealtime;
		return res;
	}

	String getId() {
		return this.id;
	}

	String getName() {
		return name;
	}

	TypeRef getTypeRef() {
		return this.typeRef;
	}

	DependencyInstantiator getInstantiator() {
		return instantiator;
	}

	boolean isSingleton() {
		return this.isSingleton;
	}

	boolean isDefault() {
		return isDefault;
	}

	String getFullyQualifiedName() {
		return fullyQualifiedName;
	}

	Set<String> getTags() {
		return tags;
	}

	public String profile() {
		return profile;
	}

	/**
	 * With no tag, only untagged definitions match; with a tag, only definitions carrying that tag
	 * match, so a tagged definition never matches an untagged request.
	 */
	boolean matchesTag(String tag) {
		boolean emptyTag = CommonUtil.isEmpty(tag);
		return (emptyTag && this.tags.isEmpty()) || (!emptyTag && this.tags.contains(tag));
	}

	boolean isConstant() {
		return isConstant;
	}

	boolean isProvider() {
		return isProvider;
	}

	boolean isDependency() {
		return isDependency;
	}

	boolean isRealtime() {
		return this.isRealtime;
	}

	Map<Integer, DependencyArg> getDependencies() {
		return dependencies;
	}

	Object instantiate(Class<?> type) {
		return instantiator.instantiate(type);
	}

	Object instantiate() {
		return instantiator.instantiate();
	}

	Object instantiate(Map<String, Object> rtParams, Function<String, DependencyDef> depF) {
		return instantiator.instantiate(rtParams, depF);
	}

	@Override
	public String toString() {
		return "DD{" + (CommonUtil.isEmpty(id) ? "" : id + "::") +
				typeRef + ", " +
				fullyQualifiedName +
				(isSingleton ? ", singleton" : "") +
				(isDefault ? ", default" : "") +
				(isConstant ? ", constant" : "") +
				(isProvider ? ", provider" : "") +
				(isDependency ? ", dependency" : "") +
				(isRealtime ? ", Realtime" : "") + '}';
	}
}
