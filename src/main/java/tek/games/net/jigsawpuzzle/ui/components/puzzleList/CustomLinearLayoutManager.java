/*
 * Passes context, orientation and the reverse flag straight to LinearLayoutManager and overrides
 * nothing, giving the lists a named type to use.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The list layout of the menus and the challenge goals; it lays out like its base class.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager
{
    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }
}
