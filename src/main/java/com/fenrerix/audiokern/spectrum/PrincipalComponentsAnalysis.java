package com.fenrerix.audiokern.spectrum;

import com.fenrerix.audiokern.math.Floats;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Principal Components Analysis on music spectra, using a Householder reduction
 * followed by the QL algorithm with implicit shifts.
 * </p>
 */
public class PrincipalComponentsAnalysis {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(PrincipalComponentsAnalysis.class);

    /**
     * Creates a new copy of matrix. Copy will get destroyed during computation.
     * 
     * @param matrix input matrix
     * @return three principal components for each row
     */
    public float[][] compute(final float[][] matrix) {
        // Each row is cloned, so the caller's rows stay untouched by the destructive computation.
        float[][] copy = new float[matrix.length][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = matrix[i].clone();
        }
        return computeDestructively(copy);
    }

    /**
     * Computes the principal components. The given matrix is modified.
     * 
     * @param matrix input
     * @return principal components
     */
    public float[][] computeDestructively(final float[][] matrix) {
        // get average of all frames
        final float[] mean = Floats.meanOfColumns(matrix);
        // get stdDev of all frames
        final float[] stdDev = Floats.stdDevOfColumns(matrix, mean);

        // for each frame value
        //   subtract arithmetic mean
        //   divide by standardDeviation * sqrt(number of frames)
        final int frameCount = matrix.length;
        // Requires at least one row and rows of equal length.
        final int columnCount = matrix[0].length;
        final float scaleFactor = (float) Math.sqrt((float) frameCount);
        for (int f = 0; f < frameCount; f++) {
            for (int c = 0; c < columnCount; c++) {
                matrix[f][c] -= mean[c];
                // This scaling is meant to give each column a sum of squares of 1, which is why
                // the covariance diagonal is set to 1 below instead of summed. A constant column
                // has stdDev 0, and its values become NaN or infinite.
                matrix[f][c] /= stdDev[c] * scaleFactor;
            }
        }

        // calc covariance matrix
        float covarianceMatrix[][] = new float[columnCount][columnCount];
        // Only the upper triangle is summed and then mirrored. The loop stops one column early, so
        // the last diagonal entry is set after it.
        for (int c1 = 0; c1 < columnCount - 1; c1++) {
            float[] rowC1 = covarianceMatrix[c1];
            rowC1[c1] = 1;
            for (int c2 = c1 + 1; c2 < columnCount; c2++) {
                rowC1[c2] = 0;
                for (int f = 0; f < frameCount; f++)
                    rowC1[c2] += matrix[f][c1] * matrix[f][c2];
                covarianceMatrix[c2][c1] = rowC1[c2];  // Covariance matrix is also symmetric
            }
        }
        covarianceMatrix[columnCount - 1][columnCount - 1] = 1.0f;

        // use the Householder reduction
        // The reduction fills diagonal and subDiagonal, and overwrites the covariance matrix with
        // the transformation.
        float[] diagonal = new float[covarianceMatrix[0].length];
        float[] subDiagonal = new float[covarianceMatrix[0].length];
        reduceMatrixToFewerDimensionsUsingHouseholder(covarianceMatrix, diagonal, subDiagonal);

        // QL algorithm with implicit shifts (tqli) on the tridiagonal matrix
        int i;
        float[] d = diagonal;
        float[] e = subDiagonal;
        // matrix with eigenvectors
        float[][] z = covarianceMatrix;
        int m, iter, l, k;
        float dumRe;
        int n = covarianceMatrix[0].length;
        // The reduction stores the sub-diagonal as e[1..n-1]. The QL step expects it at e[0..n-2],
        // with e[n-1] = 0.
        for (i = 1; i < n; i++)
            e[i - 1] = e[i];

        e[n - 1] = 0f;
        for (l = 0; l < n; l++) {
            // "l tracks the index of the current eigenvalue"
            iter = 0;
            do {
                // look for a small sub-diagonal element
                for (m = l; m < n - 1; m++) {
                    dumRe = Math.abs(d[m]) + Math.abs(d[m + 1]);
                    // The off-diagonal element counts as zero when adding it to its neighbours'
                    // magnitudes leaves that float sum unchanged.
                    if (Math.abs(e[m]) + dumRe == dumRe) {
                        break;
                    }
                }

                if (m != l) {
                    // Each eigenvalue gets at most 30 iterations before giving up.
                    if (iter++ == 30)
                        throw new RuntimeException("No convergence in tqli()");

                    float g, r, s, c, p, f, b;
                    g = (d[l + 1] - d[l]) / (2.0f * e[l]);
                    r = (float) Math.sqrt(g * g + 1.0f);

                    // The shift is taken from the leading 2x2 block, using SIGN to avoid
                    // cancellation.
                    g = d[m] - d[l] + e[l] / (g + SIGN(r, g));
                    s = c = 1.0f;
                    p = 0.0f;
                    for (i = m - 1; i >= l; i--) {
                        f = s * e[i];
                        b = c * e[i];
                        // The rotation parameters are derived from whichever of f and g is larger,
                        // which keeps c and s bounded and avoids overflow.
                        if (Math.abs(f) >= Math.abs(g)) {
                            c = g / f;
                            r = (float) Math.sqrt(c * c + 1.0);
                            e[i + 1] = f * r;
                            c *= (s = 1.0f / r);
                        }
                        else {
                            s = f / g;
                            r = (float) Math.sqrt(s * s + 1.0);
                            e[i + 1] = g * r;
                            s *= (c = 1.0f / r);
                        }
                        g = d[i + 1] - p;
                        r = (d[i] - g) * s + 2.0f * c * b;
                        p = s * r;
                        d[i + 1] = g + p;
                        g = c * r - b;

                        // The same plane rotation is applied to columns i and i+1 of z, so z
                        // accumulates the eigenvectors.
                        for (k = 0; k < n; k++) {
                            f = z[k][i + 1];
                            z[k][i + 1] = s * z[k][i] + c * f;
                            z[k][i] = c * z[k][i] - s * f;
                        }
                    }

                    d[l] = d[l] - p;
                    e[l] = g;
                    e[m] = 0.0f;
                }

            } while (m != l);
        }
        // project each frame onto the eigenvectors of the three largest eigenvalues, largest
        // first; tqli leaves the eigenvalues in d unsorted. This needs at least three columns.
        final int targetDimensions = 3;
        final Integer[] order = new Integer[columnCount];
        for (int c = 0; c < columnCount; c++) order[c] = c;
        Arrays.sort(order, (c1, c2) -> Float.compare(d[c2], d[c1]));
        float[][] principalComponents = new float[matrix.length][targetDimensions];
        // for each frame
        for (int f = 0; f < principalComponents.length; f++) {
            // get coordinate vector
            final float[] coordinates = matrix[f];
            // for each dimension
            for (int d1 = 0; d1 < targetDimensions; d1++) {
                // for each coordinate in vector
                for (int d2 = 0; d2 < columnCount; d2++) {
                    // add coordinate * eigenvector
                    principalComponents[f][d1] += coordinates[d2] * z[d2][order[d1]];
                }
            }
        }
        return principalComponents;
    }

    /**
     * Householder reduction of a real symmetric matrix to tridiagonal form (tred2).
     * On return, <code>a</code> holds the orthogonal transformation, <code>d</code> the
     * diagonal and <code>e</code> the sub-diagonal elements (with <code>e[0] = 0</code>).
     *
     * @param a symmetric matrix, gets replaced
     * @param d diagonal elements
     * @param e sub-diagonal elements
     */
    private static void reduceMatrixToFewerDimensionsUsingHouseholder(final float[][] a, final float[] d, final float[] e) {
        final int n = a.length;
        for (int i = n - 1; i > 0; i--) {
            final float[] row = a[i];
            final int l = i - 1;
            float h = 0.0f;
            // For i == 1 there is nothing to reduce; the element is copied straight into e.
            if (l > 0) {
                float scale = 0.0f;
                for (int k = 0; k < i; k++)
                    scale += Math.abs(row[k]);
                // A zero scale means the row is already reduced, so the transformation is skipped.
                if (scale == 0.0f) {
                    e[i] = row[l];
                }
                else {
                    for (int k = 0; k < i; k++) {
                        row[k] /= scale;
                        h += row[k] * row[k];
                    }
                    final float f = row[l];
                    // Giving g the opposite sign of f keeps f - g free of cancellation.
                    final float g = (float) (f > 0.0f ? -Math.sqrt(h) : Math.sqrt(h));
                    e[i] = scale * g;
                    h -= f * g;
                    row[l] = f - g;
                    float sum = 0.0f;
                    for (int j = 0; j < i; j++) {
                        a[j][i] = row[j] / h;
                        float gj = 0.0f;
                        for (int k = 0; k <= j; k++)
                            gj += a[j][k] * row[k];
                        for (int k = j + 1; k < i; k++)
                            gj += a[k][j] * row[k];
                        e[j] = gj / h;
                        sum += e[j] * row[j];
                    }
                    final float hh = sum / (h + h);
                    for (int j = 0; j < i; j++) {
                        final float fj = row[j];
                        final float gj = e[j] = e[j] - hh * fj;
                        for (int k = 0; k <= j; k++)
                            a[j][k] -= fj * e[k] + gj * row[k];
                    }
                }
            }
            else {
                e[i] = row[l];
            }
            // d[i] temporarily holds h; the accumulation pass below uses d[i] != 0 to tell whether
            // row i was transformed.
            d[i] = h;
        }
        d[0] = 0.0f;
        e[0] = 0.0f;
        // accumulate the transformations
        for (int i = 0; i < n; i++) {
            final float[] row = a[i];
            if (d[i] != 0.0f) {
                for (int j = 0; j < i; j++) {
                    float g = 0.0f;
                    for (int k = 0; k < i; k++)
                        g += row[k] * a[k][j];
                    for (int k = 0; k < i; k++)
                        a[k][j] -= g * a[k][i];
                }
            }
            // d[i] is overwritten with the diagonal here, after it has served as the flag.
            d[i] = row[i];
            row[i] = 1.0f;
            for (int j = 0; j < i; j++) {
                row[j] = 0.0f;
                a[j][i] = 0.0f;
            }
        }
    }

    /**
     * Returns the magnitude of <code>a</code> with the sign of <code>b</code>.
     */
    private static float SIGN(final float a, final float b) {
        // A b of 0 yields the positive magnitude.
        return b < 0.0f ? -Math.abs(a) : Math.abs(a);
    }

}
