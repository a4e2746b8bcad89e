/*
 * Looks up the section named by getSectionId in GameState, closes at once when there is none, and
 * otherwise fills a grid with as many columns as the section's item width allows on the screen. A
 * tap hands the puzzle to PuzzleStarter together with this activity as listener and the bottom bar
 * for alternatives, and any list change rebinds the whole grid.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.progress.GameState;
import app.progress.Puzzle;
import app.progress.PuzzleSection;
import app.storage.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleSectionAdapter;

/**
 * "See all" of a section: every puzzle of the section whose id the extra "sectionId" names, as a
 * grid. When coins are short for a priced one, the free puzzles offered instead appear in the bar
 * at the bottom, which plays the chosen one.
 */
public class PuzzleCategoryActivity extends BaseActivity implements PuzzleListListener
{
    private RecyclerView puzzleList;
    private NextPuzzleToPlayView otherPuzzlesBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the intro still has to run, no layout is set and nothing else here runs.
        if(!getSplashAllowed())
            return;
        PuzzleSection section = GameState.getInstance(this).getSection(getSectionId());
        if(section == null)
        {
            // An unknown or missing section id closes the screen before any layout is set.
            finish();
            return;
        }
        setContentView(R.layout.activity_puzzle_category);

        // The title is a string resource name or the text itself, as in the list rows.
        int resourceId = AppUtils.getStringResourceId(this, section.getTitle());
        if(resourceId > 0)
            setTitleTextRes(resourceId);
        else
            setTitleText(section.getTitle());
        resourceId = AppUtils.getDrawableResourceId(this, section.getIconName());
        if(resourceId > 0)
            setTitleIcon(resourceId);
        setBackStackVisibility(View.VISIBLE);

        otherPuzzlesBar = findViewById(R.id.otherPuzzlesBar);
        puzzleList = findViewById(R.id.lstCategoryPuzzles);
        // Item sizes of 50 or less are treated as not yet computed and are worked out again before
        // the grid uses them.
        if(section.getItemWidth() <= 50 || section.getItemHeight() <= 50)
            section.calculateItemSize(this, 50);
        // A screen 1080 pixels wide with items 300 wide gives 3 columns; items wider than the
        // screen still get one column.
        int columns = Math.max(1, getResources().getDisplayMetrics().widthPixels / section.getItemWidth());
        puzzleList.setLayoutManager(new GridLayoutManager(this, columns));
        puzzleList.setAdapter(new PuzzleSectionAdapter(section.getPuzzles(), section.getItemWidth(), section.getItemHeight(), this, this));
    }

    /**
     * Read from the intent on every call, and a subclass may override it.
     */
    protected String getSectionId()
    {
        return getIntent().getStringExtra("sectionId");
    }

    @Override
    public void onSectionSelected(PuzzleSection section)
    {
    }

    /**
     * A long press shows the puzzle's image.
     */
    @Override
    public void onPuzzleSelected(Puzzle puzzle)
    {
        PuzzleStarter.showImage(this, puzzle);
    }

    @Override
    public void onPuzzleRequested(Puzzle puzzle)
    {
        // The flag is true only when this screen is a PuzzleHistoryActivity.
        PuzzleStarter.request(this, puzzle, this instanceof PuzzleHistoryActivity, this, otherPuzzlesBar);
    }

    @Override
    public void onListChanged()
    {
        // Rebinds every cell, not only the ones that changed.
        puzzleList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed()
    {
        // The slide-right transition must be set right after finish() to replace the default exit
        // animation.
        finish();
        this.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }
}
