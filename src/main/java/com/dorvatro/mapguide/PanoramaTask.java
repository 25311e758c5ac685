/*
 * Tracks one request's lifetime. A request can be cancelled or can time out until it claims its
 * commit, after which neither takes effect. Every state change is guarded by the hooks list lock.
 * Cancel effects registered through onCancel run once cancellation happens, through the dispatch
 * consumer, which drains them with runCancelEffects. finish closes the task and reports the
 * cancellation reason, if any.
 */
package com.dorvatro.mapguide;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class PanoramaTask {
    public final String id;
    private final Object owner;
    private final boolean timed;
    private final Consumer<PanoramaTask> dispatch;
    private final List<Runnable> hooks = new ArrayList<>();
    /**
     * Acceptance time in nanoseconds, used for the 20 second limit of timed tasks.
     */
    private final long accepted = System.nanoTime();
    private boolean scheduled;
    private boolean finished;
    /**
     * 0 while running, 1 once the commit is claimed, 2 once cancelled.
     */
    private int phase;
    private String reason = "E_CANCELLED";

    public PanoramaTask(
        String id,
        Object owner,
        boolean timed,
        Consumer<PanoramaTask> dispatch
    ) {
        this.id = id;
        this.owner = owner;
        this.timed = timed;
        this.dispatch = dispatch;
    }

    public PanoramaTask(Object owner) {
        // Without a dispatcher, cancel effects run on the thread that cancels.
        this("", owner, false, PanoramaTask::runCancelEffects);
    }

    public Object owner() {
        return owner;
    }

    public void check() throws PanoramaFailure {
        // Timed tasks expire 20 seconds after they were accepted.
        if (
            timed &&
                System.nanoTime() - accepted >= 20_000_000_000L
        ) {
            // Expiry has no effect on a task that already claimed its commit or finished, so such
            // a task passes this check.
            expire();
        }
        synchronized (hooks) {
            if (phase == 2) {
                throw new PanoramaFailure(reason);
            }
            if (finished) {
                throw new PanoramaFailure("E_CLOSED");
            }
        }
    }

    public int remainingMillis() throws PanoramaFailure {
        check();
        // Untimed tasks never expire, so their budget is the largest one.
        if (!timed) return Integer.MAX_VALUE;
        long remaining = 20_000_000_000L -
            (System.nanoTime() - accepted);
        if (remaining <= 0) {
            expire();
            throw new PanoramaFailure("E_NETWORK");
        }
        // Rounds up to whole milliseconds with a minimum of 1, so 1500001 ns left gives 2.
        return (int) Math.max(1, (remaining + 999_999L) / 1_000_000L);
    }

    public void claimCommit() throws PanoramaFailure {
        check();
        synchronized (hooks) {
            if (phase == 2) {
                throw new PanoramaFailure(reason);
            }
            if (finished) {
                throw new PanoramaFailure("E_CLOSED");
            }
            // From here on, cancel and expire return false and leave the task running.
            phase = 1;
        }
    }

    public boolean claimed() {
        synchronized (hooks) {
            return phase == 1;
        }
    }

    public boolean cancelled() {
        synchronized (hooks) {
            return phase == 2;
        }
    }

    public boolean cancel() {
        return cancelWith("E_CANCELLED");
    }

    public boolean expire() {
        return cancelWith("E_NETWORK");
    }

    /**
     * Only the first cancellation sets the reason; later calls return true without changing it.
     */
    private boolean cancelWith(String code) {
        boolean pending;
        synchronized (hooks) {
            if (phase == 1 || finished) {
                return false;
            }
            if (phase == 2) {
                return true;
            }
            phase = 2;
            reason = code;
            // Effects are dispatched outside the lock, so they never run while it is held.
            pending = !hooks.isEmpty();
        }
        if (pending) {
            schedule();
        }
        return true;
    }

    public void onCancel(Runnable effect) {
        boolean pending;
        synchronized (hooks) {
            // A task that finished normally drops new effects; a cancelled task still accepts them
            // and schedules them at once.
            if (finished && phase != 2) {
                return;
            }
            hooks.add(effect);
            pending = phase == 2;
        }
        if (pending) {
            schedule();
        }
    }

    private void schedule() {
        synchronized (hooks) {
            // The scheduled flag keeps at most one drain dispatched at a time.
            if (scheduled || hooks.isEmpty()) {
                return;
            }
            scheduled = true;
        }
        dispatch.accept(this);
    }

    public void runCancelEffects() {
        while (true) {
            List<Runnable> current;
            synchronized (hooks) {
                if (hooks.isEmpty()) {
                    scheduled = false;
                    return;
                }
                // Effects are copied out and run without the lock, and the loop repeats so effects
                // added meanwhile also run.
                current = new ArrayList<>(hooks);
                hooks.clear();
            }
            for (Runnable effect : current) {
                try {
                    effect.run();
                } catch (RuntimeException ignored) {
                    // A failing effect does not stop the remaining ones.
                }
            }
        }
    }

    public void finish() {
        finish(null);
    }

    public String finish(String fallback) {
        synchronized (hooks) {
            finished = true;
            // Pending effects are kept for a cancelled task so they still run after finish.
            if (phase != 2) {
                hooks.clear();
            }
            return phase == 2 ? reason : fallback;
        }
    }
}
