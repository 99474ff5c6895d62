/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * receives the progress of an operation as a fraction from 0 to 1.
 */
package com.fenrerix.core;

public interface ProgressListener {

    void progress(float fraction);
}
