/*
 * Static helpers shared across the framework: emptiness checks, nullable-primitive validation, tag
 * hint text, and resolution of a @Realtime parameter value. getRealtimeParam reads the caller's
 * runtime map and may treat the string found there as a dependency id, built through the lookup
 * function. It then enforces nullability and finally casts the value to the parameter type.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

final class CommonUtil {

    /**
     * Null, a zero-length string, or one made only of ' ' characters counts as empty; other
     * whitespace does not, so "\t" is not empty.
     */
    static boolean isEmpty(String val) {
        boolean isEmpty = null == val;
        if (!isEmpty) {
            isEmpty = true;
            char[] chars = val.toCharArray();
            for (int i = 0; i < chars.length && isEmpty; i++) {
                isEmpty = chars[i] == ' ';
            }
        }
        return isEmpty;
    }

    static boolean isNotEmpty(String val) {
        return !isEmpty(val);
    }

    static <T> boolean isEmpty(T[] arr) {
        return null == arr || arr.length == 0;
    }

    static <T> boolean isEmpty(Collection<T> arr) {
        return null == arr || arr.size() == 0;
    }

    static Object getRealtimeParam(Map<String, Object> rtParams, Function<String, DependencyDef> depF,
                                   ParameterMeta rtp, String type) {
        Object temp;
        // For a substituted key the map value must be a String naming a dependency id. That
        // definition is instantiated with the same runtime map and lookup function, so its own
        // realtime parameters resolve from the same values.
        if (rtp.isSubstituted()) {
            temp = rtParams.get(rtp.key());
            if (null != temp) {
                if (!(temp instanceof String)) {
                    throw new SdfException("Substitution Failed! Value for a @Realtime key must be of type " +
                                                   "'java.lang.String'. " + rtp.key() + " substitution has type " +
                                                   temp.getClass().getName());
                }
                DependencyDef dd = depF.apply(temp.toString());
                if (null == dd) {
                    throw new SdfException("No Instance found for id '" + temp +
                                                   "' - derived from " + rtp.substitutedFrom() + '!');
                }
                temp = dd.instantiate(rtParams, depF);
            } else if (!rtp.isNullable()) {
                throw new SdfException("@Realtime key '" + rtp.key() +
                                               "' substituted to `null`. a NonNull String value is expected here!");
            }
        } else {
            temp = rtParams.get(rtp.key());
        }
        // Catches both an absent value for an unsubstituted key and a substituted dependency whose
        // instantiation returned null.
        if (null == temp && !rtp.isNullable()) {
            throw new SdfException(type + "'! Reason: Could not find not-nullable dependency [" +
                                           rtp.key() + "]. Hint: Mark the parameter as `nullable=true` if optional.");
        }
        return TypeUtil.typeCast(rtp.type(), temp);
    }

    static void validateNullable(String srcClass, boolean isNullable, Parameter parameter) {
        if (isNullable && parameter.getType().isPrimitive()) {
            throw new SdfException("primitive type " + parameter.getType().getName() +
                                           " in class '" + srcClass + "' cannot be nullable!");
        }
    }

    /**
     * For tag "x" this yields " with tag 'x'! Hint: ..."; for an empty tag it yields just the
     * hint.
     */
    static String tagMsg(String tag) {
        return (CommonUtil.isEmpty(tag) ? "" : " with tag '" + tag + '\'') +
                "! Hint: verify if correct tag or profile or context is used.";
    }

}
