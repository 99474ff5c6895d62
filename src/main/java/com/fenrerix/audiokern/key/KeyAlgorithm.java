package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.AudioAnalyzer;

/**
 * KeyAlgorithm.
 * <p/>
 * Abstract superclass for key recognition algorithms.
 *
 */
public abstract class KeyAlgorithm extends AudioAnalyzer {
}
