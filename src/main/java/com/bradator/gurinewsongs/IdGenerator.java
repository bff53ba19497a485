/*
 * Gives each call a distinct int from one atomic counter that all threads share.
 */
package com.bradator.gurinewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in the process, so that PendingIntents stay apart.
 */
final class IdGenerator {

    /**
     * Seeded from the clock's low 16 bits, shifted left by 8.
     */
    private static final AtomicInteger last = new AtomicInteger( (int) ( System.currentTimeMillis() & 0xffff ) << 8 );

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
