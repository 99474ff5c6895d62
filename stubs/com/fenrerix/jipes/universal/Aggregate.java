/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a push processor that aggregates each input to one value.
 */
package com.fenrerix.jipes.universal;

import com.fenrerix.jipes.math.AggregateFunction;

import java.io.IOException;

public class Aggregate<I, O> extends PushProcessor<I, O> {

    private final AggregateFunction<I, O> function;

    public Aggregate(final AggregateFunction<I, O> function) {
        this(function, null);
    }

    public Aggregate(final AggregateFunction<I, O> function, final Object id) {
        super(id);
        this.function = function;
    }

    @Override
    public void process(final I input) throws IOException {
        emit(function.aggregate(input));
    }
}
