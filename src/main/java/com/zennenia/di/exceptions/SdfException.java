/*
 * Unchecked exception the framework throws for configuration, lookup and instantiation failures;
 * each constructor passes the message and cause through.
 */
package com.zennenia.di.exceptions;

/**
 * <p>
 * Simple Dependency Framework (<b>SDF</b>) based Exception
 * </p>
 */
public class SdfException extends RuntimeException {

    public SdfException() {
    }

    public SdfException(String message) {
        super(message);
    }

    public SdfException(String message, Throwable cause) {
        super(message, cause);
    }

    public SdfException(Throwable cause) {
        super(cause);
    }
}
