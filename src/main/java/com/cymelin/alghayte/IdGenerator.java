/*
 * Hands out increasing request codes, unique within the process and across threads, from one
 * atomic counter seeded with the current time in whole seconds.
 */
package com.cymelin.alghayte;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents with the same code and intent are one, and keep
 * the extras of the first; the codes start from the clock so that a new process doesn't reuse the
 * codes of an earlier one.
 */
public final class IdGenerator {
    private static final AtomicInteger next =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int nextRequestCode() {
        // getAndIncrement returns the old value, so the first code is the seed itself.
        return next.getAndIncrement();
    }
}
