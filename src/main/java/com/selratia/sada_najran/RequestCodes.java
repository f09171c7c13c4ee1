package com.selratia.sada_najran;

/** Hands out request codes for PendingIntents, a new one each call. */
public final class RequestCodes {

    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int next() {
        // Starts at 1 in each process, and wraps to negative numbers after Integer.MAX_VALUE
        // calls.
        return ++lastCode;
    }
}
