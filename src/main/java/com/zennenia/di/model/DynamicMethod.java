/*
 * Describes a method of a given class by its name, return type, description and ordered list of
 * Argument values. The list is stored and returned as passed.
 */
package com.zennenia.di.model;

import com.zennenia.di.internal.TypeRef;

import java.util.List;
import java.util.stream.Collectors;

public class DynamicMethod {

    private final Class<?> clazz;
    private final String methodName;
    private final TypeRef returnType;
    private final String description;
    private final List<Argument> arguments;

    public DynamicMethod(Class<?> clazz, String methodName, TypeRef returnType, String description, List<Argument> args) {
        this.clazz = clazz;
        this.methodName = methodName;
        this.returnType = returnType;
        this.description = description;
        this.arguments = args;
    }

    public Class<?> containerClass() {
        return clazz;
    }

    /**
     * Class.getName gives the binary name, so a nested class shows as Outer$Inner.
     */
    public String className() {
        return clazz.getName();
    }

    public String methodName() {
        return methodName;
    }

    public TypeRef returnType() {
        return returnType;
    }

    public String description() {
        return description;
    }

    public List<Argument> arguments() {
        return arguments;
    }

    @Override
    public String toString() {
        // Leaves out the return type and nullability markers: class com.example.Svc, method run
        // and arguments int n and String s give "com.example.Svc#run(int n, String s)"; an empty
        // list gives "()".
        return clazz.getName() + '#' + methodName + '('
                + arguments.stream().map(a -> a.typeName() + ' ' + a.label()).collect(Collectors.joining(", ")) + ')';
    }
}
