/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a processor that pulls its input from a connected source.
 */
package com.fenrerix.jipes;

public interface SignalPullProcessor<I, O> extends SignalSource<O> {

    SignalSource<I> getConnectedSource();

    void connectTo(SignalSource<I> source);

    /** Sets the argument as this processor's source and returns it, so chains are built backwards. */
    <O2> SignalPullProcessor<O2, I> connectTo(SignalPullProcessor<O2, I> processor);
}
