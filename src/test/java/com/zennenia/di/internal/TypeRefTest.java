/*
 * Checks TypeRef's generic assignability, using TypeRefs built from the declared generic types of
 * fields in Types, looked up by reflection, or from plain classes. Covers parameterized types,
 * wildcard bounds and arrays, plus the kind of a subclass and the typed and raw names of its
 * parents.
 */
package com.zennenia.di.internal;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeRefTest {

    /**
     * Fixes List's argument to Integer through its superclass, so a TypeRef made from the bare
     * class must find List<Integer> among its parents.
     */
    static class IntList extends ArrayList<Integer> {
    }

    @SuppressWarnings("unused")
    static class Types {
        List<Integer> ints;
        List<Number> numbers;
        List<String> strings;
        ArrayList<Integer> intArrayList;
        List<? extends Number> extendsNumber;
        List<? super Integer> superInteger;
        List<?> any;
        Number[] numberArray;
        Integer[] integerArray;
        Integer[][] integerMatrix;
        List<Integer>[] intListArray;
        List<Number>[] numberListArray;
    }

    private static TypeRef type(String field) throws NoSuchFieldException {
        Type t = Types.class.getDeclaredField(field).getGenericType();
        return TypeRef.fromType(t);
    }

    /**
     * Argument order follows Class.isAssignableFrom: true when the from field's type fits into the
     * to field's type.
     */
    private static boolean assignable(String to, String from) throws NoSuchFieldException {
        return type(to).isAssignableFrom(type(from));
    }

    @Test
    void parameterizedTypesCompareRawClassesAndArguments() throws NoSuchFieldException {
        assertTrue(assignable("ints", "intArrayList"));
        // An Integer type argument does not accept a Number type argument.
        assertFalse(assignable("ints", "numbers"));
        assertTrue(type("ints").isAssignableFrom(TypeRef.fromClass(IntList.class)));
        assertFalse(type("strings").isAssignableFrom(TypeRef.fromClass(IntList.class)));
    }

    @Test
    void wildcardsFollowTheirBounds() throws NoSuchFieldException {
        assertTrue(assignable("extendsNumber", "ints"));
        assertTrue(assignable("superInteger", "numbers"));
        // List<? extends Number> is rejected, as its element may be any Number subtype rather than
        // a supertype of Integer.
        assertFalse(assignable("superInteger", "extendsNumber"));
        assertTrue(assignable("any", "numbers"));
    }

    @Test
    void arraysNeedEqualDimensionsAndAssignableComponents() throws NoSuchFieldException {
        assertTrue(assignable("numberArray", "integerArray"));
        assertFalse(assignable("integerArray", "numberArray"));
        // A two-dimensional array is rejected by a one-dimensional one because the dimensions
        // differ.
        assertFalse(assignable("numberArray", "integerMatrix"));
        // With parameterized components, List<Integer>[] is expected to fit List<Number>[] but not
        // the reverse.
        assertTrue(assignable("numberListArray", "intListArray"));
        assertFalse(assignable("intListArray", "numberListArray"));
    }

    @Test
    void kindsAndNamesOfParentsOfParameterizedClasses() {
        TypeRef intList = TypeRef.fromClass(IntList.class);
        assertEquals(Kind.Concrete, intList.kind());
        // The List parent must carry its argument in the typed name, drop it in the raw name, and
        // report a kind code below zero.
        assertTrue(intList.parents().stream().anyMatch(p -> p.typedName().equals("java.util.List<java.lang.Integer>")
                && p.rawName().equals("java.util.List") && p.kind().code() < 0));
    }
}
