/*
 * Caches the created object per key, building each one with either a constructor-based or a
 * method-based instantiator. Only one of the two is set; the other stays null.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages creation of Singletons.
 */
final class SingletonInstantiator extends DependencyInstantiator {

	private final ConstructorInstantiator cInit;
	private final MethodInstantiator mInit;
	private final boolean isConsInit;
	private final Map<String, Object> instanceMap;

	SingletonInstantiator(Constructor<?> constructor) {
		this(new ConstructorInstantiator(constructor), null, true);
	}

	SingletonInstantiator(Method method, Object instance) {
		this(null, new MethodInstantiator(method, instance), false);
	}

	private SingletonInstantiator(ConstructorInstantiator c, MethodInstantiator m, boolean isConstructor) {
		cInit = c;
		mInit = m;
		isConsInit = isConstructor;
		instanceMap = new ConcurrentHashMap<>();
	}

	@Override
	Class<?> type(){
		return isConsInit ? cInit.type() : mInit.type();
	}
	
	@Override
	Object instantiate(String key, Object[] args) throws SdfException {
		// computeIfAbsent runs creation at most once per key, even when calls run at the same
		// time. Later calls with a cached key ignore their args. A null result is not stored, so
		// creation is tried again on the next call.
		return instanceMap.computeIfAbsent(key, k -> getInstance(k, args));
	}

	private Object getInstance(String key, Object[] args) {
		Object res = null;
		if(cInit != null) {
			res = cInit.instantiate(key, args);
		}else if(mInit != null){
			res = mInit.instantiate(key, args);
		}
		return res;
	}

}
