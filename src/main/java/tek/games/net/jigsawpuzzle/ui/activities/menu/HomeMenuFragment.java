package tek.games.net.jigsawpuzzle.ui.activities.menu;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.progress.GameState;
import app.sound.SoundManager;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import app.storage.DeviceInfo;
import app.storage.UserAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.RequestConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAdapter;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuHost;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItem;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItemListener;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;

public class HomeMenuFragment extends Fragment implements MenuItemListener {


    private final Handler handler = new Handler();
    private MenuLayout menuLayout;
    private RecyclerView itemsList;
    private MenuAdapter adapter;
    private MenuHost host;
    private boolean fullScreen = false;
    private RequestConfirmationDialog exitDialog;
    private RequestConfirmationDialog rateDialog;


    private void logMenuEvent(String category, String event) {
        Bundle bundle = new Bundle();
        bundle.putString("action", event);
        AppUtils.logAnalyticsEvent(getContext(), category, bundle);
    }

    private void setupViews(View view) {
        menuLayout = view.findViewById(R.id.menuLayout);
        itemsList = view.findViewById(R.id.menuItemsList);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        itemsList.setLayoutManager(manager);
        itemsList.setHasFixedSize(true);
        ArrayList<MenuItem> items = buildMenuItems();
        adapter = new MenuAdapter(items, getContext(), this);
        itemsList.setAdapter(adapter);
    }

    private void rateApp() {
        ConfigStore.getInstance(getContext()).putString("LastRateTime", String.valueOf(new Date().getTime()));
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            } catch (ActivityNotFoundException e2) {
                AppUtils.logException(e2);
            }
        }
        logMenuEvent("common_menu", "rate_open");
    }

    private void showMessage(String message, boolean longDuration) {
        if (message != null && message.length() > 0) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).showToastOnUiThread(message, longDuration ? 5000L : 4000L);
            } else if (getActivity() instanceof PuzzlePlayActivity) {
                ((PuzzlePlayActivity) getActivity()).showToastText(message, longDuration ? 5000L : 4000L);
            } else {
                Toast.makeText(getContext(), message, longDuration ? Toast.LENGTH_LONG
                        : Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private String getUserId() {
        String userId = "";
        if (isLoggedIn()) {
            UserAccount account = GameState.getInstance(getContext()).getUserAccount();
            if (account != null) {
                userId = account.getUniqueUserId();
            }
        }
        return userId;
    }

    private String buildDebugInfo() {
        String debugInfo = "";
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getContext());
            debugInfo = debugInfo + "--------------------------------";
            debugInfo = debugInfo + "\nDo not edit or delete the following information,";
            debugInfo = debugInfo + "\n" + deviceInfo.getManufacturer();
            debugInfo = debugInfo + ", " + deviceInfo.getModel();
            debugInfo = debugInfo + ", " + deviceInfo.getOsVersion();
            debugInfo = debugInfo + "\n" + deviceInfo.getAppVersionName();
            debugInfo = debugInfo + "\n" + deviceInfo.getNetworkOperator();
            debugInfo = debugInfo + ", " + deviceInfo.getDeviceCountry();
            debugInfo = debugInfo + ", " + deviceInfo.getActiveNetworkDevice();
            debugInfo = debugInfo + "\n" + isLoggedIn() + " " + getUserId();
            debugInfo = debugInfo + "\n" + (getSessionToken().length() > 0);
            debugInfo = debugInfo + "\n--------------------------------\n";
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return debugInfo;
    }

    private Uri createLogFileUri() {
        Uri uri = null;
        try {
            String timeStamp = String.valueOf(new Date().getTime());
            String logFileName = timeStamp + ".log";
            String fileContents = AppUtils.encrypt("EXTRA_TEXT", buildDebugInfo() + "\n\n" + AppUtils.getLogs());
            File folder = new File(getContext().getFilesDir() + "/logs");
            if (!folder.exists()) {
                folder.mkdir();
            }
            File logFile = new File(folder.getAbsolutePath(), logFileName);
            AppUtils.writeFile(logFile.getPath(), fileContents);
            uri = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", logFile);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return uri;
    }

    private ArrayList<MenuItem> buildMenuItems() {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(MenuAction.HOME, R.string.home, R.drawable.ic_home_white_48dp));
        items.add(new MenuItem(MenuAction.SUPPORT, R.string.support_team, R.drawable.ic_communication_1_white_48dp));
        items.add(new MenuItem(MenuAction.BACKGROUND_IMAGE, R.string.select_puzzle_board_background, R.drawable.ic_style_white_48dp));
        items.add(new MenuItem(MenuAction.TUTORIAL, R.string.tutorial, R.drawable.ic_info_outline_white_48dp));
        items.add(new MenuItem(MenuAction.MUSIC_SOUND, R.string.music_and_sounds, R.drawable.ic_queue_music_white_48dp));
        items.add(new MenuItem(MenuAction.FAQ, R.string.faq, R.drawable.ic_faq_icon_white_48dp));
        items.add(new MenuItem(MenuAction.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
        items.add(new MenuItem(MenuAction.CONTACT, R.string.contact_us, R.drawable.ic_chat_bubble_outline_white_48dp));
        items.add(new MenuItem(MenuAction.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
        items.add(new MenuItem(MenuAction.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));
        return items;
    }

    private String getSessionToken() {
        return GameState.isLoaded() ? GameState.getInstance(getContext()).getSessionToken() : "";
    }

    private boolean isLoggedIn() {
        return GameState.isLoaded() ? GameState.getInstance(getContext()).isUserLoggedIn() : false;
    }

    private void setMenuExpanded(boolean expanded, boolean immediate) {
        if (menuLayout != null) {
            menuLayout.changeMenuState(expanded, immediate);
        }
    }

    public static HomeMenuFragment newInstance(boolean fullScreen) {
        HomeMenuFragment fragment = new HomeMenuFragment();
        fragment.fullScreen = fullScreen;
        return fragment;
    }

    private void openTutorial() {
        logMenuEvent("common_menu", "ITEM_TUTORIAL");
        selectMenuItem(MenuAction.TUTORIAL, false);
    }

    private void openBackgroundImage() {
        logMenuEvent("common_menu", "BACKGROUND_IMAGE");
        selectMenuItem(MenuAction.BACKGROUND_IMAGE, false);
    }

    private void selectMenuItem(MenuAction action, boolean hasSound) {
        if (host != null) {
            if (!hasSound) {
                playSound(50, "button_click");
            }
            host.onMenuAction(action);
        }
    }

    private void openContact() {
        logMenuEvent("common_menu", "ITEM_CONTACT");
        sendSupportEmail(R.string.contact_email_subject);
    }

    private void openFaq() {
        logMenuEvent("common_menu", "ITEM_FAQ");
        openLink(R.string.app_faq_link);
    }

    private void sendSupportEmail(int subjectStrId) {
        String emailTo = getResources().getString(R.string.support_email_to);
        String emailSubject = getResources().getString(subjectStrId);
        String emailBody = getResources().getString(R.string.support_email_body);
        String emailContent = buildDebugInfo();
        emailContent = emailContent + emailBody;
        emailContent = emailContent + "\n\n";
        Uri attachFileUri = null;
        if (AppUtils.isLogAttachmentEnabled()) {
            attachFileUri = createLogFileUri();
        }
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailContent);

        try {
            String packageName = "";
            String packageClass = "";
            final PackageManager packageManager = getActivity().getPackageManager();
            final List<ResolveInfo> matches = packageManager.queryIntentActivities(sendIntent, 0);
            if (matches.size() != 0) {
                // Prefer Gmail, otherwise the first app whose package name contains "mail"
                for (final ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        packageName = info.activityInfo.packageName;
                        packageClass = info.activityInfo.name;
                        break;
                    }
                }
                if (packageName.length() == 0) {
                    for (final ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().indexOf("mail") > -1) {
                            packageName = info.activityInfo.packageName;
                            packageClass = info.activityInfo.name;
                            break;
                        }
                    }
                }
                if (packageName.length() > 0) {
                    sendIntent.setComponent(new ComponentName(packageName, packageClass));
                    if (attachFileUri != null) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, attachFileUri);
                    }
                }
            } else {
                showMessageOnUiThread("No Email app found!", false);
            }
            sendIntent.setAction(Intent.ACTION_SEND);
            if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(sendIntent);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        logMenuEvent("common_menu", "feedback_open");
    }

    private void openMusicSettings() {
        logMenuEvent("common_menu", "MUSIC_SOUND");
        selectMenuItem(MenuAction.MUSIC_SOUND, false);
    }

    private void openSupport() {
        logMenuEvent("common_menu", "ITEM_SUPPORT");
        sendSupportEmail(R.string.support_email_subject);
    }

    private void openLink(int linkStrId) {
        try {
            String url = getResources().getString(linkStrId);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void playSound(long vibrationMillis, String soundKey) {
        SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
    }

    private void showMessageOnUiThread(final String message, final boolean longDuration) {
        if (isOnMainThread()) {
            showMessage(message, longDuration);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(message, longDuration);
                }
            });
        }
    }

    public void showExitDialog(boolean isRequestForHome, boolean canGoHome) {
        if (exitDialog == null) {
            exitDialog = new RequestConfirmationDialog(getContext(), fullScreen, new RequestConfirmationDialog.ConfirmationListener() {
                @Override
                public void onResponse(String button) {
                    if (exitDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            androidx.core.app.ActivityCompat.finishAffinity(getActivity());
                            exitDialog.dismissNow(false);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 1750);
                        } else if (button.equalsIgnoreCase("Neutral")) {
                            goHome();
                            exitDialog.dismissNow(false);
                        } else {
                            exitDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDismissed() {

                }
            });
        }
        if (canGoHome) {
            if (isRequestForHome) {
                exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_leave_game, R.string.exit, R.drawable.ic_exit_to_app_white_48dp,
                        R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
                exitDialog.setPositiveDefault();
                exitDialog.setNeutralRecommended();
            } else {
                exitDialog.setContent(R.string.exit_confirm, R.drawable.ic_exit_to_app_white_48dp,
                        R.string.agree_to_exit_app, R.string.exit, R.drawable.ic_exit_to_app_gold_48dp,
                        R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
                exitDialog.setPositiveRecommended();
                exitDialog.setNeutralDefault();
            }
        } else {
            if (isRequestForHome) {
                exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_go_to_home_screen, -1, -1,
                        R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
                exitDialog.setPositiveDefault();
                exitDialog.setNeutralRecommended();
            }
        }
        exitDialog.show();
    }


    public void goHome() {
        logMenuEvent("common_menu", "home_request");
        Intent home = new Intent(getActivity(), PuzzleListActivity.class);
        if (getActivity() instanceof PuzzlePlayActivity) {
            home.putExtra("showInterstitialAd", true);
        }
        startActivity(home);
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        androidx.core.app.ActivityCompat.finishAffinity(getActivity());
    }

    public void openRateDialog(boolean requestDialog) {
        if (requestDialog) {
            if (rateDialog == null) {
                rateDialog = new RequestConfirmationDialog(getContext(), fullScreen, new RequestConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onResponse(String button) {
                        if (rateDialog != null) {
                            if (button.equalsIgnoreCase("Neutral")) {
                                rateDialog.dismiss();
                                rateApp();
                            } else if (button.equalsIgnoreCase("Positive")) {
                                rateDialog.dismiss();
                                sendSupportEmail(R.string.support_email_subject);
                            } else if (button.equalsIgnoreCase("Negative")) {
                                rateDialog.dismiss();
                                logMenuEvent("common_menu", "ITEM_FAQ");
                                openLink(R.string.app_faq_link);
                            } else {
                                rateDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
            }
            rateDialog.setContent(R.string.rate_us, R.drawable.ic_grade_white_48dp,
                    R.string.rate_game_or_give_feedback, R.string.support, R.drawable.ic_communication_1_white_48dp,
                    R.string.faq, R.drawable.ic_faq_icon_white_48dp, R.string.rate, R.drawable.ic_grade_gold_48dp);
            rateDialog.setPositiveDefault();
            rateDialog.setNeutralRecommended();
            rateDialog.show();
        } else {
            rateApp();
        }
        logMenuEvent("common_menu", "rate_request");
    }

    public void shareApp() {
        ConfigStore.getInstance(getContext()).putString("LastSharedTime", String.valueOf(new Date().getTime()));
        String txt = getResources().getString(R.string.app_share_link);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        logMenuEvent("common_menu", "share_open");
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuHost) {
            host = (MenuHost) context;
        }
    }

    @Override
    public void onMenuItemClick(MenuItem menuItem) {
        setMenuExpanded(true, false);
        MenuAction action = menuItem.getAction();
        switch (action) {
            case HOME:
                showExitDialog(true, false);
                break;
            case SUPPORT:
                openSupport();
                break;
            case EXIT:
                showExitDialog(false, true);
                break;
            case CONTACT:
                openContact();
                break;
            case SHARE:
                shareApp();
                break;
            case RATE:
                openRateDialog(true);
                break;
            case MUSIC_SOUND:
                openMusicSettings();
                break;
            case FAQ:
                openFaq();
                break;
            case BACKGROUND_IMAGE:
                openBackgroundImage();
                break;
            case TUTORIAL:
                openTutorial();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showMenu(View buttonView) {
        if (menuLayout != null) {
            adapter.updateItems(buildMenuItems());
            menuLayout.showMenu(buttonView, 75, true, true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_game_home_menu, container, false);
        setupViews(fragmentView);
        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
