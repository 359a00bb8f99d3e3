/*
 * Coalesces persist requests so that at most one task runs persist on the executor at a time, and
 * it repeats while new requests arrive.
 */
package su.elneto.app;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

final class DeferredCookieFlush {
    private final Executor executor;
    private final Runnable persist;
    private final AtomicBoolean dirty = new AtomicBoolean();
    private final AtomicBoolean running = new AtomicBoolean();

    DeferredCookieFlush(Executor executor, Runnable persist) {
        this.executor = executor;
        this.persist = persist;
    }

    void request() {
        dirty.set(true);
        if (!running.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                while (dirty.getAndSet(false)) persist.run();
            } finally {
                running.set(false);
                // A request that set dirty after the loop's last check saw running as true and
                // returned, so it is picked up here.
                if (dirty.get()) request();
            }
        });
    }
}
