/*
 * Declares the lookup and invocation operations that DependencyResolver delegates to: fetching an
 * instance by type and tag or by id, optionally with real-time arguments, and calling dynamic
 * methods by name or alias. DependencyResolver creates the subclass reflectively during setup and
 * rejects calls made before then.
 */
package com.zennenia.di.core;

import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.internal.TypeRef;
import com.zennenia.di.model.DynamicMethod;

import java.lang.reflect.Type;
import java.util.Map;

public abstract class AbstractLoader {
	
	protected abstract Object get(
			Type type, 
			String tag
	) throws SdfException;
	
	protected abstract Object get(
			Type type, 
			String tag, 
			Map<String, Object> rtArgs
	) throws SdfException;
	
	protected abstract Object get(
			TypeRef typeRef, 
			String tag, 
			Map<String, Object> rtArgs
	) throws SdfException;
    
    protected abstract Object get(String id) throws SdfException;
    
    protected abstract Object get(String id, Map<String, Object> rtArgs) throws SdfException;
    
    /**
     * DependencyResolver passes its varargs through unchanged and casts the returned object to the
     * caller's type afterwards.
     */
    protected abstract Object invoke(String method, Object... args) throws SdfException;
    
    protected abstract Object invoke(String method, Map<String, Object> rtParams, Object... args) throws SdfException;
    
    protected abstract Map<String, DynamicMethod> getDynamicMethods();
	
	
}
