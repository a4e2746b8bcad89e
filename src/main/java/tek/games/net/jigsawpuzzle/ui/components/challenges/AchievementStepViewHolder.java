/*
 * Holds the views of one challenge step row and fills them from a ChallengeItem. The description
 * is rendered from HTML and the arc shows progress against the item's maximum. A completed step
 * swaps the arc for the completed icon.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import app.storage.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class AchievementStepViewHolder extends RecyclerView.ViewHolder
{
    private LabelView descriptionLabel;
    private ArcProgress progressIndicator;
    private ImageView completedIndicator;

    public AchievementStepViewHolder(View view)
    {
        super(view);

        descriptionLabel = view.findViewById(R.id.txtItemDescription);
        progressIndicator = view.findViewById(R.id.itemProgressIndicator);
        completedIndicator = view.findViewById(R.id.itemProgressCompletedIndicator);
    }

    public void bind(ChallengeItem item)
    {
        descriptionLabel.setText(AppUtils.fromHtml(item.getDescription()));

        // The maximum is also shown as the arc's bottom text, so a step needing 5 puzzles shows 5
        // under the arc.
        progressIndicator.setMax(item.getMaxProgress());
        progressIndicator.setBottomText(String.valueOf(item.getMaxProgress()));
        progressIndicator.setProgress(item.getProgress());
        // INVISIBLE rather than GONE keeps space for both indicators, so the row does not shift
        // when a step becomes completed.
        if(item.isCompleted())
        {
            progressIndicator.setVisibility(View.INVISIBLE);
            completedIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            progressIndicator.setVisibility(View.VISIBLE);
            completedIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void recycle() {
    }
}
