/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a push processor with several upstreams; every numberOfInputs inputs it emits
 * their aggregate. What follows is flushed once all upstreams have flushed.
 */
package com.fenrerix.jipes.universal;

import com.fenrerix.jipes.math.AggregateFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Join<T> extends PushProcessor<T, T> {

    private final int numberOfInputs;
    private final AggregateFunction<List<T>, T> function;
    private final List<T> inputs = new ArrayList<T>();
    private int flushes;

    public Join(final int numberOfInputs, final AggregateFunction<List<T>, T> function) {
        this(numberOfInputs, function, null);
    }

    public Join(final int numberOfInputs, final AggregateFunction<List<T>, T> function, final Object id) {
        super(id);
        this.numberOfInputs = numberOfInputs;
        this.function = function;
    }

    @Override
    public void process(final T input) throws IOException {
        inputs.add(input);
        if (inputs.size() == numberOfInputs) {
            final List<T> joined = new ArrayList<T>(inputs);
            inputs.clear();
            emit(function.aggregate(joined));
        }
    }

    @Override
    public void flush() throws IOException {
        // each upstream flushes once; only the last of them flushes what follows
        if (++flushes % numberOfInputs == 0) super.flush();
    }
}
