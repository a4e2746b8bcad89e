/*
 * Describes one row of the puzzle list, built from catalogue JSON by fromJson. The row keeps two
 * lists over the same Puzzle objects. The first is the live list that getPuzzles hands out, which
 * the sort methods re-order in place. The second is the catalogue order, which restoreDefaultOrder
 * copies back. Item size starts from the JSON and may be replaced by calculateItemSize from the
 * screen width.
 */
package app.progress;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One row of the puzzle list: {id, sectionId, title, iconName, titleVisible, itemWidth,
 * itemHeight, visibleItemCount, puzzles:[puzzle]}. The title is a string-resource name or plain
 * text, the icon a drawable name. The sorts re-order getPuzzles() in place; the catalogue order
 * is kept for restoreDefaultOrder.
 */
public class PuzzleSection {
    /** The history row: GameState fills it from the completion log, newest first. */
    public static final String HISTORY_SECTION_ID = "E777052E-BE76-49E8-B994-5A06544D138B";

    private long id;
    private String sectionId;
    private String title;
    private String iconName;
    private boolean titleVisible;
    private int itemWidth;
    private int itemHeight;
    private int visibleItemCount;
    private List<Puzzle> puzzles = new ArrayList<>();
    /**
     * Holds the same Puzzle objects as puzzles, in catalogue order; only setPuzzles writes it.
     */
    private List<Puzzle> defaultOrder = new ArrayList<>();

    static PuzzleSection fromJson(JSONObject json) {
        PuzzleSection section = new PuzzleSection();
        // Missing keys fall back to the org.json defaults, 0 for numbers and "" for strings,
        // except titleVisible (true) and visibleItemCount (4).
        section.id = json.optLong("id");
        section.sectionId = json.optString("sectionId");
        section.title = json.optString("title");
        section.iconName = json.optString("iconName");
        section.titleVisible = json.optBoolean("titleVisible", true);
        section.itemWidth = json.optInt("itemWidth");
        section.itemHeight = json.optInt("itemHeight");
        section.visibleItemCount = json.optInt("visibleItemCount", 4);
        JSONArray puzzles = json.optJSONArray("puzzles");
        List<Puzzle> list = new ArrayList<>();
        for (int i = 0; puzzles != null && i < puzzles.length(); i++) {
            Puzzle puzzle = Puzzle.fromJson(puzzles.optJSONObject(i));
            // Entries that Puzzle.fromJson turns into null are dropped, so the row may hold fewer
            // puzzles than the array.
            if (puzzle != null) list.add(puzzle);
        }
        section.setPuzzles(list);
        return section;
    }

    void setPuzzles(List<Puzzle> puzzles) {
        // Both lists are copies of the argument, so later changes to the caller's list reach
        // neither of them.
        this.puzzles = new ArrayList<>(puzzles);
        this.defaultOrder = new ArrayList<>(puzzles);
    }

    public long getId() {
        return id;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getTitle() {
        return title;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Square items sized so that visibleItemCount and a half fit across the screen, at least minSize px.
     */
    public void calculateItemSize(Context context, int minSize) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px wide screen with visibleItemCount 4 gives 1080 / 4.5 = 240 px; with
        // minSize 300 the result is 300 instead.
        itemWidth = Math.max(minSize, (int) (screenWidth / (visibleItemCount + 0.5f)));
        itemHeight = itemWidth;
    }

    public int getVisibleItemCount() {
        return visibleItemCount;
    }

    public List<Puzzle> getPuzzles() {
        // This is the live list, not a copy: the sorts and restoreDefaultOrder change what an
        // earlier caller already holds.
        return puzzles;
    }

    public void sortAlphabetically() {
        Collections.sort(puzzles, new Comparator<Puzzle>() {
            @Override
            public int compare(Puzzle a, Puzzle b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
    }

    /**
     * Uses the flags the list adapter sets; otherwise the current order is kept.
     */
    public void sortCompletedLast() {
        Collections.sort(puzzles, new Comparator<Puzzle>() {
            @Override
            public int compare(Puzzle a, Puzzle b) {
                // false sorts before true, so unfinished puzzles come first; Collections.sort is
                // stable, so each group keeps its prior order.
                return Boolean.compare(a.isCompleted(), b.isCompleted());
            }
        });
    }

    /**
     * Puzzles in progress first, the most recently played first among them.
     */
    public void sortInProgressFirst() {
        Collections.sort(puzzles, new Comparator<Puzzle>() {
            @Override
            public int compare(Puzzle a, Puzzle b) {
                if (a.isInProgress() != b.isInProgress()) return a.isInProgress() ? -1 : 1;
                // Among in-progress puzzles the larger getLastCompletedTime comes first; two
                // puzzles not in progress compare equal and keep their order.
                return a.isInProgress() ? Long.compare(b.getLastCompletedTime(), a.getLastCompletedTime()) : 0;
            }
        });
    }

    public void restoreDefaultOrder() {
        // The list is refilled in place rather than replaced, so the list returned by getPuzzles
        // stays the one being shown.
        puzzles.clear();
        puzzles.addAll(defaultOrder);
    }
}
