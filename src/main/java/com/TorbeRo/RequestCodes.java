/*
 * Hands out 1001, 1002 and so on, counting up from 1000 atomically so that concurrent callers get
 * distinct codes.
 */
package com.TorbeRo;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for pending intents. */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
