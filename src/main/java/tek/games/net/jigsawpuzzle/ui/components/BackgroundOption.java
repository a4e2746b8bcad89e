/*
 * Holds one choice for a background picker: an image path, an inventory path, a small preview
 * bitmap and a selected flag. The preview is decoded once in the constructor and stays in memory
 * until recycleThumbnail releases it.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;

import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;

public class BackgroundOption {
    private String path = "";
    private Bitmap thumbnail;
    private boolean selected = false;
    private String inventoryPath = "";


    /**
     * Both paths are assigned first so they survive a failed decode; any exception is logged
     * and leaves the thumbnail null.
     */
    public BackgroundOption(Context context, String currentPath, String inventoryPath, String path) {
        try {
            this.inventoryPath = inventoryPath;
            this.path = path;
            // A case-insensitive match against the current path sets the starting selection. A
            // null path throws here and lands in the catch, so selected stays false.
            this.selected = path.equalsIgnoreCase(currentPath);
            int width = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_width_dp);
            int height = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_height_dp);
            int[] sampleSizes = AppUtils.calculateSampleSize(context, path, width, height);
            // Only the first value returned is used. Multiplying by 4 and capping at 16 turns 2
            // into 8 and 5 into 16.
            int sampleSize = sampleSizes[0] * 4;
            if (sampleSize > 16) {
                sampleSize = 16;
            }

            this.thumbnail = AppUtils.decodeBitmap(context, path, sampleSize, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    /**
     * The field is nulled after recycling, so a second call does nothing and getThumbnail returns
     * null afterwards.
     */
    public void recycleThumbnail() {
        if (this.thumbnail != null) {
            this.thumbnail.recycle();
            this.thumbnail = null;
        }

    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public String getPath() {
        return this.path;
    }

    public String getInventoryPath() {
        return this.inventoryPath;
    }

    public boolean isSelected() {
        return this.selected;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
