/*
 * Carries one cell read back from a matrix: its row, its column and the set of values found there.
 * Results sort in row-major order.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

/**
 * One matrix cell as read: its position and the values of its register. Ordered by row, then
 * column.
 */
public class MatrixResult implements Comparable<MatrixResult> {

    private final int row;
    private final int col;
    private final Set<SerializableType> values;

    public MatrixResult(int row, int col, Set<SerializableType> values) {
        this.row = row;
        this.col = col;
        this.values = values;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Set<SerializableType> getValues() {
        return values;
    }

    @Override
    public int compareTo(MatrixResult o) {
        // Integer.compare avoids the overflow that subtraction could cause; e.g. (1,5) sorts
        // before (2,0), and equal positions compare as 0.
        if (row != o.row)
            return Integer.compare(row, o.row);
        return Integer.compare(col, o.col);
    }

    @Override
    public String toString() {
        return "(" + row + "," + col + ")=" + values;
    }
}
