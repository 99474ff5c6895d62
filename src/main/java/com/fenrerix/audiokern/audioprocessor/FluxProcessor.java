/*
 * Hands AbstractFluxProcessor a flux calculator for AudioBuffer input; without an argument,
 * EUCLIDEAN_DATA_FLUX_CALCULATOR is used.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.audio.AudioBuffer;

public class FluxProcessor extends AbstractFluxProcessor<AudioBuffer> {

    public FluxProcessor() {
        super(EUCLIDEAN_DATA_FLUX_CALCULATOR);
    }

    public FluxProcessor(final FluxCalculator<AudioBuffer> fluxCalculator) {
        super(fluxCalculator);
    }
}
