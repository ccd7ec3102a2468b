package com.evteria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's main loop: what services post from their own threads runs here. */
public final class MainLooper {
    private MainLooper() {
    }

    /** A reply Messenger, as a client app gives one, that keeps a copy of every message. */
    public static Messenger replyTo(List<Message> into) {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            into.add(Message.obtain(msg));
            return true;
        }));
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
