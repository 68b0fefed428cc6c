/*
 * Describes the eight Java primitive types, excluding void, each paired with its wrapper class. It
 * converts primitive arrays to wrapper arrays and back, and provides a parser from text to a
 * wrapper value. The base constructor is private, so only the nested subclasses exist.
 * supportedPrimitiveTypes hands out one fresh instance of each. Boxing copies element by element
 * into a wrapper-typed array. Unboxing routes each element through TypeUtil.typeCast.
 */
package com.zennenia.di.internal;

import java.util.function.Function;

abstract class PrimitiveType {

    /**
     * Class pair such as int.class and Integer.class; getTypeName yields "int" and
     * "java.lang.Integer" for the name accessors.
     */
    private final Class<?> primitive, wrapper;

    /**
     * Private, so the set of kinds is fixed to the nested classes below.
     */
    private PrimitiveType(Class<?> primitive, Class<?> wrapper) {
        this.primitive = primitive;
        this.wrapper = wrapper;
    }

    static PrimitiveType[] supportedPrimitiveTypes() {
        // A new array on every call, so callers may change it without affecting others. The order
        // is boolean, byte, char, double, float, int, long, short.
        return new PrimitiveType[]{
                new BoolType(),
                new ByteType(),
                new CharType(),
                new DoubleType(),
                new FloatType(),
                new IntType(),
                new LongType(),
                new ShortType()
        };
    }

    abstract Function<String, Object> stringToWrapperF();

    String primitiveName() {
        return primitive.getTypeName();
    }

    String wrapperName() {
        return wrapper.getTypeName();
    }

    Class<?> primitiveType() {
        return primitive;
    }

    Class<?> wrapperType() {
        return wrapper;
    }

    /**
     * The source must be a primitive array of this kind, or the subclass cast throws
     * ClassCastException. The result's runtime type is the wrapper array, such as Integer[], so
     * storing another type into it throws ArrayStoreException.
     */
    abstract Object[] toWrapperArray(Object source);

    /**
     * Returns the primitive array as Object. Each element goes through TypeUtil.typeCast with the
     * primitive class, so conversion and null handling follow that method.
     */
    abstract Object fromWrapperArray(Object[] source);

    final static class BoolType extends PrimitiveType {

        private BoolType() {
            super(boolean.class, Boolean.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            boolean[] arr = (boolean[]) source;
            Object[] res = new Boolean[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            boolean[] arr = new boolean[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(boolean.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // parseBoolean never throws: only "true" in any letter case gives true, and anything
            // else, including null, gives false.
            return Boolean::parseBoolean;
        }
    }

    final static class ByteType extends PrimitiveType {

        private ByteType() {
            super(byte.class, Byte.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            byte[] arr = (byte[]) source;
            Object[] res = new Byte[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            byte[] arr = new byte[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(byte.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // Out-of-range text such as "200" throws NumberFormatException, since byte tops out at
            // 127.
            return Byte::parseByte;
        }
    }

    final static class CharType extends PrimitiveType {

        private CharType() {
            super(char.class, Character.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            char[] arr = (char[]) source;
            Object[] res = new Character[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            char[] arr = new char[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(char.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // Characters have no library parser, so a local method supplies the rule.
            return this::stringToChar;
        }

        /**
         * Null maps to the zero character instead of failing. Otherwise exactly one character is
         * required, so "" or "ab" throws IllegalArgumentException.
         */
        private Object stringToChar(String s) {
            char res;
            if (s == null) {
                res = 0;
            } else {
                if (s.length() != 1) {
                    throw new IllegalArgumentException(
                            "Cannot convert value '" + s + "' to type 'Character'!");
                }
                res = s.charAt(0);
            }
            return res;
        }
    }

    final static class DoubleType extends PrimitiveType {

        private DoubleType() {
            super(double.class, Double.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            double[] arr = (double[]) source;
            Object[] res = new Double[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            double[] arr = new double[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(double.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // parseDouble trims surrounding whitespace and accepts forms like "1e3"; null throws
            // NullPointerException instead of NumberFormatException.
            return Double::parseDouble;
        }
    }

    final static class FloatType extends PrimitiveType {

        private FloatType() {
            super(float.class, Float.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            float[] arr = (float[]) source;
            Object[] res = new Float[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            float[] arr = new float[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(float.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // Like parseDouble, this accepts a trailing "f" such as "1.5f", while the integer
            // parsers reject suffixes.
            return Float::parseFloat;
        }
    }

    final static class IntType extends PrimitiveType {

        private IntType() {
            super(int.class, Integer.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            int[] arr = (int[]) source;
            Object[] res = new Integer[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            int[] arr = new int[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(int.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // Strict decimal parsing: "12" gives 12, while "1.5" or " 12" throw
            // NumberFormatException.
            return Integer::parseInt;
        }
    }

    final static class LongType extends PrimitiveType {

        private LongType() {
            super(long.class, Long.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            long[] arr = (long[]) source;
            Object[] res = new Long[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            long[] arr = new long[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(long.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // A literal suffix is not accepted, so "5L" throws NumberFormatException.
            return Long::parseLong;
        }
    }

    final static class ShortType extends PrimitiveType {

        private ShortType() {
            super(short.class, Short.class);
        }

        @Override
        Object[] toWrapperArray(Object source) {
            short[] arr = (short[]) source;
            Object[] res = new Short[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i];
            }
            return res;
        }

        @Override
        Object fromWrapperArray(Object[] src) {
            short[] arr = new short[src.length];
            for (int i = 0; i < src.length; i++) {
                arr[i] = TypeUtil.typeCast(short.class, src[i]);
            }
            return arr;
        }

        @Override
        Function<String, Object> stringToWrapperF() {
            // Accepts only values from -32768 to 32767; anything outside that range throws
            // NumberFormatException.
            return Short::parseShort;
        }
    }
}
