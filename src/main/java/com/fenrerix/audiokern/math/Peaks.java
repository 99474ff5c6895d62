package com.fenrerix.audiokern.math;

/**
 * Peaks in a signal.
 */
public final class Peaks {

    private Peaks() {
        // no need to instantiate
    }

    /**
     * Creates a new {@link PeakPicker}, that finds peaks relative to a threshold.
     *
     * @param relativeThreshold relative peak threshold
     * @return PeakPicker
     */
    public static PeakPicker<ContrastPeak> createRelativeContrastPeakPicker(final float relativeThreshold) {
        return new PeakPicker<ContrastPeak>() {
            private ContrastPeak[] findRelativeContrastPeaks(final float[] data, int start, int length) {
                // Min and max span the whole array, not just the start/length range, so the
                // threshold for a sub-range depends on data outside it.
                final float min = Floats.min(data);
                final float max = Floats.max(data);
                // Example: data ranging from 2 to 12 with relativeThreshold 0.25 gives an absolute
                // contrast threshold of 2.5.
                final float threshold = (max - min) * relativeThreshold;
                return findContrastPeaks(threshold, data, start, length);
            }

            @Override
            public final ContrastPeak[] findPeaks(final float[] data) {
                return findRelativeContrastPeaks(data, 0, data.length);
            }

            @Override
            public final ContrastPeak[] findPeaks(final float[] data, final int start, final int length) {
                return findRelativeContrastPeaks(data, start, length);
            }
        };
    }

    /**
     * Creates a new {@link PeakPicker}, that finds peaks whose contrast exceeds an absolute threshold.
     *
     * @param absoluteThreshold absolute peak threshold, below which peaks are not considered
     * @return PeakPicker
     */
    public static PeakPicker<ContrastPeak> createAbsoluteContrastPeakPicker(final float absoluteThreshold) {
        return new PeakPicker<ContrastPeak>() {
            private ContrastPeak[] findAbsoluteContrastPeaks(final float[] data, final int start, final int length) {
                return findContrastPeaks(absoluteThreshold, data, start, length);
            }

            @Override
            public final ContrastPeak[] findPeaks(final float[] data) {
                return findAbsoluteContrastPeaks(data, 0, data.length);
            }

            @Override
            public final ContrastPeak[] findPeaks(final float[] data, final int start, final int length) {
                return findAbsoluteContrastPeaks(data, start, length);
            }
        };
    }

    /**
     * Peaks can be at most as many as the range has samples, so the scratch array is sized by
     * length and trimmed afterwards.
     */
    private static ContrastPeak[] findContrastPeaks(final float threshold, final float[] data, final int start, final int length) {
        final ContrastPeak[] peaks = new ContrastPeak[length];
        int counter = 0;
        // find a local minimum
        int index = start + length - 1;
        float min = Float.MAX_VALUE;
        // Walks down the leading non-increasing run and stops at its last, lowest sample; equal
        // values move the minimum to the right. If the whole range keeps falling, index ends at
        // the last sample and no peak is found.
        for (int i = start; i < start + length; i++) {
            final float value = data[i];
            if (value <= min) {
                min = value;
                index = i;
            } else if (value > min) {
                break;
            }
        }
        counter = findContrastPeaks(threshold, data, start, length, peaks, counter, index);
        // shorten array when returning, since only counter peaks had been found
        final ContrastPeak[] result = new ContrastPeak[counter];
        System.arraycopy(peaks, 0, result, 0, counter);
        return result;
    }

    /**
     * Walks from local minimum to local minimum and records the maxima in between.
     *
     * @return number of peaks stored in <i>peaks</i>
     */
    private static int findContrastPeaks(final float threshold, final float[] data, final int start, final int length, final ContrastPeak[] peaks, int counter, int index) {
        // Each pass starts at the previous local minimum and ends at the next one, so consecutive
        // peaks share the minimum between them.
        while (index < start + length - 1) {
            final int localStart = index + 1;
            final int localLength = start + length - localStart;
            // find a local extremum within this portion of the data
            float maxFrom = Float.NEGATIVE_INFINITY;
            float minTo = Float.POSITIVE_INFINITY;
            // this int[] will contain ...
            // [0] the index of the max value (from where we search to the right)
            // [1] the index of the min value (to where we search to the left)
            final int[] maxMinIndices = new int[]{-1, -1};
            for (int i = localStart; i < localStart + localLength; i++) {
                final float value = data[i];
                // Climbs while no descent has been seen; the first drop switches to tracking the
                // falling side, and the first value not below that minimum ends the segment.
                if (value > maxFrom && minTo == Float.POSITIVE_INFINITY) {
                    maxFrom = value;
                    maxMinIndices[0] = i;
                } else if (value < minTo) {
                    minTo = value;
                    maxMinIndices[1] = i;
                } else if (value >= minTo) {
                    break;
                }
            }
            // A segment without both a rise and a fall (for example a trailing rising edge) yields
            // no peak and ends the scan.
            if (maxMinIndices[1] < 0 || maxMinIndices[0] < 0) {
                break;
            }
            final float c0 = data[maxMinIndices[0]] - data[index];
            final float c1 = data[maxMinIndices[0]] - data[maxMinIndices[1]];
            // A peak must stand out by more than the threshold on both sides; its contrast is the
            // smaller side. Example: minimum 1, maximum 6, next minimum 4 gives contrasts 5 and 2,
            // so contrast 2.
            if (c0 > threshold && c1 > threshold) {
                peaks[counter] = new ContrastPeak(maxMinIndices[0], Math.min(c0, c1));
                counter++;
            }
            // Always moves right, because the new minimum comes after the maximum, so the loop
            // ends.
            index = maxMinIndices[1];
        }
        return counter;
    }

    /**
     * Defines how to find peaks.
     */
    public interface PeakPicker<T extends Peak> {

        /**
         * Returns the index of the highest peaks.
         *
         * @param data data
         * @return index of highest peaks in the window data
         */
        T[] findPeaks(float[] data);

        /**
         * Finds highest peaks in a range of the data.
         *
         * @param data   data
         * @param start  start index
         * @param length length from start
         * @return index of highest peaks in the window data
         */
        T[] findPeaks(float[] data, int start, int length);
    }

    /**
     * A Peak.
     */
    public static class Peak {
        private int index;

        public Peak(final int index) {
            this.index = index;
        }

        /**
         * Index.
         *
         * @return index
         */
        public int getIndex() {
            return index;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Peak peak = (Peak) o;

            if (index != peak.index) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return index;
        }

        @Override
        public String toString() {
            return "Peak{" +
                    "index=" + index +
                    '}';
        }
    }

    /**
     * A peak and its relative contrast.
     */
    public static class ContrastPeak extends Peak {
        private float contrast;

        private ContrastPeak(final int index, final float contrast) {
            super(index);
            this.contrast = contrast;
        }

        /**
         * Returns contrast relative to the surrounding local minima.
         *
         * @return contrast
         */
        public float getContrast() {
            return contrast;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            final ContrastPeak that = (ContrastPeak) o;

            if (Float.compare(that.contrast, contrast) != 0) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Matches equals, which compares with Float.compare, so every value that compares
            // equal gets the same hash.
            result = 31 * result + (contrast != +0.0f ? Float.floatToIntBits(contrast) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ContrastPeak{" +
                    "index=" + getIndex() +
                    "contrast=" + contrast +
                    '}';
        }
    }

}
