/*
 * Converts reflected types to classes and coerces values into a target class. It relies on tables
 * built once from the supported primitive types: primitive name to PrimitiveType, wrapper class to
 * a string parser, and the sets of primitive and wrapper names. typeCast is the entry point.
 * Assignable values pass straight through. Strings and wrapper values are parsed again from their
 * text into the target's wrapper. Arrays are converted element by element, calling typeCast again
 * for components that are not primitive.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility to provide type based operations. 
 */
public final class TypeUtil {

	static final Map<String, PrimitiveType> primitiveTypeMap = new HashMap<>();
	static final Map<Class<?>, Function<String, Object>> wrapperFromStringMap = new HashMap<>();
	static final Set<String> primitiveTypes;
	static final Set<String> wrapperTypes;
	
	static {
		PrimitiveType[] supportedPrimTypes = PrimitiveType.supportedPrimitiveTypes();
		for(PrimitiveType pt : supportedPrimTypes) {
			// Keys here are primitive names such as "int", while wrapperFromStringMap is keyed by
			// the wrapper class. A primitive target must therefore go through
			// getWrapperIfPrimitives before its parser can be found.
			primitiveTypeMap.put(pt.primitiveName(), pt);
			wrapperFromStringMap.put(pt.wrapperType(), pt.stringToWrapperF());
		}
		// keySet is a live view of primitiveTypeMap, not a copy.
		primitiveTypes = primitiveTypeMap.keySet();
		wrapperTypes = primitiveTypeMap.values().stream()
										 .map(PrimitiveType::wrapperName)
										  .collect(Collectors.toSet());
	}
	
	/**
	 * Converts given {@link Type} to {@link Class}.
	 * Throws {@link IllegalArgumentException} if could not resolve the class.
	 * 
	 * @param type the type to be resolved
	 * @return the resolved class
	 */
	public static Class<?> toClass(Type type){
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		try {
			// For a parameterized type the name includes its arguments, such as
			// java.util.List<java.lang.String>. Class.forName cannot load that name, so the call
			// ends in IllegalArgumentException.
			return Class.forName(type.getTypeName());
		}catch(ClassNotFoundException e) {
			throw new IllegalArgumentException("Could not resolve class: " + type.getTypeName() + "! Error: " + e.getMessage());
		}
    }
	
	/**
	 * Used to cast an object to particular type using reflection.
	 * 
	 * @param <T> The target type
	 *                      
	 * @param type the target type
	 * @param o the object to be casted
	 * 
	 * @return the typed object
	 * 
	 * @throws SdfException when the object cannot be implicitly converted to target type
	 */
	public static<T> T typeCast(Class<T> type, Object o) throws SdfException {
		if(type == null) {
			throw new IllegalArgumentException("Type cannot be null!");
		}
		if(o == null) {
			if(type.isPrimitive()) {
				throw new IllegalArgumentException("`null` cannot be set to primitive!");
			}else {
				return null;
			}
		}else if(!type.isAssignableFrom(o.getClass())) {
			// Example: typeCast(int.class, "42") swaps int for Integer, parses "42", and returns
			// the Integer 42. A Long value given for an Integer target is converted through its
			// toString text.
			if(o.getClass().equals(String.class) || wrapperTypes.contains(o.getClass().getTypeName())) {
				type = getWrapperIfPrimitives(type);
				o = convertFromString(o.toString(), type);
			} else {
				if (type.isArray() && o.getClass().isArray()) {
					o = tryConvertingArrayTypes(type, o);
				} else {
					throw new IllegalArgumentException("Unable get instance of type '" + type.getTypeName()
							+ "' from type '" + o.getClass().getTypeName() + "'!");
				}
			}
		}
		// type may have been replaced by its wrapper above, so this cast works on the boxed
		// result.
		return type.cast(o);
	}
	
	
	static boolean isSupportedPrimitive(String name) {
		return primitiveTypes.contains(name);
	}
	
	static boolean isPrimitiveOrWrapper(String name) {
		return wrapperTypes.contains(name) || isSupportedPrimitive(name);
	}
	
	private static Object tryConvertingArrayTypes(Class<?> target, Object source) {
		Object res = null;
		if(source != null) {
			// sum counts how many of target and source are arrays. With 2 the conversion goes
			// element by element; with 1 only one side is an array, which fails below.
			int sum = (target.isArray() ? 1 : 0) + (source.getClass().isArray() ? 1 : 0);
			switch (sum) {
			case 0:
				if (target.isAssignableFrom(source.getClass())) {
					res = target.cast(source);
				} else {
					throw new IllegalArgumentException("Could not convert arrays of type '"
							+ source.getClass().getTypeName() + "' to type '" + target.getTypeName() + "'!");
				}
				break;
			case 2:
				Object[] arr = toArray(source);
				res = tryConvertingArrays(target.getComponentType(), arr);
				break;
			default:
				throw new IllegalArgumentException("Could not convert arrays of type '"
						+ source.getClass().getTypeName() + "' to type '" + target.getTypeName() + "'!");
			}
		}
		return res;
	}

	private static Object[] toArray(Object source) {
		// A primitive component array such as int[] is boxed into a wrapper array, so its elements
		// can be handled as Object.
		PrimitiveType pt = primitiveTypeMap.get(source.getClass().getComponentType().getTypeName());
		Object[] res;
		if(pt == null) {
			res = (Object[]) source;
		}else {
			res = pt.toWrapperArray(source);
		}
		return res;
	}
	
	@SuppressWarnings("unchecked")
	private static<T> Object tryConvertingArrays(Class<T> type, Object[] src) {
		// A primitive component type is rebuilt from the wrapper array in one step. Any other
		// component type is converted element by element with typeCast, so a String[] of "1" and
		// "2" becomes an Integer[] of 1 and 2.
		PrimitiveType pt = primitiveTypeMap.get(type.getTypeName());
		Object res;
		if(pt == null) {
			T[] arr = (T[]) Array.newInstance(type, src.length);
			for(int i = 0; i < src.length; i++) {
				arr[i] = typeCast(type, src[i]);
			}
			res = arr;
		}else {
			res = pt.fromWrapperArray(src);
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	private static<T> Class<T> getWrapperIfPrimitives(Class<T> type) {
		PrimitiveType pt = primitiveTypeMap.get(type.getTypeName());
		if(pt != null) {
			type = (Class<T>) pt.wrapperType();
		}
		return type;
	}
	
	private static Object convertFromString(String value, Class<?> to) {
		try {
			Function<String, Object> fromStringF = wrapperFromStringMap.get(to);
			if (fromStringF == null) {
				throw new SdfException("Cannot implicitly convert value '" + value + "' of type "
						+ value.getClass().getTypeName() + " to type " + to.getTypeName() + '!');
			}
			return fromStringF.apply(value);
		} catch (Exception ex) {
			if(ex instanceof SdfException) {
				throw ex;
			}
			throw new SdfException("Could not convert value '" + value + "' to type " + to.getTypeName());
		}
	}
}
