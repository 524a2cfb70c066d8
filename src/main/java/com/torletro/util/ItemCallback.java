package com.torletro.util;

/**
 * Receives a stream of items from a loader: onItem for each item as it is found, then either
 * onDone once at the end or onError if the load failed. All calls come on the loader's thread.
 *
 * @param <R> the final result type
 * @param <E> the error type
 * @param <T> the item type
 */
public interface ItemCallback<R, E, T> {
    void onItem(T item);

    void onDone(R result);

    void onError(E error);
}
