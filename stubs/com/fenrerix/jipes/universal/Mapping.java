/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a processor that maps each input with a map function.
 */
package com.fenrerix.jipes.universal;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.math.MapFunction;
import com.fenrerix.jipes.math.StatefulMapFunction;

public class Mapping<I, O> extends AbstractSignalProcessor<I, O> {

    private final MapFunction<I> function;

    public Mapping(final MapFunction<I> function) {
        this.function = function;
    }

    public Mapping(final MapFunction<I> function, final Object id) {
        super(id);
        this.function = function;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected O processNext(final I input) {
        return (O) function.map(input);
    }

    @Override
    public void reset() {
        super.reset();
        if (function instanceof StatefulMapFunction) ((StatefulMapFunction<I>) function).reset();
    }
}
