package com.zenvarel.jcas;

/**
 * Checked exception for CAS failures; other exceptions are rethrown as this type with the same
 * message and cause.
 */
public class CasException extends Exception {
    public CasException(String message) {
        super(message);
    }

    public CasException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Always throws and never returns; the new exception keeps e's message, which may be null, and
     * uses e as its cause.
     */
    public static void throwCasException(Exception e) throws CasException {
        throw new CasException(e.getMessage(), e);
    }
}
