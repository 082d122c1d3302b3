/*
 * Holds flat values with their dimension lengths; the constructor and getters keep and return the
 * same arrays, uncopied.
 */
package solvelor;

/**
 * <p>Numeric data and its shape.</p>
 */
public class NumericData {
    private final double[] data;
    private final long[] shape;

    public NumericData(double[] data, long[] shape) {
        this.data = data;
        this.shape = shape;
    }

    public double[] getData() {
        return data;
    }

    public long[] getShape() {
        return shape;
    }
}
