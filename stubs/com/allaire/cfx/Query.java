/*
 * Stand-in for the CFX API's Query interface (com.allaire.cfx), which no registry serves.
 * It holds only the members that the engine's callers use: a query's columns, its row count and
 * the value at a 1-based row and column.
 */
package com.allaire.cfx;

public interface Query {
    String[] getColumns();

    int getRowCount();

    String getData(int row, int col);
}
