/*
 * Static helpers on row-major double[][] matrices: transpose, product and inverse. Each returns a
 * new array, and inverse works on copies of the input rows, so the inputs keep their values.
 */
package com.welvoro.remotesalestouch.utils;

import java.util.Arrays;

public class Matrix {

    public static double[][] transpose(double[][] a) {
        // The column count is read from row 0, so all rows must be that long; a 2x3 input gives a
        // 3x2 result.
        double[][] t = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[0].length; j++) {
                t[j][i] = a[i][j];
            }
        }
        return t;
    }

    public static double[][] multiply(double[][] a, double[][] b) {
        // With a of size n x k and b of size k x m, the result is n x m. The inner loop runs over
        // b's rows, so every row of a needs at least b.length entries.
        double[][] c = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                double sum = 0;
                for (int k = 0; k < b.length; k++) {
                    sum += a[i][k] * b[k][j];
                }
                c[i][j] = sum;
            }
        }
        return c;
    }

    // Gauss-Jordan with partial pivoting. A singular matrix gives NaN in every cell.
    public static double[][] inverse(double[][] a) {
        int n = a.length;
        double[][] m = new double[n][];
        double[][] inv = new double[n][n];
        for (int i = 0; i < n; i++) {
            // Rows are cloned so elimination changes only the copy. inv starts as the identity and
            // receives every row operation applied to m.
            m[i] = a[i].clone();
            inv[i][i] = 1.0d;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                // Partial pivoting picks the row with the largest absolute value in this column,
                // which limits the growth of rounding error.
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            }
            // If even the best pivot is under 1e-12, the matrix is treated as singular.
            if (Math.abs(m[pivot][col]) < 1e-12) {
                for (double[] row : inv) Arrays.fill(row, Double.NaN);
                return inv;
            }
            double[] tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp;
            tmp = inv[col]; inv[col] = inv[pivot]; inv[pivot] = tmp;
            double p = m[col][col];
            // Dividing the pivot row by p makes the pivot 1; for example, the row [2, 4] becomes
            // [1, 2].
            for (int j = 0; j < n; j++) {
                m[col][j] /= p;
                inv[col][j] /= p;
            }
            // Clearing this column above and below the pivot turns m into the identity by the last
            // column, so inv then holds the inverse.
            for (int r = 0; r < n; r++) {
                double f = m[r][col];
                if (r == col || f == 0) continue;
                for (int j = 0; j < n; j++) {
                    m[r][j] -= f * m[col][j];
                    inv[r][j] -= f * inv[col][j];
                }
            }
        }
        return inv;
    }
}
