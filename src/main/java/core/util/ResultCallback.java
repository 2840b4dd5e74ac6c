/*
 * A single callback that takes three typed values: the source, the result and a detail.
 */
package core.util;

/**
 * Receives the outcome of an operation: who ran it, the result and a detail of it.
 */
public interface ResultCallback<S, R, D> {
    void onResult(S source, R result, D detail);
}
