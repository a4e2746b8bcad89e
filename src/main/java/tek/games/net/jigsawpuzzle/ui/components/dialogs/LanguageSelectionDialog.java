/*
 * Lets the user pick the app language from four choices in a horizontal list inside a slide-down
 * dialog anchored at the top centre. The constructor settles on the current language from the
 * saved preference or the device locale, forced to one of en, fr, de or es. It passes that value
 * to every option so each can be compared with its own code. The listener is handed to the
 * adapter, and closing by dismiss or cancel reports null.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.storage.AppUtils;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LanguageAdapter;
import tek.games.net.jigsawpuzzle.ui.components.LanguageOption;

public class LanguageSelectionDialog extends SlideDownDialog {
	private LinearLayoutManager layoutManager;
	private LanguageAdapter adapter;
	private RecyclerView languageList;
	/**
	 * Overwritten in the constructor with the device locale's language code, lowercased.
	 */
	private String defaultLanguage = "en";
	private String selectedLanguage;

	public interface LanguageSelectedListener {
		void onLanguageSelected(LanguageOption language);
	}

	private LanguageSelectedListener	listener;

	public LanguageSelectionDialog(Context context, LanguageSelectedListener listener) {
		super(context, R.layout.dialog_app_language_selection, 250, true, false);
		defaultLanguage = Locale.getDefault().getLanguage().toLowerCase();
		selectedLanguage = ConfigStore.getInstance(context).getString("userSelectedAppLanguage", defaultLanguage);
		// An empty saved value falls back to the device language.
		if (selectedLanguage.length() == 0)
			selectedLanguage = defaultLanguage;
		// Any code other than the four supported ones becomes en. For example, a device set to
		// Italian with nothing saved gives it, which then becomes en.
		if (!selectedLanguage.equalsIgnoreCase("en") && !selectedLanguage.equalsIgnoreCase("fr") && !selectedLanguage.equalsIgnoreCase("de") && !selectedLanguage.equalsIgnoreCase("es")) {
			selectedLanguage = "en";
		}
		this.listener = listener;
		setupViews();
	}

	private void setupViews() {
		// Move and resize dialog
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		windowParams.width = (int) getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);
		getWindow().setAttributes(windowParams);
		adapter = createAdapter();
		layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		languageList = findViewById(R.id.languageSelectionList);
		languageList.setHasFixedSize(true);
		languageList.setLayoutManager(layoutManager);
		languageList.setAdapter(adapter);
	}

	private LanguageAdapter createAdapter() {
		ArrayList<LanguageOption> list = new ArrayList<>();
		String country = AppUtils.getDeviceCountry(getContext()).toLowerCase();
		// Check if in USA or Canada
		boolean preferAmericanFlag = false;
		// The comparison ignores case and accepts both short codes and full names for the two
		// countries.
		if (country.equalsIgnoreCase("us") || country.equalsIgnoreCase("usa") || country.equalsIgnoreCase("ca") || country.equalsIgnoreCase("canada")) {
			preferAmericanFlag = true;
		}
		// Only the English flag depends on the country: the US and Canada get the American
		// variant.
		int englishFlagId = preferAmericanFlag ? R.drawable.ic_app_language_american_alt_48dp : R.drawable.ic_app_language_english_alt_48dp;
		// Create items
		list.add(new LanguageOption(selectedLanguage, "en", getContext().getResources().getString(R.string.app_language_english), englishFlagId));
		// Every option gets selectedLanguage along with its own code, display name and flag.
		list.add(new LanguageOption(selectedLanguage, "fr", getContext().getResources().getString(R.string.app_language_french), R.drawable.ic_app_language_french_alt_48dp));
		list.add(new LanguageOption(selectedLanguage, "de", getContext().getResources().getString(R.string.app_language_german), R.drawable.ic_app_language_german_alt_48dp));
		list.add(new LanguageOption(selectedLanguage, "es", getContext().getResources().getString(R.string.app_language_spanish), R.drawable.ic_app_language_spanish_alt_48dp));
		// The adapter gets the dialog's listener directly.
		return new LanguageAdapter(list, getContext(), listener);
	}

	@Override
	public void cancel() {
		// Uses super.dismiss so the overridden dismiss does not send a second null report.
		super.dismiss();
		if (listener != null)
			listener.onLanguageSelected(null);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (listener != null)
			listener.onLanguageSelected(null);
	}
}
