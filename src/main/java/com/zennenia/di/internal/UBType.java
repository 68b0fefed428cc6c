package com.zennenia.di.internal;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Captures upper bounded wildcard type variable information.
 * Example: {@link List}{@code <? extends Number>} 
 */
final class UBType extends BType {

	/**
	 * The variable name is always "?". Kind UpperBounded keeps reMapTypes from substituting it.
	 */
	UBType(Type rawType, List<TypeRef> ubTypes) {
		super(rawType, "?", ubTypes);
	}
	
	@Override
	Kind kind() {
		return Kind.UpperBounded;
	}

}
