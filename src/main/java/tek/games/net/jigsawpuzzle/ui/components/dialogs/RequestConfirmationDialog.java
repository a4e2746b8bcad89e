/*
 * A reusable prompt with title, icon, question, optional footer and up to three buttons. Callers
 * either pass resource ids to setContent, where a negative id leaves a part hidden, or use the
 * show, hide, label and styling setters one at a time. Each button click reports a fixed response
 * string to ConfirmationListener.onResponse and leaves closing the dialog to the caller. Cancel
 * and dismiss both report onDismissed.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.storage.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class RequestConfirmationDialog extends SlideDownDialog {

  private CompositeButton positiveButton;
  private CompositeButton negativeButton;
  private CompositeButton neutralButton;
  private ConfirmationListener listener;
  private LabelView footerLabel;
  private LabelView questionLabel;
  private LabelView titleLabel;
  private ImageView iconView;

  public interface ConfirmationListener {
    void onResponse(String chosenResponse);
    void onDismissed();
  }

  /**
   * fullScreen is passed through to SlideDownDialog.
   */
  public RequestConfirmationDialog(Context context, boolean fullScreen, ConfirmationListener listener) {
    super(context, R.layout.dialog_request_user_confirmation, 100, fullScreen, true);
    this.listener = listener;
    initViews();
  }

  private void initViews() {

    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.CENTER;
    params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);

    getWindow().setAttributes(params);

    this.titleLabel = findViewById(R.id.txtDialogTitle);
    this.iconView = findViewById(R.id.imgDialogTitle);
    this.questionLabel = findViewById(R.id.txtDialogQuestion);
    this.footerLabel = findViewById(R.id.txtDialogQuestionFooter);
    this.positiveButton = findViewById(R.id.btnPositiveResponse);
    this.negativeButton = findViewById(R.id.btnNegativeResponse);
    this.neutralButton = findViewById(R.id.btnNeutralResponse);

    // The listener receives exactly the strings Positive, Negative and Neutral, one per button.
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null) {
          listener.onResponse("Positive");
        }
      }
    });

    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null) {
          listener.onResponse("Negative");
        }
      }
    });

    neutralButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null) {
          listener.onResponse("Neutral");
        }
      }
    });

  }

  /**
   * Gold text with the recommended frame; setPositiveDefault restores white text and the plain
   * frame.
   */
  public void setPositiveRecommended() {
    if(positiveButton != null) {
      positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
      positiveButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
    }
  }

  /**
   * The show and hide methods only toggle visibility; text and icons stay as last set.
   */
  public void showNegative() {
    if(negativeButton != null) {
      negativeButton.setVisibility(View.VISIBLE);
    }
  }

  public void showNeutral() {
    if(neutralButton != null) {
      neutralButton.setVisibility(View.VISIBLE);
    }
  }

  public void showPositive() {
    if(positiveButton != null) {
      positiveButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Calls the parent's dismiss instead of its cancel, so a back-press cancel reaches the listener
   * as onDismissed, the same as dismiss.
   */
  @Override
  public void cancel(){
    super.dismiss();
    if(listener != null) {
      listener.onDismissed();
    }
  }

  @Override
  public void dismiss(){
    super.dismiss();
    if(listener != null) {
      listener.onDismissed();
    }
  }

  public void hideNegative() {
    if(negativeButton != null) {
      negativeButton.setVisibility(View.GONE);
    }
  }

  public void hideNeutral() {
    if(neutralButton != null) {
      neutralButton.setVisibility(View.GONE);
    }
  }

  public void hidePositive() {
    if(positiveButton != null) {
      positiveButton.setVisibility(View.GONE);
    }
  }

  /**
   * A null or empty html is ignored, so it leaves any earlier footer visible; only setContent
   * hides the footer. Links become clickable only when the text contains an <a tag, and they take
   * the label's primary colour.
   */
  public void setFooterText(String html) {
    if(html != null && html.length() > 0) {
      footerLabel.setVisibility(View.VISIBLE);
      footerLabel.setText(AppUtils.fromHtml(html));
      if(html.indexOf("<a") > -1) {
        footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
        footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());
      }
    }
  }

  /**
   * Renders message as HTML, while setQuestionText shows it as plain text; both ignore null or
   * empty input.
   */
  public void setQuestionHtml(String message) {
    if(message != null && message.length() > 0) {
      questionLabel.setVisibility(View.VISIBLE);
      questionLabel.setText(AppUtils.fromHtml((message)));
    }
  }

  public void setQuestionText(String message) {
    if(message != null && message.length() > 0) {
      questionLabel.setVisibility(View.VISIBLE);
      questionLabel.setText(message);
    }
  }

  /**
   * All arguments are resource ids, and any negative value means absent. Everything is hidden
   * first, so parts omitted here disappear even if they were shown before. A button appears when
   * its label or its icon is given, and only the given ones are applied. For example,
   * setContent(t, -1, q, ok, -1, -1, -1, -1, -1) shows the title, the question and a text-only
   * positive button, with no icon, footer or other buttons.
   */
  public void setContent(int title, int icon, int question, int positiveLabel, int positiveResIcon, int negativeLabel, int negativeResIcon, int neutralLabel, int neutralResIcon) {
    titleLabel.setVisibility(View.GONE);
    iconView.setVisibility(View.GONE);
    questionLabel.setVisibility(View.GONE);
    footerLabel.setVisibility(View.GONE);
    positiveButton.setVisibility(View.GONE);
    negativeButton.setVisibility(View.GONE);
    neutralButton.setVisibility(View.GONE);
    if(title > -1) {
      titleLabel.setVisibility(View.VISIBLE);
      titleLabel.setText(title);
    }
    if(icon > -1) {
      iconView.setVisibility(View.VISIBLE);
      iconView.setImageResource(icon);
    }
    if(question > -1) {
      questionLabel.setVisibility(View.VISIBLE);
      questionLabel.setText(question);
    }
    if(positiveLabel > -1 || positiveResIcon > -1) {
      positiveButton.setVisibility(View.VISIBLE);
      if(positiveLabel > -1) {
        positiveButton.setText(positiveLabel);
      }
      if(positiveResIcon > -1) {
        positiveButton.setImageResourceAnimated(positiveResIcon, false);
      }
    }
    if(negativeLabel > -1 || negativeResIcon > -1) {
      negativeButton.setVisibility(View.VISIBLE);
      if(negativeLabel > -1) {
        negativeButton.setText(negativeLabel);
      }
      if(negativeResIcon > -1) {
        negativeButton.setImageResourceAnimated(negativeResIcon, false);
      }
    }
    if(neutralLabel > -1 || neutralResIcon > -1) {
      neutralButton.setVisibility(View.VISIBLE);
      if(neutralLabel > -1) {
        neutralButton.setText(neutralLabel);
      }
      if(neutralResIcon > -1) {
        neutralButton.setImageResourceAnimated(neutralResIcon, false);
      }
    }
  }

  /**
   * Negative ids are skipped, so label and image can be changed on their own. Visibility is
   * untouched, so a hidden button still needs showNegative.
   */
  public void setNegativeLabel(int imageResource, int labelResource) {
    if(negativeButton != null) {
      if (labelResource > -1) {
        negativeButton.setText(labelResource);
      }
      if (imageResource > -1) {
        negativeButton.setImageResourceAnimated(imageResource, false);
      }
    }
  }

  public void setNeutralLabel(int imageResource, int labelResource) {
    if(neutralButton != null) {
      if (labelResource > -1) {
        neutralButton.setText(labelResource);
      }
      if (imageResource > -1) {
        neutralButton.setImageResourceAnimated(imageResource, false);
      }
    }
  }

  /**
   * In this String overload, a null or empty label keeps the current text.
   */
  public void setNeutralLabel(int imageResource, String label) {
    if(neutralButton != null) {
      if (label != null && label.length() > 0) {
        neutralButton.setText(label);
      }
      if (imageResource > -1) {
        neutralButton.setImageResourceAnimated(imageResource, false);
      }
    }
  }

  /**
   * Reverses setNeutralRecommended: white text and the plain frame.
   */
  public void setNeutralDefault() {
    if(neutralButton != null) {
      neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
      neutralButton.setFrameDrawable(R.drawable.square_button_frame);
    }
  }

  /**
   * Gold text with the recommended frame marks the neutral button as the suggested choice.
   */
  public void setNeutralRecommended() {
    if(neutralButton != null) {
      neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
      neutralButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
    }
  }

  /**
   * Same rules as setNegativeLabel: negative ids are skipped, and visibility is not changed.
   */
  public void setPositiveLabel(int imageResource, int labelResource) {
    if(positiveButton != null) {
      if (labelResource > -1) {
        positiveButton.setText(labelResource);
      }
      if (imageResource > -1) {
        positiveButton.setImageResourceAnimated(imageResource, false);
      }
    }
  }
  /**
   * In this String overload, a null or empty label keeps the current text.
   */
  public void setPositiveLabel(int imageResource, String label) {
    if(positiveButton != null) {
      if (label != null && label.length() > 0) {
        positiveButton.setText(label);
      }
      if (imageResource > -1) {
        positiveButton.setImageResourceAnimated(imageResource, false);
      }
    }
  }

  /**
   * Reverses setPositiveRecommended: white text and the plain frame.
   */
  public void setPositiveDefault() {
    if(positiveButton != null) {
      positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
      positiveButton.setFrameDrawable(R.drawable.square_button_frame);
    }
  }

}
