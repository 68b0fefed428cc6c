/*
 * Stands for a type variable that can be bound once to a concrete TypeRef. Until it is bound, it
 * accepts any type, gives its own name, and reports Object as its typed name. Once bound, every
 * query is forwarded to the bound type. The AtomicBoolean lets only the first binding win, so
 * later calls to either update method leave the type unchanged.
 */
package com.zennenia.di.internal;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Captures type variable information.
 * Example: {@link List}{@code <T>} 
 */
final class VType extends TypeRef {

	private final String name;
	
	private final AtomicBoolean isTyped;
	
	private TypeRef type;
	
	VType(Type rawType, String name) {
		super(rawType);
		this.name = name;
		this.isTyped = new AtomicBoolean(false);
	}
	
	String getName() {
		return name;
	}
	
	TypeRef getType() {
		return type;
	}
	
	@Override
	public boolean isAssignableFrom(TypeRef ref) {
		// When unbound, type is still null, so the short-circuit keeps it from being dereferenced.
		return !isTyped() || type.isAssignableFrom(ref);
	}
	
	@Override
	List<TypeRef> parents() {
		return isTyped.get()? type.parents() : Collections.emptyList();
	}
	
	@Override
	Set<String> vTypes() {
		return isTyped.get() ? type.vTypes() : Collections.singleton(name);
	}

	@Override
	void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
		// Only the first binding is recorded in the accumulator, so a variable met twice keeps its
		// first mapping.
		if(isTyped.compareAndSet(false, true)) {
			type = ref;
			accumulator.put(name, type);
		}
	}
	
	@Override
	void updateVTypes(Map<String, TypeRef> varTypeMap) {
		TypeRef ref = varTypeMap.get(name);
		if(ref != null) {
			if(isTyped.compareAndSet(false, true)) {
				type = ref;
			}
		}
	}
	
	@Override
	boolean isTyped() {
		return isTyped.get();
	}
	
	@Override
	Kind kind() {
		return Kind.Variable;
	}
	
	@Override
	public String name() {
		return isTyped.get() ? type.name() : name;
	}
	
	@Override
	public String rawName() {
		return isTyped.get() ? type.rawName() : name();
	}
	
	@Override
	public String typedName() {
		return isTyped.get() ? type.typedName() : Object.class.getName();
	}

}
