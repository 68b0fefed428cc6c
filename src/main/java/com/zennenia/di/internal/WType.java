/*
 * Stands for the unbounded wildcard. It accepts any type, has no parents or variables, and gives
 * "?" for every name form.
 */
package com.zennenia.di.internal;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Captures un-bounded wildcard type variable information.
 * Example: {@link List}{@code <?>} 
 */
final class WType extends TypeRef {

	WType(Type rawType) {
		super(rawType);
	}

	@Override
	public boolean isAssignableFrom(TypeRef ref) {
		// Wildcard can be substituted by any type
		return true;
	}
	
	@Override
	List<TypeRef> parents() {
		return Collections.emptyList();
	}
	
	@Override
	Set<String> vTypes() {
		return Collections.emptySet();
	}
	
	@Override
	void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator) {
		
	}
	
	@Override
	void updateVTypes(Map<String, TypeRef> varTypeMap) {
		
	}
	
	@Override
	boolean isTyped() {
		// Reported as typed because there is nothing to bind, so callers treat it as already
		// resolved.
		return true;
	}
	
	@Override
	Kind kind() {
		return Kind.Wildcard;
	}
	
	@Override
	public String name() {
		return "?";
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
