/*
 * Runs Tasks on background executors tied to a scope object that is held only weakly. submitFor
 * with a scope finds or creates one single-thread executor per scope in a static set, and a task
 * runs only if its scope is still reachable when the task starts. destroyFor stops and removes a
 * scope's executor. Lookup and removal are synchronized on the class. startHandlerThread starts a
 * Looper thread and returns its Handler once that handler has been created on the new thread.
 */
package com.brisalio.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

public abstract class Threading {
    public static interface Task<S> {
        void run(@Nonnull S scope);
    }

    public static <S> Future<?> submitFor(@Nonnull S scope, Task<S> task) {
        final ExecutorScope<S> executorScope = getExecutorScope(scope);
        // Tasks for the same scope run one at a time in submission order, because each scope has a
        // single-thread executor.
        return executorScope.getExecutor().submit(toRunnable(task, executorScope));
    }

    public static <S> Future<?> submitFor(@Nonnull S scope, ExecutorService executor, Task<S> task) {
        // A caller-supplied executor is not registered, so destroyFor never stops it.
        return executor.submit(toRunnable(task, new WeakReference<S>(scope)));
    }

    public static synchronized boolean destroyFor(Object scopeReference) {
        boolean success = false;
        final Iterator<ExecutorScope<?>> iterator = executorScopes.iterator();
        while (iterator.hasNext()) {
            final ExecutorScope<?> executorScope = iterator.next();
            // Scopes are matched by identity, not equals.
            if (scopeReference == executorScope.get()) {
                // shutdownNow interrupts a running task and drops queued ones. Only the first
                // match is removed, because each scope has at most one entry.
                executorScope.getExecutor().shutdownNow();
                iterator.remove();
                success = true;
                break;
            }
        }
        return success;
    }

    public static <S> Runnable toRunnable(Task<S> task, S scope) {
        return toRunnable(task, new WeakReference<S>(scope));
    }

    public static Handler startHandlerThread() {
        final BlockingSupplier<Handler> supplier = new BlockingSupplier<Handler>();
        (new Thread() {
            @Override public void run() {
                Looper.prepare();
                // The loop starts only if the supplier accepts the handler; the caller waits in
                // supplier.get for that handler.
                if(supplier.put(new Handler(new Handler.Callback() {
                    // Any message sent to this handler quits its looper and ends the thread.
                    // Runnables posted with post bypass this callback and do not quit it.
                    @Override public boolean handleMessage(Message message) {
                        Looper.myLooper().quit();
                        return false;
                    }
                }))) {
                    Looper.loop();
                }
            }
        }).start();
        return supplier.get();
    }

    public static Supplier<Handler> lazyStartHandlerThread() {
        // memoize starts the thread on the first get, and every later get returns the same
        // handler.
        return Suppliers.memoize(new Supplier<Handler>() { @Override public Handler get() { return startHandlerThread(); } });
    }

    private static class ExecutorScope<S> extends WeakReference<S> {
        public ExecutorScope(S scope) { super(scope); }
        private ExecutorService getExecutor() { return executor; }

        /**
         * Clearing the reference also shuts down its executor at once.
         */
        @Override public void clear() {
            getExecutor().shutdownNow();
            super.clear();
        }

        private final ExecutorService executor = Executors.newSingleThreadExecutor();
    }

    private static <S> Runnable toRunnable(final Task<S> task, final WeakReference<S> weakScope) {
        return new Runnable() {
            @Override public void run() {
                try {
                    // The scope is read when the task starts; if it has been collected, the task
                    // is skipped without error.
                    final S scope = weakScope.get();
                    if(scope != null) {
                        task.run(scope);
                    }
                } catch(Throwable t) {
                    t.printStackTrace();
                    // Rethrown so the Future from submit reports the failure.
                    throw Throwables.propagate(t);
                }
            }
        };
    }

    private static synchronized <S> ExecutorScope<S> getExecutorScope(@Nonnull S scope) {
        ExecutorScope<S> weakSearchScope;
        for(Iterator<ExecutorScope<?>> iterator = executorScopes.iterator(); iterator.hasNext();) {
            weakSearchScope = (ExecutorScope<S>)iterator.next();
            // Entries whose scope was collected are pruned on each lookup. shutdown lets queued
            // tasks drain, and they then skip because their scope is null.
            if(weakSearchScope.get() == null) {
                weakSearchScope.getExecutor().shutdown();
                iterator.remove();
                continue;
            }
            if(scope == weakSearchScope.get()) {
                return weakSearchScope;
            }
        }

        weakSearchScope = new ExecutorScope<S>(scope);
        executorScopes.add(weakSearchScope);
        return weakSearchScope;
    }

    /**
     * ExecutorScope does not override equals, so this HashSet compares entries by identity.
     */
    private static final Set<ExecutorScope<?>> executorScopes = Sets.newHashSet();
}
