package com.github.dalterix.teamspeak3.api.exception;

/**
 * Unchecked, so API calls need no throws clause or try block.
 */
public abstract class TS3Exception extends RuntimeException {

    private static final long serialVersionUID = 7167169981592989359L;

    public TS3Exception(final String msg) {
        super(msg);
    }

    public TS3Exception(final String msg, final Throwable cause) {
        super(msg, cause);
    }

}
