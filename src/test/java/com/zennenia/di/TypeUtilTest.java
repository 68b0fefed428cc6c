/*
 * Tests TypeUtil's conversions: typeCast parsing strings, widening boxed numbers and converting
 * arrays element by element into a target type, toClass returning primitive and array classes as
 * given, and the exceptions typeCast raises for input it cannot convert.
 */
package com.zennenia.di;

import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.internal.TypeUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TypeUtilTest {

    @Test
    void typeCastConvertsStringsWrappersAndArrays() {
        assertEquals(42, (int) TypeUtil.typeCast(int.class, "42"));
        assertEquals(7L, TypeUtil.typeCast(Long.class, 7));
        // Array conversion works both ways here: a boxed Integer array becomes a primitive int
        // array, and a primitive int array becomes a Long array with each element widened.
        assertArrayEquals(new int[]{1, 2}, TypeUtil.typeCast(int[].class, new Integer[]{1, 2}));
        assertArrayEquals(new Long[]{1L, 2L}, TypeUtil.typeCast(Long[].class, new int[]{1, 2}));
    }

    @Test
    void toClassTakesArrayAndPrimitiveClasses() {
        assertEquals(int.class, TypeUtil.toClass(int.class));
        assertEquals(String[].class, TypeUtil.toClass(String[].class));
    }

    @Test
    void typeCastRefusesWhatCannotBeConverted() {
        // An unparsable string or a target like StringBuilder gives SdfException, while a null
        // value or a plain Object bound for String gives IllegalArgumentException.
        assertThrows(SdfException.class, () -> TypeUtil.typeCast(int.class, "x"));
        assertThrows(SdfException.class, () -> TypeUtil.typeCast(StringBuilder.class, "x"));
        assertThrows(IllegalArgumentException.class, () -> TypeUtil.typeCast(int.class, null));
        assertThrows(IllegalArgumentException.class, () -> TypeUtil.typeCast(String.class, new Object()));
    }
}
