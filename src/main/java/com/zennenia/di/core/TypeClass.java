package com.zennenia.di.core;

import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Wraps up type information for parameters. This is used to clearly point the resolver to the type of
 * object that is expected to be resolved for the passed generic type. This needs to be used for generic
 * types. For non-generic types, use the {@link DependencyResolver#resolve(Class) resolve()} methods
 * taking a Class.
 * <br/><br/>
 * Example:<br/>
 * <pre>TypeClass&lt;List&lt;Integer&gt;&gt; type = new TypeClass&lt;List&lt;Integer&gt;&gt;() {}</pre>
 *
 * @param <T>
 */
public abstract class TypeClass<T> {
	
	private final String name;
	/**
	 * Field initialisers run before the constructor body, so type is already set when the
	 * constructor reads it.
	 */
	private final Type type = getWrappedType();
	private final Class<T> rawType;
	
	
	@SuppressWarnings("unchecked")
	public TypeClass() throws ClassNotFoundException {
		if(type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			name = String.format("%s<%s>", pt.getRawType().getTypeName(), 
									       Arrays.stream(pt.getActualTypeArguments())
									       		 .map(Type::getTypeName)
									       		 .collect(Collectors.joining(",")));
			// For List<Integer>, name is "java.util.List<java.lang.Integer>" and rawType is
			// java.util.List.
			this.rawType = (Class<T>) Class.forName(pt.getRawType().getTypeName());
    	}
    	else {
    		name = type.getTypeName();
    		// The type name is passed to Class.forName, so an array name such as
    		// "java.lang.String[]" or a type variable throws ClassNotFoundException.
    		this.rawType = (Class<T>) Class.forName(name);
    	}
	}
	
	/**
	 * Reads T from the instantiated subclass. A raw "new TypeClass() {}" is not parameterized and
	 * throws SdfException.
	 */
	private Type getWrappedType() {
		Type gType = this.getClass().getGenericSuperclass();
        if (gType instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) gType;
            return pType.getActualTypeArguments()[0];
        }
        throw new SdfException(gType.getTypeName() + " is not a generic type! TypeClass<T> must be used for " +
        		"generic type classes!");
    }
	
	public final String getName() {
		return name;
	}
	
	public final Class<T> getRawType() {
		return rawType;
	}
	
	public final Type getType() {
		return type;
	}
	
	/**
	 * Identity hash and equality are kept and made final, so two instances for the same type are
	 * never equal.
	 */
	@Override
	public final int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public final boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public final String toString() {
		return getName();
	}
	
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
	}

}
