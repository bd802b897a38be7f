// Stand-in for the host platform's Cardinality: min and max occurrences, -1 meaning unbounded.
package com.fenterix.clerk.rdfxml;

public class Cardinality {

    private final int min;
    private final int max;

    public Cardinality(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "[" + min + ".." + (max < 0 ? "*" : String.valueOf(max)) + "]";
    }
}
