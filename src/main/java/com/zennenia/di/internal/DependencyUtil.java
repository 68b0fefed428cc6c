/*
 * Builds and checks the dependency registry of a reflection-based injector. The loaders read
 * @Dependency classes, @DependencyProvider and @Constant methods, properties and ready-made
 * instances. Each becomes a DependencyDef with its constructor or method arguments recorded, and
 * registerDependency files it in refMap under its own type names, its parents' names and its id,
 * while depDirectRefs collects the keys a definition was filed under directly. Id-bound generic
 * definitions go to idBoundGenDeps and get their types registered later by enrichIdBoundGenDeps.
 * validateAndCleanupLoadedDependencies then walks the graph for missing, mistyped and circular
 * arguments and for ambiguous implementations, and narrows entries to the active profile. Public
 * @DynamicInvocation methods of loaded types are collected into mRefMap along the way.
 */
package com.zennenia.di.internal;

import com.zennenia.di.annotations.Constant;
import com.zennenia.di.annotations.Dependency;
import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.di.annotations.DynamicInvocation;
import com.zennenia.di.exceptions.CircularDependencyException;
import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Static helpers only; every map, set and list they read or fill is owned and passed in by the
 * caller, so the same refMap instance must be used across loading, enrichment and validation.
 */
final class DependencyUtil {

    /**
     * Resolves one definition for a type and an optional tag: candidates assignable to the type
     * and matching the tag; exactly one wins outright, several need exactly one default, none
     * gives null.
     */
    static DependencyDef getDependency(TypeRef type, String tag, Map<String, Set<DependencyDef>> refMap) throws SdfException {
        DependencyDef res = null;
        // The raw-name bucket is used only when no typed-name key exists at all; an existing but
        // empty typed bucket is not replaced by the raw one.
        Set<DependencyDef> deps = refMap.getOrDefault(type.typedName(), refMap.getOrDefault(type.rawName(), Collections.emptySet())).stream()
                .filter(d -> type.isAssignableFrom(d.getTypeRef()) && d.matchesTag(tag))
                .collect(Collectors.toSet());
        if (deps.size() == 1) {
            res = firstItem(deps);
        } else if (deps.size() > 1) {
            // Example: three candidates with one marked default return that default; three with
            // none or with two defaults throw, listing the candidates or the defaults.
            List<DependencyDef> defaults = deps.stream().filter(DependencyDef::isDefault).collect(Collectors.toList());
            if (defaults.isEmpty()) {
                // Providers are listed by fully qualified method name, other definitions by name,
                // so the message shows where each candidate was declared.
                throw new SdfException("Multiple implementations found for '" + type.name() + '\'' + (CommonUtil.isEmpty(tag) ? "" : " with tag '" + tag + '\'') + ": [" +
                        deps.stream().map(d -> d.isProvider() ? d.getFullyQualifiedName() : d.getName()).collect(Collectors.joining(", ")) + "]");
            } else if (defaults.size() > 1) {
                throw new SdfException("Multiple default implementations found for '" + type.name() + '\'' + (CommonUtil.isEmpty(tag) ? "" : " with tag '" + tag + '\'') + ": [" +
                        defaults.stream().map(d -> d.isProvider() ? d.getFullyQualifiedName() : d.getName()).collect(Collectors.joining(", ")) + "]");
            }
            res = defaults.get(0);
        }
        return res;
    }

    /**
     * Id lookup: returns the single definition registered under the key, or null when the key is
     * absent or holds more than one definition, so duplicates under an id read as missing.
     */
    static DependencyDef getDependency(String id, Map<String, Set<DependencyDef>> refMap) throws SdfException {
        DependencyDef res = null;
        Set<DependencyDef> ds = refMap.get(id);
        if (ds != null && ds.size() == 1) {
            res = firstItem(ds);
        }
        return res;
    }

    /**
     * Collects every definition under the type's raw name that is assignable to the type, matches
     * the tag and passes filterCondition; never null, possibly empty.
     */
    static Set<DependencyDef> getSubTypes(Function<DependencyDef, Boolean> filterCondition, TypeRef type, String tag,
                                          Map<String, Set<DependencyDef>> refMap) {
        return refMap.getOrDefault(type.rawName(), Collections.emptySet()).stream()
                .filter(d -> type.isAssignableFrom(d.getTypeRef()) && d.matchesTag(tag) && filterCondition.apply(d))
                .collect(Collectors.toSet());
    }

    /**
     * Subtypes go into a List, or into a Map keyed by id or by class name when there is no id.
     * Null instances are dropped, a repeated key keeps the last value, and list order follows the
     * set's iteration order. An empty input gives an empty collection, or null when the parameter's
     * emptyIfNotFound, carried in the nullable slot, is false.
     */
    static Object populateSubTypeArgs(ParameterMeta m, Set<DependencyDef> subTypes) throws SdfException {
        List<Object> resList = null;
        Map<String, Object> resMap = null;
        // The collection kind is chosen from the exact parameter class, so subclasses or other
        // collection interfaces fall through to the exception.
        if (m.type().equals(Map.class)) {
            resMap = new HashMap<>();
        } else if (m.type().equals(List.class)) {
            resList = new LinkedList<>();
        } else {
            throw new SdfException("Only `Map` or `List` type is supported to have @SubTypes annotation!");
        }
        if (subTypes.isEmpty() && !m.isNullable()) {
            return null;
        }

        for (DependencyDef d : subTypes) {
            // Each subtype is instantiated here, at population time, so singleton or per-call
            // behaviour follows the subtype's own instantiator.
            Object temp = d.instantiate();
            if (temp != null) {
                if (resList != null) {
                    resList.add(temp);
                } else {
                    // Example: a definition with id "fast" is stored under "fast"; one without an
                    // id is stored under its name, so two unnamed definitions with the same name
                    // collapse to one entry.
                    resMap.put(CommonUtil.isEmpty(d.getId()) ? d.getName() : d.getId(), temp);
                }
            }
        }

        return resList != null ? resList : resMap;
    }

    /**
     * Completes each deferred id-bound generic definition in list order; a definition can also be
     * completed earlier through the recursion when another one refers to it by id.
     */
    static void enrichIdBoundGenDeps(List<DependencyDef> idBoundGenDeps, Map<String, Set<DependencyDef>> refMap, Set<String> depDirectRefs) {
        for (DependencyDef d : idBoundGenDeps) {
            enrichIdBoundGenDep(d, refMap, depDirectRefs);
        }
    }

    /**
     * Fills the type variables of a generic definition from the concrete types of the definitions
     * its id-bound arguments point to, then registers it by type, which registerDependency skipped
     * during loading.
     */
    private static void enrichIdBoundGenDep(DependencyDef d, Map<String, Set<DependencyDef>> refMap, Set<String> depDirectRefs) {
        // Already typed definitions need no work, which also ends the recursion for targets that
        // are concrete or already completed.
        if (d.getTypeRef().isTyped()) {
            return;
        }
        Map<String, TypeRef> vTypeMap = new HashMap<>();
        for (DependencyArg a : d.getDependencies().values()) {
            // Only id-bound arguments that carry type variables can supply bindings; all other
            // arguments are left alone.
            if (a.isIdBound() && !a.getTypeRef().vTypes().isEmpty()) {
                DependencyDef ad = DependencyUtil.getDependency(a.getTypeNameOrId(), refMap);
                if (ad == null) {
                    throw new SdfException("Could not load class " + d.getName() + ". Missing dependency '" +
                            a.getTypeNameOrId() + (a.isSubstituted() ? "' - derived from " + a.getSubstitutedFrom() : "'") + CommonUtil.tagMsg(a.getTag()));
                }
                // An untyped target is completed first so that its type arguments are known before
                // they are copied into this definition's map.
                if (!ad.getTypeRef().isTyped()) {
                    enrichIdBoundGenDep(ad, refMap, depDirectRefs);
                }
                // Each argument records, into the shared vTypeMap, which type variable maps to
                // which concrete type found on the target.
                a.updateVTypesFrom(ad.getTypeRef(), vTypeMap);
            }
        }
        // The updated definition is what gets registered by type; the id entry made at load time
        // is kept, and the fromEnrich flag stops a second id entry.
        d = d.updateVTypes(vTypeMap);
        registerDependency(refMap, Collections.emptyList(), d.getTypeRef(), d, false, true, depDirectRefs);
    }

    /**
     * Validates if all dependencies references are fulfilled.
     *
     * @param refMap - Dependency references map
     * @throws SdfException - When a dependency is missing
     */
    static void validateAndCleanupLoadedDependencies(Map<String, Set<DependencyDef>> refMap, Set<String> depDirectRefs, String profile) throws SdfException {
        // validated and path are shared by every graph walk below, so each class is checked once
        // and path holds only the current chain.
        Set<String> validated = new HashSet<>();
        Set<String> path = new HashSet<>();
        Iterator<Map.Entry<String, Set<DependencyDef>>> iter = refMap.entrySet().iterator();
        Map<String, Set<DependencyDef>> profileDependencies = new HashMap<>();
        // Tagged defaults and non-defaults are grouped tag first, then by refMap key, and checked
        // after the loop; untagged ones use the per-entry lists.
        Map<String, Map<String, List<String>>> defaultsMap = new HashMap<>();
        Map<String, Map<String, List<String>>> nonDefaultsMap = new HashMap<>();
        List<String> defaults = new LinkedList<>();
        List<String> nonDefaults = new LinkedList<>();
        StringBuilder errors = new StringBuilder();
        // Per definition name, implementations are grouped by id, with no id stored under the
        // empty string, to find several implementations lacking an id.
        Map<String, /*Type*/ Map</*Id*/ String, Set</*Impl*/ String>>> typeVsIdImplMap = new HashMap<>();
        // A counter object is used because the lambdas below cannot modify a local int; it numbers
        // the error lines across all checks.
        AtomicInteger ai = new AtomicInteger();
        while (iter.hasNext()) {
            Map.Entry<String, Set<DependencyDef>> entry = iter.next();
            // Definitions whose profile equals the active profile are copied aside now and replace
            // the whole entry after all checks pass.
            filterProfileDependencies(profile, entry, profileDependencies);
            boolean isMultiple = entry.getValue().size() > 1;
            for (DependencyDef d : entry.getValue()) {
                // Each definition's dependency graph is walked; the path is cleared afterwards so
                // a finished walk leaves no stale chain behind.
                validateDependency(d, refMap, path, validated);
                path.clear();
                // Distributing default and non-default implementations either globally or tag based
                if (depDirectRefs.contains(entry.getKey())) {
                    if (isMultiple) {
                        typeVsIdImplMap.computeIfAbsent(d.getName(), x -> new HashMap<>())
                                .computeIfAbsent(Optional.ofNullable(d.getId()).orElse(""), x -> new HashSet<>())
                                .add(d.getFullyQualifiedName());
                    }
                    if (d.isDefault()) {
                        // Untagged definitions are counted per entry; tagged ones are counted once
                        // per tag they carry.
                        if (d.getTags().isEmpty()) {
                            defaults.add(d.getFullyQualifiedName());
                        }
                        for (String t : d.getTags()) {
                            defaultsMap.computeIfAbsent(t, x -> new HashMap<>())
                                    .computeIfAbsent(entry.getKey(), x -> new LinkedList<>())
                                    .add(d.getFullyQualifiedName());
                        }
                    } else {
                        if (d.getTags().isEmpty()) {
                            nonDefaults.add(d.getFullyQualifiedName());
                        }
                        for (String t : d.getTags()) {
                            nonDefaultsMap.computeIfAbsent(t, x -> new HashMap<>())
                                    .computeIfAbsent(entry.getKey(), x -> new LinkedList<>())
                                    .add(d.getFullyQualifiedName());
                        }
                    }
                }
            }
            // Collecting errors if any default or non-default configuration issue has been found
            if (defaults.size() > 1) {
                errors.append("\n\t").append(ai.incrementAndGet()).append(". Multiple implementations for '").append(entry.getKey()).append("' exists ").append(defaults).append(" and are marked as default");
            }
            if (defaults.size() == 0 && nonDefaults.size() > 1) {
                errors.append("\n\t").append(ai.incrementAndGet()).append(". Multiple implementations for '").append(entry.getKey()).append("' exists ").append(nonDefaults).append(" and none is marked as default");
            }
            nonDefaults.clear();
            defaults.clear();
        }
        // Missing `id` issue check
        typeVsIdImplMap.forEach((t1, m) -> {
            // A single implementation without an id is only reported when other ids exist for the
            // same name, since then the unnamed one cannot be told apart.
            Set<String> nonIds = m.getOrDefault("", Collections.emptySet());
            if (nonIds.size() > 1) {
                errors.append("\n\t").append(ai.incrementAndGet()).append(". Multiple implementations for a same type must have `id`! ").append(nonIds).append(" do not have any id associated.");
            } else if (nonIds.size() == 1 && m.size() > 1) {
                errors.append("\n\t").append(ai.incrementAndGet()).append(". Multiple implementations for a same type must have `id`! ").append(nonIds).append(" does not have any id associated.");
            }
        });

        // Tag based defaults and non-default issue check
        defaultsMap.forEach((t, m) -> {
            m.forEach((k, v) -> {
                if (v.size() > 1) {
                    errors.append("\n\t").append(ai.incrementAndGet()).append(". Multiple implementations for '").append(k).append('\'').append(" with tag '").append(t).append("' exists ").append(v).append(" and are marked as default");
                }
            });
        });
        nonDefaultsMap.forEach((t, m) -> {
            m.forEach((k, v) -> {
                if (v.size() > 1) {
                    errors.append("\n\t").append(ai.incrementAndGet()).append(". Multiple implementations for '").append(k).append('\'').append(" with tag '").append(t).append("' exists ").append(v).append(" and none is marked as default");
                }
            });
        });

        // All collected problems are reported together in one exception rather than stopping at
        // the first.
        if (errors.length() > 0) {
            throw new SdfException("Found following multiple instances for same type!\n\t* Even in case of multiple implementations with `id`, one must be marked as `default` so that no ambiguity is detected while resolving without id." + errors);
        }
        // Put overwrites, so a key having profile-matched definitions keeps only those; keys
        // without any keep all their definitions.
        profileDependencies.forEach(refMap::put);
    }

    /**
     * Depth-first walk: path holds class names on the current chain, validated holds names already
     * fully checked, and revisiting a name still on the path is a cycle.
     */
    private static void validateDependency(DependencyDef d, Map<String, Set<DependencyDef>> refMap, Set<String> path, Set<String> validated) throws SdfException {
        String className = d.getName();
        if (!validated.contains(className)) {
            if (path.contains(className)) {
                throw new CircularDependencyException(className);
            }
            // Realtime arguments are supplied at call time, so they are neither resolved nor
            // followed here.
            Collection<DependencyArg> dependencies = d.getDependencies().values();
            path.add(className);
            for (DependencyArg a : dependencies) {
                if (!a.isRealtime()) {
                    if (a.isSubTypes()) {
                        validateSubTypeDependency(d, refMap, path, validated, className, a);
                    } else {
                        validateArgDependency(d, refMap, path, validated, className, a);
                    }
                }
            }
            // A name moves from path to validated only after all its arguments passed, so a thrown
            // exception leaves it unvalidated.
            validated.add(className);
            path.remove(className);
        }
    }

    /**
     * Resolves one argument the same way injection would, by id when id-bound and by type and tag
     * otherwise, then checks it and recurses into it.
     */
    private static void validateArgDependency(DependencyDef d, Map<String, Set<DependencyDef>> refMap, Set<String> path, Set<String> validated, String className, DependencyArg a) {
        DependencyDef subD = a.isIdBound() ? getDependency(a.getTypeNameOrId(), refMap) : getDependency(a.getTypeRef(), a.getTag(), refMap);
        if (subD == null) {
            throw new SdfException("Could not load class " + className + ". Missing dependency '" + a.getTypeNameOrId() +
                    (a.isSubstituted() ? "' - derived from " + a.getSubstitutedFrom() : "'") + CommonUtil.tagMsg(a.getTag()));
        }
        // A realtime definition has no value until call time, so it cannot be injected as an
        // argument.
        if (subD.isRealtime()) {
            throw new SdfException("Realtime dependencies cannot be used as a dependency! '" + d.getName() + "' has a runtime provided dependency '" + subD.getName() + "'.");
        }
        // Type mismatch check
        if (!a.getTypeRef().isAssignableFrom(subD.getTypeRef()) && !(subD.getTypeRef().isStringClass() && TypeUtil.isPrimitiveOrWrapper(a.getTypeRef().name()))) {
            throw new SdfException("Type Mismatch! Type " + a.getTypeRef().name() + " at index " + a.getIndex() +
                    " in class " + className + " does not match with loaded dependency " + subD.getTypeRef().name() + " for id or type: " + a.getTypeNameOrId());
        }
        try {
            validateDependency(subD, refMap, path, validated);
        } catch (CircularDependencyException cd) {
            // Each frame that the cycle exception passes through adds its class name, building the
            // full chain from the cycle point outwards.
            throw cd.addChain(className);
        }
    }

    private static void validateSubTypeDependency(DependencyDef parent, Map<String, Set<DependencyDef>> refMap, Set<String> path, Set<String> validated, String className, DependencyArg a) {
        // The definition that declares the subtype argument is excluded, so a class collecting its
        // own supertype does not reach itself.
        Set<DependencyDef> subTypes = getSubTypes(d -> !parent.equals(d), a.getTypeRef(), a.getTag(), refMap);
        if (subTypes == null) {
            if (a.getSubTypesMeta().isNullable()) {
                return;
            } else {
                throw new SdfException("Could not load class " + className + ". No subtypes found for '" + a.getSubTypesMeta().key() + '\'');
            }
        }
        // Handling empty subTypes collection is not required as it is already being handled in `populateSubTypeArgs`
        for (DependencyDef d : subTypes) {
            if (!validated.contains(d.getName())) {
                try {
                    validateDependency(d, refMap, path, validated);
                } catch (CircularDependencyException cd) {
                    throw cd.addChain(className);
                }
            }
        }
    }

    static void loadConstantProviders(Properties properties, Object[] providers,
                                      Map<String, Set<DependencyDef>> refMap, String profile
    ) throws SdfException {
        for (String k : properties.stringPropertyNames()) {
            if (isVariableKey(k)) {
                throw new SdfException("Invalid constant key: " + k + "! Constant keys cannot be variable.");
            }
            // The property key serves as both id and fully qualified name; the definition has no
            // tags and no profile.
            DependencyDef d = DependencyDef.newConstant(
                    k,
                    TypeRef.fromClass(properties.getProperty(k).getClass()),
                    new ConstantInstantiator(properties.getProperty(k)),
                    k,
                    null,
                    ""
            );
            refMap.put(k, Collections.singleton(d));
        }

        for (Object o : providers) {
            Class<?> c = o.getClass();
            Method[] methods = c.getDeclaredMethods();
            for (Method m : methods) {
                if (m.isAnnotationPresent(Constant.class)) {
                    Constant annotation = m.getAnnotation(Constant.class);
                    String fqName = c.getName() + '.' + m.getName();

                    // matchesProfile returns -1 to skip the method, 0 when it names no profiles
                    // and 1 when the active profile is listed.
                    int p = matchesProfile(profile, annotation.profiles(), fqName);
                    if (p < 0) {
                        continue;
                    }

                    Class<?> returnType = m.getReturnType();
                    // Constants are limited to java.lang types and supported primitives; anything
                    // else must go through @DependencyProvider.
                    if (!returnType.getName().startsWith("java.lang") && !TypeUtil.isSupportedPrimitive(returnType.getTypeName())) {
                        throw new SdfException("@Constant cannot be used for type "
                                + returnType.getName() + "! Please use @DependencyProvider instead.");
                    }

                    if (isVariableKey(annotation.id())) {
                        throw new SdfException("@Constant id cannot be variable key! Constant '"
                                + fqName + "' has variable key in id.");
                    }

                    // An id equal to the return type's full or simple name would collide with
                    // type-keyed entries, so it is rejected.
                    if (annotation.id().equals(returnType.getName()) || annotation.id().equals(returnType.getSimpleName())) {
                        throw new SdfException("@Constant id cannot be same as it's type. Erroneous @Constant declaration: " + fqName);
                    }

                    DependencyDef d = DependencyDef.newConstant(
                            annotation.id(),
                            TypeRef.fromMethod(m),
                            new SingletonInstantiator(m, o),
                            fqName,
                            annotation.tags(),
                            // Profile support
                            p == 1 ? profile : ""
                    );

                    // Constant ids must be unique
                    Set<DependencyDef> temp = refMap.get(annotation.id());
                    // Property keys were registered first in this method, so a @Constant id equal
                    // to a property key is reported here as a duplicate too.
                    if (null != temp) {
                        throw new SdfException("Multiple @Constant for id '" + annotation.id() + "' exists ["
                                + d.getFullyQualifiedName() + ", " + firstItem(temp).getFullyQualifiedName() + "]");
                    }
                    // Arguments of constant methods are recorded so they can be resolved and
                    // validated like any other definition.
                    identifyDependencies(d, m.getParameters(), refMap);
                    // Constants are registered at Id Only.
                    refMap.put(annotation.id(), Collections.singleton(d));
                }
            }
        }
    }

    /**
     * load dependency providers.
     *
     * @param providers - dependency provider instances
     * @param mRefMap - dynamic method map
     * @param refMap - dependency references
     * @param idBoundGenDeps - id bound generic dependency list
     *  @param profile - active profile
     * @param overriddenAliasMap - aliases overridden by consumer app
     * @param dynMethodErrors - ambiguous method invocation mapped to DI provider classes
     * @throws SdfException when provider method is invalid
     */
    static void loadDependencyProviders(Object[] providers, Map<String, DynMethodDef> mRefMap,
                                        Map<String, Set<DependencyDef>> refMap, List<DependencyDef> idBoundGenDeps,
                                        Set<String> depDirectRefs, String profile,
                                        Map<String, String> overriddenAliasMap, Map<String, Set<String>> dynMethodErrors
    ) throws SdfException {
        // Registers each @DependencyProvider method of the provider objects as a definition of its
        // generic return type.
        for (Object o : providers) {
            Class<?> c = o.getClass();
            Method[] methods = c.getDeclaredMethods();
            for (Method m : methods) {
                if (m.isAnnotationPresent(DependencyProvider.class)) {
                    DependencyProvider annotation = m.getAnnotation(DependencyProvider.class);
                    String fqName = c.getName() + '.' + m.getName();

                    int p = matchesProfile(profile, annotation.profiles(), fqName);
                    if (p < 0) {
                        continue;
                    }

                    Class<?> returnType = m.getReturnType();
                    // The opposite rule to @Constant: java.lang return types must be declared as
                    // constants.
                    if (returnType.getName().startsWith("java.lang")) {
                        throw new SdfException("@DependencyProvider cannot be used for type "
                                + returnType.getName() + "! Please use @Constant instead.");
                    }

                    // A singleton provider is called once and its result reused; otherwise the
                    // method is invoked for every injection.
                    DependencyInstantiator instantiator = annotation.singleton() ?
                            new SingletonInstantiator(m, o) : new MethodInstantiator(m, o);
                    if (isVariableKey(annotation.id())) {
                        throw new SdfException("@DependencyProvider id cannot be variable key! DependencyProvider '"
                                + fqName + "' has variable key in id.");
                    }

                    if (annotation.id().equals(returnType.getName()) || annotation.id().equals(returnType.getSimpleName())) {
                        throw new SdfException("@DependencyProvider id cannot be same as it's type. Erroneous @DependencyProvider declaration: " + fqName);
                    }

                    TypeRef typeRef = TypeRef.fromMethod(m);
                    // Return-type kinds whose code exceeds 4 are rejected, which the message names
                    // as type variables and wildcards.
                    if (typeRef.kind().code() > 4) {
                        throw new SdfException("@DependencyProvider cannot have TypeVariable or Wildcard as return type");
                    }
                    DependencyDef d = DependencyDef.newDependencyProvider(
                            typeRef,
                            instantiator,
                            fqName,
                            annotation,
                            p == 1 ? profile : ""
                    );
                    // The returned flag marks an id-bound generic definition, which
                    // registerDependency defers instead of registering by type.
                    boolean idBoundGeneric = identifyDependencies(d, m.getParameters(), refMap);
                    registerDependency(refMap, idBoundGenDeps, typeRef, d, idBoundGeneric, false, depDirectRefs);
                    // Dynamic methods are read from the declared return class, not from whatever
                    // object the method returns at runtime.
                    loadDynamicMethods(profile, mRefMap, m.getReturnType(), d, refMap, overriddenAliasMap, dynMethodErrors);
                }
            }
        }
    }

    /**
     * load dependency classes.
     *
     * @param classes - dependency classes
     * @param refMap - dependency references
     * @param mRefMap - dynamic method map
     * @param idBoundGenDeps - id bound generic dependency list
     *  @param profile - active profile
     * @param overriddenAliasMap - aliases overridden by consumer app
     * @param dynMethodErrors - ambiguous method invocation mapped to DI provider classes
     * @throws SdfException when dependency scanned is invalid
     */
    static void loadDependencies(Set<Class<?>> classes,
                                 Map<String, Set<DependencyDef>> refMap,
                                 Map<String, DynMethodDef> mRefMap,
                                 List<DependencyDef> idBoundGenDeps,
                                 Set<String> depDirectRefs, String profile,
                                 Map<String, String> overriddenAliasMap, Map<String, Set<String>> dynMethodErrors
    ) throws SdfException {
        // Only classes carrying @Dependency are loaded; other classes in the set are ignored.
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Dependency.class)) {
                if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                    throw new SdfException("@Dependency annotation can only be used on a concrete class! '" + c.getName() +
                            "' is an " + (c.isInterface() ? "Interface" : "Abstract Class"));
                }

                TypeRef typeRef = TypeRef.fromClass(c);
                if (typeRef.kind().code() > 4) {
                    // TypeRef kind should be `Concrete` here as class definitions
                    throw new SdfException("@Dependency cannot be a TypeVariable or Wildcard");
                }
                Dependency annotation = c.getAnnotation(Dependency.class);

                int p = matchesProfile(profile, annotation.profiles(), c.getName());
                if (p < 0) {
                    continue;
                }

                // Without an initMethod, the single public constructor is the only way to build
                // the instance, so zero or several are refused.
                if (c.getConstructors().length != 1 && annotation.initMethod().isEmpty()) {
                    throw new SdfException("@Dependency classes must have only one public constructor or initMethod must be provided. " + c.getName() + " has " + c.getConstructors().length + " public constructor(s) and no initMethod provided!");
                }
                if (isVariableKey(annotation.id())) {
                    throw new SdfException("@Dependency id cannot be variable key! Dependency '" + c.getName()
                            + "' has variable key in id.");
                }
                DependencyInstantiator instantiator;
                Parameter[] params;
                String fqName;
                if (!annotation.initMethod().isEmpty()) {
                    // findMethod takes the first declared method with that name, so overloads of
                    // the initMethod are not distinguished.
                    Method method = findMethod(c, annotation.initMethod());
                    if (!Modifier.isStatic(method.getModifiers())) {
                        throw new SdfException("@Dependency initMethod must be static. " + c.getName() + '.' + method.getName() + " is not!");
                    }
                    // A static initMethod is invoked with no target object; singleton decides
                    // whether its result is cached.
                    instantiator = annotation.singleton() ? new SingletonInstantiator(method, null)
                            : new MethodInstantiator(method, null);
                    params = method.getParameters();
                    fqName = c.getName() + '.' + method.getName();
                } else {
                    Constructor<?> constructor = c.getConstructors()[0];
                    // The constructor's signature, for example com.x.Foo(java.lang.String,int),
                    // serves as the fully qualified name in messages.
                    fqName = constructorName(constructor);
                    if (!Modifier.isPublic(constructor.getModifiers())) {
                        throw new SdfException("Constructor " + fqName + " is not defined as `public` for class " + c.getName() + '!');
                    }
                    instantiator = annotation.singleton() ? new SingletonInstantiator(constructor)
                            : new ConstructorInstantiator(constructor);
                    params = constructor.getParameters();
                }
                if (annotation.id().equals(c.getName()) || annotation.id().equals(c.getSimpleName())) {
                    throw new SdfException("@Dependency id cannot be same as it's type. Erroneous @Dependency declaration: " + c.getName());
                }

                DependencyDef d = DependencyDef.newDependency(
                        typeRef,
                        instantiator,
                        fqName,
                        annotation,
                        p == 1 ? profile : ""
                );
                boolean idBoundGeneric = identifyDependencies(d, params, refMap);
                registerDependency(refMap, idBoundGenDeps, typeRef, d, idBoundGeneric, false, depDirectRefs);
                loadDynamicMethods(profile, mRefMap, c, d, refMap, overriddenAliasMap, dynMethodErrors);
            }
        }
    }

    /**
     * load dependency instance.
     *
     * @param instance - dependency instance object
     * @param clazz - dependency type class
     * @param refMap - dependency references
     * @param mRefMap - dynamic method map
     * @param idBoundGenDeps - id bound generic dependency list
     *  @param profile - active profile
     * @param overriddenAliasMap - aliases overridden by consumer app
     * @param dynMethodErrors - ambiguous method invocation mapped to DI provider classes
     * @throws SdfException when dependency is invalid
     */
    static void loadDependencyInstance(Object instance, Class<?> clazz, Map<String, Set<DependencyDef>> refMap, Map<String, DynMethodDef> mRefMap, List<DependencyDef> idBoundGenDeps, Set<String> depDirectRefs, String profile, Map<String, String> overriddenAliasMap, Map<String, Set<String>> dynMethodErrors) throws SdfException {
        // A ready instance is wrapped so every injection returns the same object; it has no
        // constructor arguments, so none are identified.
        TypeRef typeRef = TypeRef.fromClass(clazz);
        DependencyInstantiator instantiator = new ConstantInstantiator(instance);
        String fqName = clazz.getName();

        DependencyDef d = DependencyDef.newDependencyInstance(
                typeRef,
                instantiator,
                fqName
        );

        registerDependency(refMap, idBoundGenDeps, typeRef, d, false, false, depDirectRefs);
        loadDynamicMethods(profile, mRefMap, clazz, d, refMap, overriddenAliasMap, dynMethodErrors);
    }

    private static void loadDynamicMethods(String profile, Map<String, DynMethodDef> mRefMap, final Class<?> c,
                                           DependencyDef dep, Map<String, Set<DependencyDef>> refMap,
                                           Map<String, String> overriddenAliasMap, Map<String, Set<String>> dynMethodErrors) {
        if (null == mRefMap) {
            return;
        }
        // Interfaces, abstract classes, JDK classes and classes without a canonical name are
        // skipped; the JDK check also ends the superclass recursion at Object.
        if (c.isInterface() || Modifier.isAbstract(c.getModifiers()) || c.getPackage().getName().startsWith("java.") || c.getCanonicalName() == null) {
            return;
        }
        // Load the dynamic methods defined in super classes.
        loadDynamicMethods(profile, mRefMap, c.getSuperclass(), dep, refMap, overriddenAliasMap, dynMethodErrors);

        Method[] ms = c.getDeclaredMethods();
        for (Method m : ms) {
            Optional<DynamicInvocation> optDI = Optional.ofNullable(m.getAnnotation(DynamicInvocation.class));

            // Public methods can only be added for dynamic dispatcher.
            // Disabled support
            if (!Modifier.isPublic(m.getModifiers()) || !optDI.map(d -> !d.disable() && matchesProfile(profile, d.profiles(), c.getName()) >= 0).orElse(false)) {
                continue;
            }
            String fqName = c.getName() + '.' + m.getName();
            Parameter[] params = m.getParameters();
            Map<Integer, DynMethodArg> argMap = new HashMap<>();
            for (int i = 0; i < params.length; i++) {
                DynMethodArg arg = new DynMethodArg(fqName, params[i], i,
                        (k, f) -> DependencyUtil.excerptVar(k, f, refMap::get));
                argMap.put(i, arg);
            }

            String name = optDI.map(DynamicInvocation::alias).filter(CommonUtil::isNotEmpty).orElse(m.getName());
            // custom alias support by API consumer
            name = Optional.of(String.format("sjf.%s.%s.alias", c.getCanonicalName(), name))
                    .map(overriddenAliasMap::get)
                    .orElse(name);
            DynMethodDef prev = mRefMap.putIfAbsent(
                    name, new DynMethodDef(c, m, optDI.get().description(), argMap, dep, null));
            if (prev != null) {
                // Two methods of the same class with one name are a hard error; a clash with
                // another class, including a superclass, is only recorded.
                if (c.getName().equals(prev.clazz().getName())) {
                    throw new SdfException("Dynamic method names must be unique or configured with alias for uniqueness! Method '" + prev.methodName() + "' has multiple occurrences in class " + c.getName());
                } else {
                    // Same name in different classes is recorded as ambiguous
                    Set<String> set = dynMethodErrors.computeIfAbsent(name, x -> new HashSet<>());
                    set.add(c.getCanonicalName());
                    set.add(prev.clazz().getCanonicalName());
                }
            }
        }
    }

    /**
     * Scans the listed profiles until one equals the active profile: no profiles gives 0, a match
     * gives 1, no match gives -1.
     */
    private static int matchesProfile(String profile, String[] profiles, String source) {
        int res = 0;
        // The loop stops as soon as res reaches 1, so blank entries after a match are not checked.
        for (int i = 0; 1 > res && i < profiles.length; i++) {
            String p = profiles[i];
            if (CommonUtil.isEmpty(p)) {
                throw new SdfException("Profile cannot be empty or null when provided! " + source + " has an empty or null profile.");
            }
            res = p.equals(profile) ? 1 : -1;
        }
        return res;
    }

    /**
     * With no active profile nothing is copied, so validation leaves refMap entries unchanged.
     */
    static void filterProfileDependencies(String profile, Map.Entry<String, Set<DependencyDef>> entry, Map<String, Set<DependencyDef>> map) {
        if (CommonUtil.isNotEmpty(profile)) {
            for (DependencyDef d : entry.getValue()) {
                if (profile.equals(d.profile())) {
                    map.computeIfAbsent(entry.getKey(), x -> new HashSet<>()).add(d);
                }
            }
        }
    }

    /**
     * Files a definition under its typed name, raw name and parent type names, or defers it when
     * it is id-bound generic; the id entry is added either way unless called from enrichment.
     */
    private static void registerDependency(Map<String, Set<DependencyDef>> refMap, List<DependencyDef> idBoundGenDeps,
                                           TypeRef typeRef, DependencyDef d, boolean idBoundGeneric, boolean fromEnrich,
                                           Set<String> depDirectRefs) {
        if (idBoundGeneric) {
            idBoundGenDeps.add(d);
        } else {
            // Parents are registered first so that extending a singleton dependency fails before
            // the definition is stored anywhere by type.
            loadParents(typeRef, refMap, d);

            // register dependency in type mapping
            refMap.computeIfAbsent(typeRef.typedName(), k -> new HashSet<>()).add(d);
            // Both the typed name and the id count as direct references for the ambiguity checks
            // during validation.
            depDirectRefs.add(typeRef.typedName());
            // scope for GAType
            refMap.computeIfAbsent(typeRef.rawName(), k -> new HashSet<>()).add(d);
        }

        // register dependency in id mapping
        if (!fromEnrich && !CommonUtil.isEmpty(d.getId())) {
            refMap.computeIfAbsent(d.getId(), k -> new HashSet<>()).add(d);
            depDirectRefs.add(d.getId());
        }
    }

    /**
     * Files the definition under each parent type; array kinds use formatted element names so that
     * parent keys read like array types.
     */
    private static void loadParents(TypeRef typeRef, Map<String, Set<DependencyDef>> refMap, DependencyDef d) {
        Function<TypeRef, String> typedNameF, rawNameF;
        switch (typeRef.kind()) {
            case Array:
                AType aType = typeRef.getAsAType();
                typedNameF = aType::formattedTypeName;
                rawNameF = TypeRef::rawName;
                break;
            case GenericArray:
                GAType gaType = typeRef.getAsGAType();
                typedNameF = gaType::formattedTypeName;
                rawNameF = gaType::formattedRawName;
                break;
            default:
                typedNameF = TypeRef::typedName;
                rawNameF = TypeRef::rawName;
        }

        // loading super/base types
        for (TypeRef p : typeRef.parents()) {
            // Restrict singleton dependency extension
            switch (p.kind()) {
                case Concrete:
                    // Concrete and parameterized parents are checked for being singleton
                    // @Dependency classes; other parent kinds are not.
                    parentNotSingletonDependency(typeRef, p.getAsCType().getType());
                    break;
                case Parameterized:
                    parentNotSingletonDependency(typeRef, p.getAsPType().getType());
                    break;
                default:
            }
            refMap.computeIfAbsent(typedNameF.apply(p), k -> new HashSet<>()).add(d);
            // The raw-name key for a parent is added only when the parent's kind code is negative.
            if (p.kind().code() < 0) {
                refMap.computeIfAbsent(rawNameF.apply(p), k -> new HashSet<>()).add(d);
            }
        }
    }

    private static void parentNotSingletonDependency(TypeRef type, Class<?> parentClass) {
        if (parentClass != null && parentClass.isAnnotationPresent(Dependency.class)) {
            Dependency annotation = parentClass.getAnnotation(Dependency.class);
            if (annotation.singleton()) {
                throw new SdfException("Singleton dependencies cannot be extended. Dependency '" + type.name() + "' extends singleton dependency: " + parentClass.getName()
                        + "\nHint: Make the parent dependency non-singleton.");
            }
        }
    }

    /**
     * Returns empty for a non-variable id; for a ${name} id returns the name, or with isEager the
     * String value of the single definition registered under that name.
     */
    private static Optional<String> excerptVar(String id, boolean isEager, Function<String, Set<DependencyDef>> substitutorF) throws SdfException {
        Optional<String> res = Optional.empty();
        if (isVariableKey(id)) {
            // Strips the ${ prefix and the } suffix, for example ${db.url} becomes db.url; ${}
            // leaves nothing and is rejected.
            String temp = id.substring(2, id.length() - 1);
            if (CommonUtil.isEmpty(temp)) {
                throw new SdfException("Invalid variable key: " + id);
            }
            if (isEager) {
                // Eager substitution needs exactly one definition under the key, of String type,
                // whose instance is a non-null String.
                Set<DependencyDef> deps = substitutorF.apply(temp);
                if (null == deps) {
                    throw new SdfException("Substitution Failed! No value found for variable key: " + id);
                } else if (deps.size() > 1) {
                    throw new SdfException("Substitution Failed! Multiple value found for variable key: " + id);
                }
                DependencyDef dep = firstItem(deps);
                if (!dep.getTypeRef().isStringClass()) {
                    throw new SdfException("Substitution Failed! Value for a variable id must be of type 'java.lang.String'. " + id + " has type " + dep.getTypeRef().name());
                }
                // The value definition is instantiated right here, during substitution, not at
                // injection time.
                Object obj = dep.getInstantiator().instantiate();
                temp = obj instanceof String ? obj.toString() : null;
                if (null == temp) {
                    throw new SdfException("Variable id '" + id + "' substituted to `null`. a NonNull String value is expected here!");
                }
            }

            res = Optional.of(temp);
        }
        return res;
    }

    static boolean isVariableKey(String id) {
        // Matches the `${...}` form
        return id != null && id.length() > 2 && '$' == id.charAt(0) && '{' == id.charAt(1) && '}' == id.charAt(id.length() - 1);
    }

    /**
     * Precondition: the set is not empty, otherwise the iterator throws; for sets of size one this
     * is the sole element.
     */
    static <T> T firstItem(Set<T> ts) {
        return ts.iterator().next();
    }

    /**
     * @param d          DependencyDef instance for which the constructor or method is invoked
     * @param params     Parameters of the constructor or method
     * @param refMap     Contains all the dependency references loaded by DI
     * @return true when idBound generic type has been found
     * @throws SdfException when a Variable can not be found or found multiple
     */
    private static boolean identifyDependencies(DependencyDef d, Parameter[] params, Map<String, Set<DependencyDef>> refMap) throws SdfException {
        Set<String> vTypeArgs = new HashSet<>();
        Set<String> rtKeys = new HashSet<>();
        boolean idBoundGeneric = false;
        for (int i = 0; i < params.length; i++) {
            // Arguments resolve variable keys through excerptVar against refMap, which holds
            // whatever has been registered so far.
            DependencyArg arg = new DependencyArg(d.getFullyQualifiedName(), params[i], i,
                    (k, f) -> DependencyUtil.excerptVar(k, f, refMap::get)
            );

            // Once true, the flag stays true; one id-bound argument carrying type variables is
            // enough to defer the whole definition.
            idBoundGeneric = idBoundGeneric || (arg.isIdBound() && !arg.getTypeRef().vTypes().isEmpty());

            d.addArgument(i, arg);
            vTypeArgs.addAll(arg.getTypeRef().vTypes());

            if (arg.isRealtime()) {
                // Set.add returns false for a key already seen, which identifies the repeated
                // @Realtime key.
                if (!rtKeys.add(arg.getRealtimeMeta().key())) {
                    throw new SdfException("@Realtime key must be unique in constructor/method! Key '" + arg.getRealtimeMeta().key() + "' is not unique in " + d.getFullyQualifiedName());
                }
            }
        }
        // Every type variable of the dependency must appear in one of its arguments
        Set<String> notMappedVTypes = d.getTypeRef().vTypes().stream().filter(v -> !vTypeArgs.contains(v)).collect(Collectors.toSet());
        if (!notMappedVTypes.isEmpty()) {
            throw new SdfException("TypeVariable(s) in a @Dependency/@DependencyProvider must either be bound using @Bind or marked as @Realtime for realtime values! '" +
                    d.getFullyQualifiedName() + "' has un-resolved TypeVariable(s): " + notMappedVTypes);
        }
        return idBoundGeneric;
    }

    /**
     * Linear search over the declared methods only, so inherited methods are not found.
     */
    private static Method findMethod(Class<?> clazz, String methodName) throws SdfException {
        Method method = null;
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methodName.equals(methods[i].getName())) {
                method = methods[i];
                // Setting the index to the array length ends the loop at the first match.
                i = methods.length;
            }
        }
        if (method == null) {
            throw new SdfException("Method " + methodName + " not found in class " + clazz.getName());
        }
        return method;
    }

    /**
     * Joins parameter class names with commas and no spaces, for example
     * Foo(int,java.lang.String); a constructor without parameters yields Foo().
     */
    private static String constructorName(Constructor<?> constructor) {
        return String.format("%s(%s)", constructor.getName(), Arrays.stream(constructor.getParameterTypes())
                .map(Class::getName).collect(Collectors.joining(",")));
    }

}
