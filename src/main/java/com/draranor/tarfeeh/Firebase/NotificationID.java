package com.draranor.tarfeeh.Firebase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new notification id on each call, so posted notifications do not replace each
 * other. The count starts again when the process restarts.
 */
public class NotificationID {

    private static final AtomicInteger c = new AtomicInteger(0);

    public static int getID() {
        return c.incrementAndGet();
    }
}
