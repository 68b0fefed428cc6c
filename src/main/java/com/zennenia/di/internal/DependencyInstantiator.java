/*
 * Builds an object from a stored argument array in which some slots can be runtime placeholders.
 * setArgs must run first: it keeps the array and notes which slots hold ParameterMeta. The
 * no-argument instantiate calls pass the array as it is, with an empty key. The runtime variant
 * fills the placeholder slots from supplied values and passes a key built from those values to the
 * subclass's instantiate(String, Object[]).
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

abstract class DependencyInstantiator {

    private static final String EMPTY = "";
    private Object[] args;
    private final Map<Integer, ParameterMeta> rtArgsKeyIdxMap = new HashMap<>();

    abstract Class<?> type();

    abstract Object instantiate(String key, Object[] params) throws SdfException;

    /**
     * Must be called before any instantiate overload, since every one of them reads args. For
     * example, [a, meta, b] records {1 -> meta}, which makes isRealtime true.
     */
    void setArgs(Object[] args) {
        this.args = args;
        // ParameterMeta entries are placeholders for values supplied at runtime
        for(int i=0; i<args.length; i++) {
            if (args[i] instanceof ParameterMeta) {
                rtArgsKeyIdxMap.put(i, (ParameterMeta) args[i]);
            }
        }
    }

    boolean isRealtime() {
        return !rtArgsKeyIdxMap.isEmpty();
    }

    <T> T instantiate(Class<T> type) throws SdfException {
        Object o = instantiate(EMPTY, args);
        return TypeUtil.typeCast(type, o);
    }

    Object instantiate() throws SdfException {
        return instantiate(EMPTY, args);
    }

    Object instantiate(final Map<String, Object> rtParams, final Function<String, DependencyDef> depF) throws SdfException {
        // Fills a copy so the stored array keeps its placeholders for later calls.
        Object[] rtArgs = Arrays.copyOf(args, args.length);

        final StringBuilder rtKey = new StringBuilder();
        for(Map.Entry<Integer, ParameterMeta> entry : rtArgsKeyIdxMap.entrySet()) {
            rtArgs[entry.getKey()] = CommonUtil.getRealtimeParam(rtParams, depF, entry.getValue(), "Failed to instantiate '" + type());
            // The key concatenates the resolved values in map iteration order. For example, one
            // placeholder resolved to "x" gives the key "x", and none gives "".
            rtKey.append(rtArgs[entry.getKey()]);
        }

        return instantiate(rtKey.toString(), rtArgs);
    }
}
