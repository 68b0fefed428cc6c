/*
 * Wraps a reflected method so it can be called later with a mix of caller-supplied values and
 * values resolved from the container. The constructor precomputes the return type and a readable
 * signature. invoke first checks that the number of realtime values matches. It then fills each
 * argument slot according to the kind of its DynMethodArg, creates the target instance through the
 * dependency's instantiator if none was given, and calls the method reflectively. The target is
 * kept in a mutable field, so the first invoke made without an instance fixes it for all later
 * calls.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

class DynMethodDef {

    private final Class<?> clazz;
    private final Method method;
    private final TypeRef returnType;
    private final String description;
    private final String signature;
    private final Map<Integer, DynMethodArg> idxArgMap;
    private final DependencyInstantiator instantiator;

    /**
     * Not final: when the constructor receives null, the first invoke fills it and later calls
     * reuse that object.
     */
    private Object instance;

    DynMethodDef(Class<?> clazz, Method method, String desc, Map<Integer, DynMethodArg> idxArgMap,
                 DependencyDef dep, Object instance) {
        this.clazz = clazz;
        this.method = method;
        this.returnType = TypeRef.fromMethod(method);
        this.description = desc;
        // Built from the class name, the method name and the simple names of the argument types,
        // in the order the map yields its values, for example com.x.Svc#run(String, int); only
        // toString uses it.
        this.signature = clazz.getName() +
                '#' + method.getName() +
                '(' + idxArgMap.values().stream().map(a -> a.getType().getSimpleName())
                .collect(Collectors.joining(", ")) + ')';
        this.idxArgMap = idxArgMap;
        this.instantiator = dep.getInstantiator();
        this.instance = instance;
    }

    Class<?> clazz() {
        return clazz;
    }

    String methodName() {
        return method.getName();
    }

    TypeRef returnType() {
        return returnType;
    }

    public String description() {
        return description;
    }

    Map<Integer, DynMethodArg> getIdxArgMap() {
        return idxArgMap;
    }

    Object invoke(Map<String, Object> rtParams, Object[] rtArgs,
                  Function<String, DependencyDef> depF) {
        // Only realtime slots consume entries from rtArgs, so its length must equal their count.
        // For example, with three parameters of which one is realtime, rtArgs must have exactly
        // one element.
        long rtArgsCount = idxArgMap.values().stream().filter(DynMethodArg::isRealtimeArg).count();
        if (rtArgsCount != rtArgs.length) {
            throw new SdfException("Method '" + method.getName() +
                    "' of class " + clazz.getName() + " expects " + rtArgsCount +
                    " realtime arguments but provided " + rtArgs.length);
        }
        Object[] args = new Object[idxArgMap.size()];
        // Looks up each slot by index, so the map is expected to hold every key from 0 to size-1.
        // rtIdx advances only on realtime slots, so rtArgs are consumed strictly left to right.
        for (int i = 0, rtIdx = 0; i < args.length; i++) {
            DynMethodArg arg = idxArgMap.get(i);
            if (arg.isRealtimeArg()) {
                args[i] = rtArgs[rtIdx++];
            } else if (arg.isRealtimeParam()) {
                args[arg.getIndex()] = CommonUtil.getRealtimeParam(rtParams, depF,
                        arg.getRealtimeParamMeta(), "Failed to invoke dynamic method '" + method.getName());
            } else if (arg.isSubTypes()) {
                args[arg.getIndex()] = arg.subTypeVal();
            } else if (arg.isImplicit()) {
                Object obj = arg.getImplicitInstance(rtParams, depF);
                // A missing implicit dependency is tolerated only for parameters marked nullable;
                // otherwise the call fails before the method runs.
                if (obj == null && !arg.isNullable()) {
                    throw new SdfException("Failed to invoke dynamic method '" + method.getName() + "'! " +
                            "Reason: Could not find not-nullable dependency [" + arg.getTypeNameOrId() +
                            "]. Hint: Mark the parameter as `nullable=true` if optional.");
                }
                args[arg.getIndex()] = obj;
            } else {
                throw new SdfException("Internal: Argument at " + i +
                        " is neither realtime nor subTypes nor implicit! " +
                        "This should not have happened, please contact @SDF Support team " +
                        "with this error.");
            }
        }
        // The instance is created only after every argument has resolved, so a failed argument
        // lookup never triggers instantiation.
        if (instance == null) {
            instance = instantiator.instantiate();
        }
        try {
            return method.invoke(instance, args);
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Unwraps the reflection wrapper so the message and cause are the target method's own
            // exception; an access failure is reported as itself.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new SdfException("Failed to invoke dynamic method '" + method.getName() + "'! " +
                    "Error: " + cause.getMessage(), cause);
        }
    }

    @Override
    public String toString() {
        return "DMD{" + signature + '}';
    }
}
