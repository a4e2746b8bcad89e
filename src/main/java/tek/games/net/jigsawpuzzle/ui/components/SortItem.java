/*
 * Holds one sort order, its label string resource and whether it is the selected row. SortAdapter
 * reads all three when binding and flips the flag through setSelected.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import tek.games.net.jigsawpuzzle.ui.components.puzzleList.SortOrder;

public class SortItem {
    private SortOrder value;
    private boolean selected = false;
    private int labelResource = 0;

    /**
     * Selected is set once here, when value is the current order.
     */
    public SortItem(SortOrder currentOrder, SortOrder value, int labelResource) {
        this.value = value;
        // Reference comparison of the two orders; a null current order selects nothing unless
        // value is also null.
        this.selected = value == currentOrder;
        this.labelResource = labelResource;
    }

    public SortOrder getValue() {
        return this.value;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getLabelResource() {
        return this.labelResource;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
