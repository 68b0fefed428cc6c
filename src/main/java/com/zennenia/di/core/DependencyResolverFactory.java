package com.zennenia.di.core;

import com.zennenia.di.exceptions.SdfException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one {@link DependencyResolver} per context.
 */
public final class DependencyResolverFactory {
	
	private static final Map<String, DependencyResolver> resolvers = new ConcurrentHashMap<>();
	
	private DependencyResolverFactory() {
		
	}
	
	/**
	 * Returns the resolver of the context, created on first request. It stays unconfigured until the
	 * context is set up.
	 */
	public static DependencyResolver getResolver(String context) {
		return resolvers.computeIfAbsent(context, k -> new DependencyResolver());
	}
	
	/**
	 * Sets up the resolver of the context and returns it. A second setup of a context is ignored.
	 */
	public static DependencyResolver setup(String context, DependencyResolverConfig config) throws SdfException {
		DependencyResolver resolver = getResolver(context);
		resolver.setup(context, config);
		return resolver;
	}

}
