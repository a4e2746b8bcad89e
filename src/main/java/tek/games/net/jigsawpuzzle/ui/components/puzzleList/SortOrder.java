/*
 * Sort choices for the puzzle list. Each label equals its constant's name and all four differ, so
 * matchesLabel works as an equality test.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

public enum SortOrder
{
    DEFAULT("DEFAULT"),
    ALPHABETICALLY("ALPHABETICALLY"),
    COMPLETED_LAST("COMPLETED_LAST"),
    IN_PROGRESS_FIRST("IN_PROGRESS_FIRST");

    private final String label;

    SortOrder(String label)
    {
        this.label = label;
    }

    public boolean matchesLabel(SortOrder otherLabel)
    {
        return this.label.equalsIgnoreCase(otherLabel.label);
    }
}
