package com.telsaria.dovadobvsvdsdvhsd;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
