/*
 * One entry in the language list: a code, a display label, an image resource id and a selected
 * flag. The flag starts true when the code matches the current one, ignoring case, and
 * LanguageAdapter.selectItem moves it later.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public class LanguageOption {
    private String code = "";
    private boolean selected = false;
    private String label = "";
    private int imageResource = 0;

    public LanguageOption(String currentCode, String code, String label, int imageResource) {
        this.code = code;
        this.selected = code.equalsIgnoreCase(currentCode);
        this.label = label;
        this.imageResource = imageResource;
    }

    public String getCode() {
        return this.code;
    }


    public boolean isSelected() {
        return this.selected;
    }

    public int getImageResource() {
        return this.imageResource;
    }


    public String getLabel() {
        return this.label;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
