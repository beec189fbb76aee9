// Stands in for SuperSLiM's LinearSLM (com.tonicartos.superslim, not served): a section laid out one item a row.
package com.tonicartos.superslim;

/**
 * Marks a section whose items each take the full width.
 */
public class LinearSLM {

    public static final int ID = 1;
}
