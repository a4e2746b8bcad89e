/*
 * Collects the CompletedPuzzle entries for one puzzle id; only same-package code such as
 * TransactionLog adds them, and readers get a fresh list.
 */
package app.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * All completed plays of one puzzle id, in the order they were logged.
 */
public class PuzzleRecord {
    private List<CompletedPuzzle> completedPuzzles = new ArrayList<>();

    void add(CompletedPuzzle record) {
        completedPuzzles.add(record);
    }

    public List<CompletedPuzzle> getCompletedPuzzles() {
        return new ArrayList<>(completedPuzzles);
    }
}
