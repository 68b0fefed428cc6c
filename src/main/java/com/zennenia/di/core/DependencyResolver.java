package com.zennenia.di.core;

import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.internal.TypeUtil;
import com.zennenia.di.model.DynamicMethod;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Resolves dependencies by type, tag or id, optionally with real-time arguments, and invokes
 * dynamically invocable methods.
 * <p>
 * The resolver must be set up once with a {@link DependencyResolverConfig}; the profile can be overridden
 * with the system property "sdf.&lt;context&gt;.profile". After setup, dependencies are available via the
 * 'resolve' and 'dynamicResolve' methods.
 * </p>
 */
public class DependencyResolver {
	
	/**
	 * Null until setup completes. Every public method checks it and throws SdfException while it
	 * is unset.
	 */
	private volatile AbstractLoader loader;
	/**
	 * Setup runs once per resolver. Later calls are ignored, even with a different config.
	 */
	private volatile boolean isSetupDone;
	

	/**
	 * Package-private, so instances are created only inside com.zennenia.di.core and then configured
	 * through setup.
	 */
	DependencyResolver() {
		
	}
	
	
	private final Object lock = new Object();
	
	void setup(String context, DependencyResolverConfig config) throws SdfException{
		if(!isSetupDone) {
			synchronized (lock) {
				// Checked again inside the lock so that two concurrent setup calls build only one
				// loader.
				if(!isSetupDone) {
					Class<?> loaderClass = findLoaderClass();
					if(loaderClass == null) {
						throw new SdfException("Could not initialize SDF! Library might be broken.");
					}
					
					Consumer<String> loggerF = config.getLoggerF();
					if (loggerF == null) {
						System.out.println("WARN: No logger function is set. Setting default log to console!");
						loggerF = System.out::println;
					}
					
					// A non-blank system property overrides the config profile. For example,
					// context "app" reads sdf.app.profile.
					String profile = Optional.ofNullable(System.getProperty(String.format("sdf.%s.profile", context)))
											 .filter(s -> !s.trim().isEmpty())
											 .orElse(config.profile());
					
					try {
						// The first declared constructor is used. It must take these eight
						// arguments in this exact order, where profile comes before instances,
						// unlike the config's field order.
						Constructor<?> cons = loaderClass.getDeclaredConstructors()[0];
						cons.setAccessible(true);
						loader = (AbstractLoader) cons.newInstance(
								config.dependencyProviders(), config.basePackages(), config.properties(), 
								profile, config.dependencyInstances(), loggerF,
								config.dynamicMethodFlag(), config.overriddenAliases());
					} catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
						// An SdfException thrown by the loader constructor is rethrown unwrapped
						// so its message reaches the caller. Any other failure becomes a generic
						// error.
						if (e.getCause() instanceof SdfException) {
							throw (SdfException) e.getCause();
						}
						throw new SdfException("Could not initialize SDF! Unable to load dependency classes.");
					}
		
					// Set only after the loader is built, so a failed setup leaves both fields
					// unset and can be retried.
					isSetupDone = true;
				}
			}
		}
	}
	
	
	public <T> T resolve(Class<T> clazz) throws SdfException {
		return resolve(clazz, null);
	}
	
	public <T> T resolve(Class<T> clazz, String tag) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		// A null tag resolves by type alone. The result is then cast to the requested class.
		Object obj = loader.get(clazz, tag);
		return TypeUtil.typeCast(clazz, obj);
	}
	
	public <T> T resolve(TypeClass<T> type) throws SdfException {
		return resolve(type, null);
	}
	
	public <T> T resolve(TypeClass<T> type, String tag) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		Object obj = loader.get(type.getType(), tag);
		// The loader receives the full generic type, but the cast uses only the raw class, so type
		// arguments are not checked here.
		return TypeUtil.typeCast(type.getRawType(), obj);
	}
	
	public <T> T resolve(String id, Class<T> type) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		Object obj = loader.get(id);
		return TypeUtil.typeCast(type, obj);
	}
	
	public <T> T resolve(String id, TypeClass<T> type) throws SdfException {
		// Only the raw class is used, so the TypeClass's type arguments play no part in an id
		// lookup.
		return resolve(id, type.getRawType());
	}
	
	public <T> T dynamicResolve(Class<T> clazz, Map<String, Object> rtArgs) throws SdfException {
		return dynamicResolve(clazz, null, rtArgs);
	}
	
	public <T> T dynamicResolve(Class<T> clazz, String tag, Map<String, Object> rtArgs) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		Object obj = loader.get(clazz, tag, rtArgs);
		return TypeUtil.typeCast(clazz, obj);
	}
	
	public <T> T dynamicResolve(TypeClass<T> type, Map<String, Object> rtArgs) throws SdfException {
		return dynamicResolve(type, null, rtArgs);
	}
	
	public <T> T dynamicResolve(TypeClass<T> type, String tag, Map<String, Object> rtArgs) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		Object obj = loader.get(type.getType(), tag, rtArgs);
		return TypeUtil.typeCast(type.getRawType(), obj);
	}
	
	public <T> T dynamicResolve(String id, Class<T> type, Map<String, Object> rtArgs) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		Object obj = loader.get(id, rtArgs);
		return TypeUtil.typeCast(type, obj);
	}
	
	public <T> T dynamicResolve(String id, TypeClass<T> type, Map<String, Object> rtArgs) throws SdfException {
		return dynamicResolve(id, type.getRawType(), rtArgs);
	}
	
	/**
	 * Calls a dynamically invocable method provided by the providers passed while building this resolver.
	 * @param method Name/Alias of the method.
	 * @param returnType Return type class
	 * @param args Arguments of the method
	 * @return Return value of the method. Can be "null".
	 * @throws SdfException when resolver is not properly configured / or when method not found.
	 */
	public <T> T invoke(String method, Class<T> returnType, Object... args) throws SdfException {
		// The configured check happens in the untyped invoke this delegates to.
		Object obj = invoke(method, args);
		return TypeUtil.typeCast(returnType, obj);
	}
	
	public <T> T invoke(String method, TypeClass<T> returnType, Object... args) throws SdfException {
		Object obj = invoke(method, args);
		return TypeUtil.typeCast(returnType.getRawType(), obj);
	}
	
	public <T> T invoke(String method, Class<T> returnType, Map<String, Object> rtParams, Object... args) throws SdfException {
		Object obj = invoke(method, rtParams, args);
		return TypeUtil.typeCast(returnType, obj);
	}
	
	public <T> T invoke(String method, TypeClass<T> returnType, Map<String, Object> rtParams, Object... args) throws SdfException {
		Object obj = invoke(method, rtParams, args);
		return TypeUtil.typeCast(returnType.getRawType(), obj);
	}
	
	/**
	 * @see #invoke(String, Class, Object...)
	 */
	public Object invoke(String method, Object... args) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		return loader.invoke(method, args);
	}
	
	/**
	 * @see #invoke(String, Class, Object...)
	 */
	public Object invoke(String method, Map<String, Object> rtParams, Object... args) throws SdfException {
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		return loader.invoke(method, rtParams, args);
	}
	
	/**
	 * Returns dynamic methods resolved &amp; configured under this resolver instance.
	 * @return Map of dynamic methods Alias -> MethodInfo.
	 */
	public Map<String, DynamicMethod> resolvedDynamicMethods() {
		// No throws clause is needed, which shows SdfException is unchecked.
		if(loader==null) {
			throw new SdfException("DependencyResolver is not configured!");
		}
		return loader.getDynamicMethods();
	}
	

	private static Class<?> findLoaderClass() {
		try {
			// Drops the last package segment to build the sibling package name. For example,
			// com.zennenia.di.core becomes com.zennenia.di.internal.DependencyLoader, so moving this
			// class breaks the lookup.
			String pkg = DependencyResolver.class.getPackage().getName();
			return Class.forName(
				String.format("%s.%s.%s", pkg.substring(0, pkg.lastIndexOf('.')), "internal", "DependencyLoader")
			);
		}
		catch (ClassNotFoundException ex) {
			// A missing class is reported here instead of by returning null.
			throw new SdfException("Could not initialize SDF! Unable to find loader class.");
		}
	}

}
