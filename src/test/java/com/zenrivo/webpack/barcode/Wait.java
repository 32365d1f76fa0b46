package com.zenrivo.webpack.barcode;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

/** Runs the main looper until what the app does on other threads shows, for at most 15 s. */
final class Wait {
    static void until(BooleanSupplier shown) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !shown.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
        }
    }
}
