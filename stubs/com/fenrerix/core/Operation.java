/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * a long-running operation that can be cancelled.
 */
package com.fenrerix.core;

public interface Operation {

    String getName();

    void cancel();

    boolean canBeCancelled();

    boolean isCancelled();
}
