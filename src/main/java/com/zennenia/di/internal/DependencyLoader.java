/*
 * Builds the whole dependency registry inside the constructor, then serves lookups and
 * dynamic-method calls from it. Loading fills dependencyRefMap (and dynMethodMap when enabled)
 * from constants, given instances, providers and annotated classes in scanned packages. A second
 * pass wires every definition's arguments depth-first, then binds dynamic-method arguments to the
 * wired definitions. The get overloads find a definition by type and tag or by id and instantiate
 * it, with or without runtime parameters. depF lets runtime resolution look up more definitions in
 * the same map.
 */
package com.zennenia.di.internal;

import com.zennenia.di.annotations.Dependency;
import com.zennenia.di.core.AbstractLoader;
import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.model.Argument;
import com.zennenia.di.model.DynamicMethod;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

final class DependencyLoader extends AbstractLoader {

    private static final Object[] EMPTY_OBJ_ARRAY = new Object[0];
    private static final String[] EMPTY_STR_ARRAY = new String[0];
    private static final String SDF_CONST_KEY = "sdf_consts.";
    /**
     * Never null: a null profile becomes "", which init's isEmpty check and the log text rely on.
     */
    private final String profile;
    /**
     * Appended to "not found" messages, and empty when no profile was given.
     */
    private final String profileMessage;
    private final Consumer<String> logger;

    //DependencyName vs Set<DependencyDef>
    private final Map<String, Set<DependencyDef>> dependencyRefMap;
    //DepMethodName/Alias vs DynMethodDef
    private final Map<String, DynMethodDef> dynMethodMap;
    /**
     * Looks names or ids up in the live dependencyRefMap; it is handed to runtime instantiation
     * and dynamic invocation so runtime parameters can refer to registered dependencies.
     */
    private final Function<String, DependencyDef> depF;

    /**
     * All fields are assigned before init runs, because loading and wiring read profile, logger,
     * both maps and depF.
     */
    private DependencyLoader(Object[] dependencyProviders,
                             String[] basePackages,
                             Properties properties,
                             String profile,
                             Object[] dependencyInstances,
                             Consumer<String> logger, boolean dynMethodFlag,
                             Map<String, String> overriddenAliasMap) throws SdfException {

        if (profile == null) {
            this.profile = "";
            this.profileMessage = "";
        } else {
            this.profile = profile;
            this.profileMessage = String.format(" for profile '%s'", profile);
        }
        this.logger = logger;
        this.dependencyRefMap = new HashMap<>();
        // A null dynMethodMap is the "disabled" marker: invoke then throws and getDynamicMethods
        // returns an empty map.
        if (dynMethodFlag) {
            this.dynMethodMap = new HashMap<>();
        } else {
            this.dynMethodMap = null;
        }
        this.depF = v -> DependencyUtil.getDependency(v, this.dependencyRefMap);

        // Null inputs become empty arrays or an empty Properties, so the loading loops need no
        // null checks.
        Object[] dp = (dependencyProviders == null) ? EMPTY_OBJ_ARRAY: dependencyProviders;
        String[] bp = (basePackages == null) ? EMPTY_STR_ARRAY: basePackages;
        Properties p = (properties == null) ? new Properties() : properties;
        Object[] di = (dependencyInstances == null) ? EMPTY_OBJ_ARRAY: dependencyInstances;

        init(dp, bp, p, di, overriddenAliasMap);
    }

    /**
     * Plain resolution has no runtime values to fill placeholders, so definitions flagged realtime
     * are refused rather than instantiated with placeholder objects as arguments.
     */
    @Override
    protected final Object get(final Type type, final String tag) throws SdfException {
        final TypeRef typeRef = TypeRef.fromType(type);
        DependencyDef dd = DependencyUtil.getDependency(typeRef, tag, dependencyRefMap);
        if (dd == null) {
            throw new SdfException("No Instance found for '" + typeRef.name() + '\'' + profileMessage + CommonUtil.tagMsg(tag));
        }
        if (dd.isRealtime()) {
            throw new SdfException(typeRef.rawName() + " has runtime provided dependencies and cannot be resolved through `resolve` method!" +
                    " Hint: Use `dynamicResolve()` with the necessary runtime parameters.");
        }
        return dd.instantiate();
    }

    /**
     * No realtime check here: the runtime values and depF are passed on to the definition, whether
     * or not it has placeholders.
     */
    @Override
    protected final Object get(final Type type, final String tag, final Map<String, Object> rtParams) throws SdfException {
        final TypeRef typeRef = TypeRef.fromType(type);
        DependencyDef di = DependencyUtil.getDependency(typeRef, tag, dependencyRefMap);
        if (di == null) {
            throw new SdfException("No Instance found for '" + typeRef.name() + '\'' + profileMessage + CommonUtil.tagMsg(tag));
        }
        return di.instantiate(rtParams, depF);
    }

    /**
     * Same as the Type overload, for callers that already hold a TypeRef.
     */
    @Override
    protected final Object get(final TypeRef typeRef, final String tag, final Map<String, Object> rtParams) throws SdfException {
        DependencyDef di = DependencyUtil.getDependency(typeRef, tag, dependencyRefMap);
        if (di == null) {
            throw new SdfException("No Instance found for '" + typeRef.name() + '\'' + profileMessage + CommonUtil.tagMsg(tag));
        }
        return di.instantiate(rtParams, depF);
    }

    /**
     * Looks up by id instead of type and tag, with the same refusal of realtime definitions as the
     * type-based get.
     */
    @Override
    protected final Object get(final String id) throws SdfException {
        DependencyDef dd = DependencyUtil.getDependency(id, dependencyRefMap);
        if (dd == null) {
            throw new SdfException("No Instance found for id '" + id + '\'' + profileMessage + '!');
        }
        if (dd.isRealtime()) {
            throw new SdfException(id + " has runtime provided dependencies and cannot be resolved through `resolve` method!" +
                    " Hint: Use `dynamicResolve()` with the necessary runtime parameters.");
        }
        return dd.instantiate();
    }

    @Override
    protected final Object get(final String id, final Map<String, Object> rtParams) throws SdfException {
        DependencyDef di = DependencyUtil.getDependency(id, dependencyRefMap);
        if (di == null) {
            throw new SdfException("No Instance found for id '" + id + '\'' + profileMessage + '!');
        }
        return di.instantiate(rtParams, depF);
    }

    /**
     * Delegates with an empty runtime parameter map, so only positional args reach the method.
     */
    @Override
    protected final Object invoke(final String method, final Object... args) {
        return invoke(method, Collections.emptyMap(), args);
    }

    @Override
    protected final Object invoke(final String method, final Map<String, Object> rtParams, final Object... args) {
        if (null == dynMethodMap) {
            throw new SdfException("Dynamic Method Invocation is not configured!");
        }
        // An unknown name fails with its own message rather than returning null.
        DynMethodDef md = Optional.ofNullable(dynMethodMap.get(method))
                .orElseThrow(() -> new SdfException("Dynamic method '" + method + "' not found!"));
        return md.invoke(rtParams, args, depF);
    }

    /**
     * Builds a new descriptor map on each call from every registered dynamic method, keyed by the
     * same name or alias used by invoke.
     */
    @Override
    protected final Map<String, DynamicMethod> getDynamicMethods() {
        Map<String, DynamicMethod> res;
        if (null == dynMethodMap) {
            res = Collections.emptyMap();
        } else {
            res = new HashMap<>();
            for(Map.Entry<String, DynMethodDef> e : dynMethodMap.entrySet()) {
                res.put(e.getKey(),
                        new DynamicMethod(e.getValue().clazz(), e.getValue().methodName(),
                                e.getValue().returnType(), e.getValue().description(),
                                arguments(e))
                );
            }
        }
        return res;
    }

    private List<Argument> arguments(Map.Entry<String, DynMethodDef> e) {
        List<Argument> res = new LinkedList<>();
        TypeRef str = TypeRef.fromClass(String.class);
        for(DynMethodArg a: e.getValue().getIdxArgMap().values()) {
            // Positional caller args are always reported as non-nullable.
            if (a.isRealtimeArg()) {
                res.add(
                        new Argument(Optional.ofNullable(a.label()).orElse("arg#" + a.getIndex()),
                                a.getTypeRef().name(), a.getTypeRef(), false)
                );
            } else if (a.isRealtimeParam()) {
                ParameterMeta pm = a.getRealtimeParamMeta();
                // A substituted parameter is reported as String, not as the parameter's declared
                // type.
                if (pm.isSubstituted()) {
                    res.add(
                            new Argument(Optional.ofNullable(a.label()).orElse("arg#" + a.getIndex()),
                                    str.name(), str, pm.isNullable())
                    );
                } else {
                    res.add(
                            new Argument(Optional.ofNullable(a.label()).orElse("arg#" + a.getIndex()),
                                    a.getTypeRef().name(), a.getTypeRef(), pm.isNullable())
                    );
                }
            }
        }

        return res;
    }

    /**
     * Runs three phases in order: load and validate definitions, wire every dependency definition,
     * then bind dynamic methods. Dynamic-method name clashes are gathered during loading but
     * raised only after dependency wiring.
     */
    private void init(final Object[] dependencyProviders,
                      final String[] basePackages,
                      final Properties properties,
                      final Object[] dependencyInstances,
                      final Map<String, String> overriddenAliasMap) throws SdfException {
        long start = System.currentTimeMillis();
        logger.accept(" - SDF: Analyzing dependencies...");

        Map<String, Set<String>> dynMethodErrors = new HashMap<>();

        loadDependencies(dependencyRefMap, dynMethodMap, dependencyInstances, dependencyProviders, basePackages, properties, overriddenAliasMap, dynMethodErrors);

        logger.accept(" - SDF: Analysis done. No CircularDependency or MissingDependency found! Instantiating...");

        // Holds the names and ids of wired definitions. A definition is skipped only if its name
        // is present and it has no id or its id is present too. For example, two definitions named
        // "Svc" with ids "a" and "b": after "a" the set is {Svc, a}, so "b" is still wired.
        Set<String> initializedDeps = new HashSet<>();
        int size = 0;
        for (Set<DependencyDef> ds: dependencyRefMap.values()) {
            for (DependencyDef d : ds) {
                if (initializedDeps.contains(d.getName())) {
                    if (CommonUtil.isEmpty(d.getId()) || initializedDeps.contains(d.getId())) {
                        continue;
                    }
                }
                initialize(d, dependencyRefMap, initializedDeps);
                // Counts each definition wired by this loop; ones wired earlier by recursion
                // inside initialize are skipped here and not counted.
                size++;
            }
        }

        // Logs one error per clashing method name, listing the classes and a ready-made alias
        // property line for each, then fails the whole load.
        if (!dynMethodErrors.isEmpty()) {
            dynMethodErrors.forEach((k, v) -> {
                logger.accept("[ERROR] Dynamic method '" + k + "' found in multiple classes: " + v + '!' + System.lineSeparator()
                        + " - Hint: Either alias can be added for the method in the classes or following overridden alias can be configured in"
                        + " 'sjf.<canonicalClassName>.<targetMethodOrAliasName>.alias=<alias>' format:" + System.lineSeparator()
                        + v.stream().map(c -> String.format("\tsjf.%s.%s.alias=<alias>", c, k)).collect(Collectors.joining(System.lineSeparator()))
                );
            });
            throw new SdfException("Dynamic method names must be unique or configured with alias for uniqueness!");
        }
        String text = "";
        // Dynamic methods are bound last because their implicit and subtype arguments need
        // dependency definitions whose args are already set.
        if (null != dynMethodMap) {
            for (DynMethodDef d : dynMethodMap.values()) {
                initialize(d, dependencyRefMap, initializedDeps);
                size++;
            }
            text = "/dynamicMethods";
        }
        logger.accept(" - SDF: Dependencies " + (profile.isEmpty()? "" : "with Profile '" + profile + "' ") + "Instantiated Successfully!");
        long end = System.currentTimeMillis();
        logger.accept(" - SDF: Initialized with " + size + " dependencies/constants" + text + " in " + formatTime(end - start));
    }

    /**
     * For example, 1500 ms gives "1.5 sec(s)".
     */
    private String formatTime(long millis) {
        return (millis / 1000d) + " sec(s)";
    }

    /**
     * Bit 0 of n selects the reference-map dump, and a null prefix prints every key. Dynamic
     * methods are printed to standard output whenever they are enabled, whatever n is.
     */
    private void printMaps(int n, String prefix) {
        if ((n & 1) == 1) {
            logger.accept("RefMap:");
            dependencyRefMap.forEach((k, v) -> {
                if (prefix == null || k.startsWith(prefix)) {
                    logger.accept(k + " ->\n\t" + v.stream().map(DependencyDef::toString).collect(Collectors.joining("\n\t")));
                }
            });
        }

        if (null != dynMethodMap) {
            dynMethodMap.forEach((k, v) -> System.out.println(k + ": " + v));
        }
    }

    /**
     * Sources load in a fixed order: constants, given instances, providers, then each base
     * package. idBoundGenDeps and depDirectRefs collect entries from every source so the final
     * enrich and validate steps see the complete map.
     */
    private void loadDependencies(final Map<String, Set<DependencyDef>> refMap,
                                  final Map<String, DynMethodDef> mRefMap,
                                  final Object[] dependencyInstances,
                                  final Object[] dependencyProviders,
                                  final String[] basePackages,
                                  final Properties properties,
                                  final Map<String, String> overriddenAliasMap,
                                  final Map<String, Set<String>> dynMethodErrors) throws SdfException {
        loadConstants(refMap, dependencyProviders, properties);

        List<DependencyDef> idBoundGenDeps = new LinkedList<>();
        Set<String> depDirectRefs = new HashSet<>();

        // Each instance is registered under its runtime class.
        for(Object instance: dependencyInstances) {
            DependencyUtil.loadDependencyInstance(instance, instance.getClass(), refMap, mRefMap, idBoundGenDeps, depDirectRefs, profile, overriddenAliasMap, dynMethodErrors);
        }

        DependencyUtil.loadDependencyProviders(dependencyProviders, mRefMap, refMap, idBoundGenDeps, depDirectRefs, profile, overriddenAliasMap, dynMethodErrors);

        Set<Class<?>> deps;
        for(String p: basePackages) {
            deps = Scanner.scanForAnnotatedClasses(p, Dependency.class);
            DependencyUtil.loadDependencies(deps, refMap, mRefMap, idBoundGenDeps, depDirectRefs, profile, overriddenAliasMap, dynMethodErrors);
        }

        DependencyUtil.enrichIdBoundGenDeps(idBoundGenDeps, refMap, depDirectRefs);
        DependencyUtil.validateAndCleanupLoadedDependencies(refMap, depDirectRefs, profile);
    }

    /**
     * Copies every system property starting with "sdf_consts." into properties with the prefix
     * removed, replacing an existing key. For example, sdf_consts.db.url=x becomes db.url=x. The
     * Properties object given to the constructor is changed in place.
     */
    private void loadConstants(Map<String, Set<DependencyDef>> depMap, final Object[] dependencyProviders, final Properties properties) throws SdfException {
        for(String k: System.getProperties().stringPropertyNames()) {
            if (k.startsWith(SDF_CONST_KEY)) {
                properties.setProperty(k.substring(SDF_CONST_KEY.length()), System.getProperty(k));
            }
        }

        DependencyUtil.loadConstantProviders(properties, dependencyProviders, depMap, profile);
    }

    /**
     * Wires one definition depth-first. Each argument slot gets one of three values: a runtime
     * placeholder, a collection built from matching subtype definitions, or an instance of the
     * resolved dependency, which is wired first if needed. Only after all slots are filled are the
     * args stored and the definition marked as wired.
     */
    private void initialize(final DependencyDef d, final Map<String, Set<DependencyDef>> refMap, final Set<String> initializedDeps) throws SdfException {
        Collection<DependencyArg> deps = d.getDependencies().values();

        // Sized by the argument count, and filled by each argument's index, so the indexes are
        // expected to cover 0 to size-1.
        Object[] args = new Object[deps.size()];

        DependencyDef dep;
        for(DependencyArg a: deps) {
            if (a.isRealtime()) {
                args[a.getIndex()] = a.getRealtimeMeta();
                continue;
            }
            if (a.isSubTypes()) {
                // Excludes d itself, so a definition that also matches the requested subtype is
                // not injected into its own constructor.
                Set<DependencyDef> subTypes = DependencyUtil.getSubTypes(o -> !d.equals(o), a.getTypeRef(), a.getTag(), refMap);
                for(DependencyDef st: subTypes) {
                    if (initializedDeps.contains(st.getName())) {
                        if (CommonUtil.isEmpty(st.getId()) || initializedDeps.contains(st.getId())) {
                            continue;
                        }
                    }
                    initialize(st, refMap, initializedDeps);
                }
                args[a.getIndex()] = DependencyUtil.populateSubTypeArgs(a.getSubTypesMeta(), subTypes);
                continue;
            }
            dep = a.isIdBound()? DependencyUtil.getDependency(a.getTypeNameOrId(), refMap): DependencyUtil.getDependency(a.getTypeRef(), a.getTag(), refMap);
            // The exact negation of the skip rule in init: wire when the name is unseen, or when
            // there is an id that is unseen.
            if (!initializedDeps.contains(dep.getName()) || (!CommonUtil.isEmpty(dep.getId()) && !initializedDeps.contains(dep.getId()))) {
                initialize(dep, refMap, initializedDeps);
            }
            // Created now, at wiring time, and cast to the parameter's class, so this slot holds
            // one fixed instance for every later instantiation of d.
            args[a.getIndex()] = dep.instantiate(a.getType());
        }

        // Storing args with placeholders is what makes isRealtime true for d.
        d.getInstantiator().setArgs(args);

        initializedDeps.add(d.getName());
        if (!CommonUtil.isEmpty(d.getId())) {
            initializedDeps.add(d.getId());
        }
    }

    /**
     * Builds no argument array. Each argument instead gets its subtype collection or the
     * instantiator of its implicit dependency, and the method reads these at call time. The
     * implicit target is stored as an instantiator, not an instance, so each call creates it again
     * using that call's runtime values.
     */
    private void initialize(final DynMethodDef d, final Map<String, Set<DependencyDef>> refMap, final Set<String> initializedDeps) throws SdfException {
        Collection<DynMethodArg> args = d.getIdxArgMap().values();

        DependencyDef dep;
        for(DynMethodArg a: args) {
            if (a.isSubTypes()) {
                // Unlike the dependency case, no definition is excluded, because a method is not
                // itself a definition.
                Set<DependencyDef> subTypes = DependencyUtil.getSubTypes(x -> true, a.getTypeRef(), a.getTag(), refMap);
                for(DependencyDef st: subTypes) {
                    if (initializedDeps.contains(st.getName())) {
                        if (CommonUtil.isEmpty(st.getId()) || initializedDeps.contains(st.getId())) {
                            continue;
                        }
                    }
                    initialize(st, refMap, initializedDeps);
                }
                a.setSubTypeVal(DependencyUtil.populateSubTypeArgs(a.getSubTypesMeta(), subTypes));
                continue;
            }
            if (a.isImplicit()) {
                dep = a.isIdBound()? DependencyUtil.getDependency(a.getTypeNameOrId(), refMap): DependencyUtil.getDependency(a.getTypeRef(), a.getTag(), refMap);
                if (dep != null) {
                    a.setImplicitInstantiator(dep.getInstantiator());
                } else if (!a.isNullable()) {
                    String msg = a.isIdBound()? "id '" + a.getTypeNameOrId() + "'!": " type '" + a.getTypeRef().name() + "'!";
                    throw new SdfException("No Instance found for " + msg);
                }
            }
        }
    }
}
