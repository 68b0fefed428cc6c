package com.zennenia.di.core;

import com.zennenia.di.annotations.Constant;
import com.zennenia.di.annotations.DependencyProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Keeps the references handed to the builder as they are. Arrays, Properties and the alias map are
 * not copied, so later changes by the caller are visible.
 */
public class DependencyResolverConfig {
	
	private final Object[] dependencyProviders;
	private final String[] basePackages;
	private final Properties properties;
	private final Object[] dependencyInstances;
	private final String profile;
	private final Consumer<String> loggerF;
	private final boolean dynamicMethodFlag;
	private final Map<String, String> overriddenAliases;


	private DependencyResolverConfig(
			Object[] dependencyProviders, 
			String[] basePackages,
			Properties properties,
			Object[] dependencyInstances,
			String profile, 
			Consumer<String> loggerF,
			boolean dynamicMethodFlag,
			Map<String, String> overriddenAliases
	) {
		this.dependencyProviders = dependencyProviders;
		this.basePackages = basePackages;
		this.properties = properties;
		this.dependencyInstances = dependencyInstances;
		this.profile = profile;
		this.loggerF = loggerF;
		this.dynamicMethodFlag = dynamicMethodFlag;
		this.overriddenAliases = overriddenAliases;
	}
	
	Object[] dependencyProviders() {
		return dependencyProviders;
	}

	String[] basePackages() {
		return basePackages;
	}
	
	Properties properties() {
		return properties;
	}
	
	public Object[] dependencyInstances() {
		return dependencyInstances;
	}
	
	public String profile() {
		return profile;
	}
	
	public Consumer<String> getLoggerF() {
		return loggerF;
	}
	
	public boolean dynamicMethodFlag() {
		return dynamicMethodFlag;
	}
	
	public Map<String, String> overriddenAliases() {
		return overriddenAliases;
	}
	
	
	public static Builder builder() {
		return new Builder();
	}
	
	
	public static class Builder {

		private Object[] providers;
		private String[] packages;
		private Properties props;
		private Object[] instances;
		private String profile;
		private Consumer<String> loggerF;
		private boolean dynamicMethodFlag;
		private Map<String, String> overriddenAliases;
		
		
		/**
		 * Sets the dependency provider instances.<br/>
		 * Each provider must declare at least one method annotated with @DependencyProvider or @Constant.
		 * 
		 * @param dependencyProviders provider instances
		 * @return this builder
		 * @throws IllegalArgumentException if a provider has no annotated method
		 */
		public Builder setDependencyProviders(Object... dependencyProviders) {
			// Validation runs before assignment, so a rejected call keeps the previous providers.
			// A null element fails with NullPointerException. Only declared methods count;
			// inherited annotated methods do not qualify a provider.
			for(Object dp : dependencyProviders) {
				if(Arrays.stream(dp.getClass().getDeclaredMethods())
					  .noneMatch(m -> m.isAnnotationPresent(DependencyProvider.class) || 
							  		  m.isAnnotationPresent(Constant.class))) {
					
					throw new IllegalArgumentException("Invalid Dependency Provider '" + dp.getClass().getName() +
							"'! No method in this class is annotated with @DependencyProvider.");
				}
			}
			this.providers = dependencyProviders;
			return this;
		}

		public Builder setBasePackages(String... packages) {
			this.packages = packages;
			return this;
		}

		/**
		 * Sets up the loader's properties, which provides data for dependency-methods in property-providers.
		 * @param props
		 * @return
		 */
		public Builder setProperties(Properties props) {
			this.props = props;
			return this;
		}
		
		/**
		 * Sets pre-built dependency instances to be made available to the resolver.
		 * 
		 * @param instances
		 * @return
		 */
		public Builder setDependencyInstances(Object... instances) {
			this.instances = instances;
			return this;
		}
		
		/**
		 * Sets the profile used to choose between providers of the same dependency.<br/>
		 * A null or empty profile is ignored (a warning is printed) and dependencies are resolved
		 * without profile.
		 * 
		 * @param profile
		 * @return
		 */
		public Builder setProfile(String profile) {
			// A null or empty profile leaves any previously set profile unchanged instead of
			// clearing it. A whitespace-only profile is not empty and is stored.
			boolean isEmpty = (profile == null || profile.isEmpty());
			if (isEmpty) {
				System.out.println("WARNING: Profile passed as '' (empty). This is same as resolving " +
						"dependencies WITHOUT profile!");
			}
			else {
				this.profile = profile;
			}
			return this;
		}
		
		public Builder setLoggerF(Consumer<String> loggerF) {
			this.loggerF = loggerF;
			return this;
		}
		
		/**
		 * Enables dynamic methods with an empty alias-override map.
		 */
		public Builder withDynamicMethods() {
			return withDynamicMethods(Collections.emptyMap());
		}
		
		/**
		 * No builder call turns the flag back off. If neither overload is called, the flag stays
		 * false and overriddenAliases stays null.
		 */
		public Builder withDynamicMethods(Map<String, String> overriddenAliases) {
			this.overriddenAliases = overriddenAliases;
			this.dynamicMethodFlag = true;
			return this;
		}
		
		/**
		 * Nothing is validated here. Every unset field passes through as null, and the flag as
		 * false.
		 */
		public DependencyResolverConfig build() {
			return new DependencyResolverConfig(providers, packages, props, instances, profile, loggerF, 
					dynamicMethodFlag, overriddenAliases);
		}
	}

}
