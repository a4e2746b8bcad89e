package app.core.common.base;

import tek.games.net.jigsawpuzzle.R;

/**
 * The attribute sets the custom views read with obtainStyledAttributes, declared in
 * res/values/attrs.xml; each index the views read is a position in its set.
 */
public class AppStyleIds {
    public static final int[] button_CompositeLayout = R.styleable.button_CompositeLayout;
    public static final int[] label_view = R.styleable.label_view;
    public static final int[] loading_view = R.styleable.loading_view;
    public static final int[] tutorial_layout = R.styleable.tutorial_layout;
    public static final int[] puzzle_play = R.styleable.puzzle_play;
}
