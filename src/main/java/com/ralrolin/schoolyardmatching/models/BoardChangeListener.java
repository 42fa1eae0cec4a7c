/*
 * Callback through which Board reports flips, matches, mismatches and game end.
 */
package com.ralrolin.schoolyardmatching.models;

public interface BoardChangeListener {
    void boardChange(BoardChangeEvent evt);
}
