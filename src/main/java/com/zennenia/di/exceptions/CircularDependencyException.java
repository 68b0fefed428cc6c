package com.zennenia.di.exceptions;

import java.util.LinkedList;

/**
 * Thrown when dependencies refer to each other in a cycle. The chain is built while the validation
 * unwinds, so the message names the cycle in order, for example "A -> B -> C -> A".
 */
public class CircularDependencyException extends SdfException {

    private final LinkedList<String> chain = new LinkedList<>();

    /**
     * @param className the class at which the cycle closes
     */
    public CircularDependencyException(String className) {
        chain.add(className);
    }

    /**
     * Adds the class that depends on the head of the chain.
     */
    public CircularDependencyException addChain(String className) {
        chain.addFirst(className);
        return this;
    }

    @Override
    public String getMessage() {
        return "Circular dependency found: " + String.join(" -> ", chain);
    }
}
