/*
 * Passes one value at a time from put to get through a one-slot deque: put returns false without
 * waiting when the slot is full, and get blocks until a value arrives. Nulls travel wrapped in
 * Optional; an interrupted get rethrows unchecked.
 */
package com.brisalio.util;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class BlockingSupplier<T> implements Supplier<T> {
    private final BlockingDeque<Optional<T>> deque = new LinkedBlockingDeque<Optional<T>> (1);

    public boolean put (final T t) {
        return deque.offer(Optional.fromNullable(t));
    }

    @Override public T get() {
        try {
            return deque.take().orNull();
        }
        catch (final InterruptedException cause) {
            throw Throwables.propagate(cause);
        }
    }
}
