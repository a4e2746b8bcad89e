package tek.games.net.jigsawpuzzle.ui.activities.menu;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import app.progress.GameState;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import app.storage.DeviceInfo;
import app.storage.DeviceUtils;
import app.storage.LanguageHelper;
import app.storage.UserAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LanguageOption;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdditionalMenuDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.LanguageSelectionDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MusicAndSoundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.RequestConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.LoginConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAdapter;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItem;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItemListener;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class CommonSettingsMenuFragment extends Fragment implements MenuItemListener {
    private final Handler handler = new Handler();
    private MenuLayout menuLayout;
    private RecyclerView menuItemsList;
    private RelativeLayout menuItemsHolder;
    private MenuAdapter menuAdapter;
    private RequestConfirmationDialog exitDialog;
    private RequestConfirmationDialog rateDialog;
    private LoginConfirmationDialog loginDialog;
    private AdditionalMenuDialog additionalMenuDialog;
    private LanguageSelectionDialog languageDialog;
    private MusicAndSoundDialog musicSoundDialog;
    private boolean fullScreen = false;

    int signInRequestCode = 63421;
    private CallbackManager facebookCallbackManager = null;
    GoogleSignInOptions googleSignInOptions;
    GoogleApiClient googleApiClient;
    GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    public CommonSettingsMenuFragment() {
    }

    private void showProgress(int stringId, boolean visibility) {
        if (getActivity() instanceof BaseActivity) {
            if (visibility) {
                ((BaseActivity) getActivity()).startBodyLoading(View.VISIBLE);
            } else {
                ((BaseActivity) getActivity()).stopBodyLoading(View.VISIBLE);
            }
        } else if (getActivity() instanceof PuzzlePlayActivity) {
        }
    }

    private void showLocaleDialog() {
        if (languageDialog == null) {
            languageDialog = new LanguageSelectionDialog(getContext(), new LanguageSelectionDialog.LanguageSelectedListener() {
                @Override
                public void onLanguageSelected(LanguageOption language) {
                    if (language != null) {
                        languageDialog.dismiss();
                        LanguageHelper.setUserLanguage(getActivity(), language.getCode());
                    }
                }
            });
        }
        languageDialog.show();
    }

    private void showResourceMessage(final int resId, final boolean isLongDuration) {
        if (isMainThread()) {
            displayResourceMessage(resId, isLongDuration);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    displayResourceMessage(resId, isLongDuration);
                }
            });
        }
    }

    private void showTextMessage(final String text, final boolean isLongDuration) {
        if (isMainThread()) {
            displayTextMessage(text, isLongDuration);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    displayTextMessage(text, isLongDuration);
                }
            });
        }
    }

    private void signOutGoogle() {
        initGoogleClient();
        if (googleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                }
            });
        } else {
            // Connect first and sign out once connected
            googleApiClient.connect();
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    if (googleApiClient.isConnected()) {
                        com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                            }
                        });
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
        }
    }

    private void loginWithFacebook() {
        try {
            LoginManager loginManager = LoginManager.getInstance();
            facebookCallbackManager = CallbackManager.Factory.create();
            loginManager.unregisterCallback(facebookCallbackManager);
            loginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AppUtils.logDebug("AppCommonSettingsMenuFragment", "FB login onSuccess");
                    AccessToken accessToken = loginResult.getAccessToken();
                    if (accessToken != null && !accessToken.isExpired()) {
                        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject userInfo, GraphResponse response) {
                                if (userInfo != null) {
                                    final UserAccount userAccount = UserAccount.fromFacebook(userInfo);
                                    if (userAccount != null && userAccount.isValid()) {
                                        GameState.getInstance(getContext()).setUserAccount(userAccount);
                                        String userName = getUserName();
                                        if (userName != null && userName.length() > 0) {
                                            String welcome = getResources().getString(R.string.welcome);
                                            String text = welcome + " '" + userName + "'";
                                            showTextMessage(text, true);
                                        } else {
                                            showResourceMessage(R.string.you_are_logged_in, false);
                                        }
                                        login(new ValueCallback() {
                                            @Override
                                            public void onResult(Object result) {
                                                if (result instanceof Boolean) {
                                                    boolean status = ((Boolean) result).booleanValue();
                                                }
                                                refreshActivityState();
                                            }
                                        });
                                    } else {
                                        String text = "invalid userInfo";
                                        AppUtils.logDebug("AppCommonSettingsMenuFragment", text);
                                        showResourceMessage(R.string.unable_to_login_other_errors, false);
                                    }
                                } else {
                                    String text = "null GraphRequest";
                                    AppUtils.logDebug("AppCommonSettingsMenuFragment", text);
                                    showResourceMessage(R.string.unable_to_login_other_errors, false);
                                }
                            }
                        });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,email,name,first_name,last_name");
                        request.setParameters(parameters);
                        request.executeAsync();
                    } else {
                        String text = "null accessToken or isExpired";
                        AppUtils.logDebug("AppCommonSettingsMenuFragment", text);
                        showResourceMessage(R.string.unable_to_login_other_errors, false);
                    }
                }

                @Override
                public void onCancel() {
                    String text = "FB login onCancel";
                    AppUtils.logDebug("AppCommonSettingsMenuFragment", text);
                }

                @Override
                public void onError(FacebookException e1) {
                    String exceptionMessage = e1.getLocalizedMessage();
                    String text = "FB login onError " + ((exceptionMessage != null) ? exceptionMessage : "");
                    AppUtils.logDebug("AppCommonSettingsMenuFragment", text);
                    String errorMessage = getResources().getString(R.string.unable_to_login_other_errors) + ((exceptionMessage != null) ? "\n" + exceptionMessage : "");
                    showTextMessage(errorMessage, true);
                }
            });
            loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            logEvent("common_menu", "login_open");
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
    }

    private void loginWithGoogle() {
        initGoogleClient();
        startActivityForResult(com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(googleApiClient), signInRequestCode);
        logEvent("common_menu", "login_open");
    }

    private void logEvent(String context, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        AppUtils.logAnalyticsEvent(getContext(), context, params);
    }

    private void logout(ValueCallback callback) {
        if (isLoggedIn()) {
            GameState.getInstance(getContext()).syncUserState(new ValueCallback() {
                @Override
                public void onResult(Object result) {
                    signOutGoogle();
                    if (LoginManager.getInstance() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    GameState.getInstance(getContext()).clearUserAccount();
                    GameState.getInstance(getContext()).resetState();
                    refreshActivityState();
                    logEvent("user_auth", "logout");
                    AppUtils.setUserProperty(getContext(), "authenticatedUser", "false");
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    private void login(ValueCallback callback) {
        if (isLoggedIn()) {
            GameState.getInstance(getContext()).syncUserState(new ValueCallback() {
                @Override
                public void onResult(Object result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
            logEvent("user_auth", "login");
            AppUtils.setUserProperty(this.getContext(), "authenticatedUser", "true");
        }
    }

    private void initGoogleClient() {
        if (googleSignInOptions == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            googleSignInOptions = builder.build();
        }
        if (connectionFailedListener == null) {
            connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    AppUtils.logDebug("AppCommonSettingsMenuFragment", connectionResult.getErrorMessage());
                    showResourceMessage(R.string.unable_to_continue_no_internet_connection, false);
                }
            };
        }
        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext());
            builder.enableAutoManage(getActivity(), connectionFailedListener);
            builder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, googleSignInOptions);
            googleApiClient = builder.build();
        }
    }

    private void setupMenu(View root) {
        menuLayout = root.findViewById(R.id.menuLayout);
        menuItemsList = root.findViewById(R.id.menuItemsList);
        menuItemsHolder = root.findViewById(R.id.menuItemsHolder);
        CustomLinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        menuItemsList.setLayoutManager(mLayoutManager);
        menuItemsList.setHasFixedSize(true);
        ArrayList<MenuItem> menuList = buildMenuItems();
        MenuAdapter adapter = new MenuAdapter(menuList, getContext(), this);
        menuItemsList.setAdapter(adapter);
        menuAdapter = adapter;
    }

    private void rateApp() {
        ConfigStore.getInstance(this.getContext()).putString("LastRateTime", String.valueOf(new Date().getTime()));
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e1) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            } catch (ActivityNotFoundException e2) {
                AppUtils.logException(e2);
            }
        }
        logEvent("common_menu", "rate_open");
    }

    private void displayResourceMessage(int resId, boolean isLongDuration) {
        if (getActivity() instanceof BaseActivity) {
            long duration = (isLongDuration) ? 5000 : 4000;
            ((BaseActivity) getActivity()).showToastResDuration(resId, duration);
        } else if (getActivity() instanceof PuzzlePlayActivity) {
            long duration = (isLongDuration) ? 5000 : 4000;
            ((PuzzlePlayActivity) getActivity()).showToastResource(resId, duration);
        } else {
            Toast toast = Toast.makeText(getContext(), resId,
                    (isLongDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void displayTextMessage(String text, boolean isLongDuration) {
        if (text != null && text.length() > 0) {
            if (getActivity() instanceof BaseActivity) {
                long duration = (isLongDuration) ? 5000 : 4000;
                ((BaseActivity) getActivity()).showToastOnUiThread(text, duration);
            } else if (getActivity() instanceof PuzzlePlayActivity) {
                long duration = (isLongDuration) ? 5000 : 4000;
                ((PuzzlePlayActivity) getActivity()).showToastText(text, duration);
            } else {
                Toast toast = Toast.makeText(getContext(), text,
                        (isLongDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    private boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    private String getUserName() {
        String userName = "";
        if (isLoggedIn()) {
            userName = GameState.getInstance(getContext()).getUserName();
        }
        return userName;
    }

    private String getUserEmail() {
        String email = "";
        if (isLoggedIn()) {
            UserAccount userAccount = GameState.getInstance(getContext()).getUserAccount();
            if (userAccount != null) {
                email = userAccount.getEmail();
            }
        }
        return email;
    }

    private String buildDebugInfo() {
        String text = "";
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getContext());
            text += "";
            text += "--------------------------------";
            text += "\n" + "Do not edit or delete the following information,";
            text += "\n" + deviceInfo.getManufacturer();
            text += ", " + deviceInfo.getModel();
            text += ", " + deviceInfo.getOsVersion();
            text += "\n" + deviceInfo.getAppVersionName();
            text += "\n" + deviceInfo.getNetworkOperator();
            text += ", " + deviceInfo.getDeviceCountry();
            text += ", " + deviceInfo.getActiveNetworkDevice();
            text += "\n" + isLoggedIn() + " " + getUserEmail();
            text += "\n" + (getSessionToken().length() > 0);
            text += "\n" + "--------------------------------" + "\n";
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
        return text;
    }

    private Uri createLogFileUri() {
        Uri fileUri = null;
        try {
            String timeStamp = String.valueOf(new Date().getTime());
            String fileName = timeStamp + ".log";
            String text = buildDebugInfo() + "\n\n" + AppUtils.getLogs();
            text = AppUtils.encrypt("EXTRA_TEXT", text);
            File dir = new File(getContext().getFilesDir() + "/logs");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File filePath = new File(dir.getAbsolutePath(), fileName);
            AppUtils.writeFile(filePath.getPath(), text);
            fileUri = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", filePath);
        } catch (Exception e1) {
            AppUtils.logException(e1);
            fileUri = null;
        }
        return fileUri;
    }

    private ArrayList<MenuItem> buildMenuItems() {
        boolean isAuthenticatedUser = false;
        if (GameState.isLoaded()) {
            isAuthenticatedUser = GameState.getInstance(getContext()).isUserLoggedIn();
        }
        ArrayList<MenuItem> menuList = new ArrayList<>();
        menuList.add(new MenuItem(MenuAction.LOGIN, R.string.log_in, R.drawable.ic_person_outline_white_48dp,
                R.string.log_out, R.drawable.ic_face_white_48dp, !isAuthenticatedUser));
        menuList.add(new MenuItem(MenuAction.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
        menuList.add(new MenuItem(MenuAction.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
        menuList.add(new MenuItem(MenuAction.OTHER, R.string.more_options, R.drawable.ic_apps_white_48dp));
        if (getActivity() instanceof PuzzleListActivity) {
            menuList.add(new MenuItem(MenuAction.HISTORY, R.string.puzzle_history, R.drawable.ic_history_white_48));
        }
        menuList.add(new MenuItem(MenuAction.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));
        try {
            if (menuList.size() == 6) {
                if (DeviceUtils.isTablet(getContext())) {
                    ViewGroup.LayoutParams params = menuItemsHolder.getLayoutParams();
                    params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_tablet);
                    menuItemsHolder.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = menuItemsHolder.getLayoutParams();
                    params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_phone);
                    menuItemsHolder.setLayoutParams(params);
                }
            }
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
        return menuList;
    }

    private String getSessionToken() {
        String token = "";
        if (GameState.isLoaded()) {
            token = GameState.getInstance(getContext()).getSessionToken();
        }
        return token;
    }

    private boolean isLoggedIn() {
        boolean isLogged = false;
        if (GameState.isLoaded()) {
            isLogged = GameState.getInstance(getContext()).isUserLoggedIn();
        }
        return isLogged;
    }

    private void setMenuState(boolean visibility, boolean forceVisibility) {
        if (menuLayout != null) {
            menuLayout.changeMenuState(visibility, forceVisibility);
        }
    }

    public static CommonSettingsMenuFragment newInstance(boolean fullScreen) {
        CommonSettingsMenuFragment fragment = new CommonSettingsMenuFragment();
        fragment.fullScreen = fullScreen;
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == signInRequestCode) {
            GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                final UserAccount userAccount = UserAccount.fromGoogle(result.getSignInAccount());
                if (userAccount != null && userAccount.isValid()) {
                    GameState.getInstance(getContext()).setUserAccount(userAccount);
                    String userName = getUserName();
                    if (userName != null && userName.length() > 0) {
                        String welcome = getResources().getString(R.string.welcome);
                        String text = welcome + " '" + userName + "'";
                        showTextMessage(text, true);
                    } else {
                        showResourceMessage(R.string.you_are_logged_in, false);
                    }
                    login(new ValueCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (result instanceof Boolean) {
                                boolean status = ((Boolean) result).booleanValue();
                            }
                            refreshActivityState();
                        }
                    });
                    return;
                }
            } else if (result != null && result.getStatus() != null && result.getStatus().getStatusCode() == 7) {
                //Status Code #7 - Network Error
                showResourceMessage(R.string.unable_to_login_no_internet_connection, false);
                return;
            }
            showResourceMessage(R.string.unable_to_login_other_errors, false);
        } else {
            //FB
            CallbackManager callbackManager = facebookCallbackManager;
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onMenuItemClick(MenuItem menuItem) {
        MenuAction action = menuItem.getAction();
        switch (action) {
            case LOGIN:
                showLoginDialog();
                break;
            case SHARE:
                shareApp();
                break;
            case RATE:
                showRateDialog(true);
                break;
            case HISTORY:
                setMenuState(true, false);
                openHistory();
                break;
            case OTHER:
                setMenuState(true, false);
                showAdditionalMenu();
                break;
            case EXIT:
                showExitDialog(false, true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_common_settings_menu, container, false);
        setupMenu(root);
        return root;
    }

    public void showExitDialog(final boolean isRequestForHome, boolean canGoHome) {
        if (exitDialog == null) {
            exitDialog = new RequestConfirmationDialog(getContext(), fullScreen,
                    new RequestConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onResponse(String response) {
                            if (exitDialog != null) {
                                if (response.equalsIgnoreCase("Positive")) {
                                    androidx.core.app.ActivityCompat.finishAffinity(getActivity());
                                    exitDialog.dismissNow(false);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            System.exit(0);
                                        }
                                    }, 1750);
                                } else if (response.equalsIgnoreCase("Neutral")) {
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
                exitDialog.setContent(R.string.please_confirm,
                        R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_leave_game,
                        R.string.exit,
                        R.drawable.ic_exit_to_app_white_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        R.string.home,
                        R.drawable.ic_home_gold_48dp);
                exitDialog.showNeutral();
                exitDialog.setPositiveDefault();
                exitDialog.setNeutralRecommended();
            } else {
                exitDialog.setContent(R.string.exit_confirm,
                        R.drawable.ic_exit_to_app_white_48dp,
                        R.string.agree_to_exit_app,
                        R.string.exit,
                        R.drawable.ic_exit_to_app_gold_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        -1, -1);
                exitDialog.hideNeutral();
                exitDialog.setPositiveRecommended();
                exitDialog.setNeutralDefault();
            }
        } else if (isRequestForHome) {
            exitDialog.setContent(R.string.please_confirm,
                    R.drawable.ic_help_outline_white_48dp,
                    R.string.agree_to_go_to_home_screen,
                    -1, -1,
                    R.string.cancel,
                    R.drawable.ic_clear_white_48dp,
                    R.string.home,
                    R.drawable.ic_home_gold_48dp);
            exitDialog.showNeutral();
            exitDialog.setPositiveDefault();
            exitDialog.setNeutralRecommended();
        }
        exitDialog.show();
    }

    public void showRateDialog(boolean isRate) {
        if (isRate) {
            if (rateDialog == null) {
                rateDialog = new RequestConfirmationDialog(getContext(), fullScreen,
                        new RequestConfirmationDialog.ConfirmationListener() {
                            @Override
                            public void onResponse(String response) {
                                if (rateDialog != null) {
                                    if (response.equalsIgnoreCase("Neutral")) {
                                        rateDialog.dismiss();
                                        rateApp();
                                    } else if (response.equalsIgnoreCase("Positive")) {
                                        rateDialog.dismiss();
                                        sendFeedbackEmail(R.string.support_email_subject);
                                    } else if (response.equalsIgnoreCase("Negative")) {
                                        rateDialog.dismiss();
                                        logEvent("common_menu", "ITEM_FAQ");
                                        openUrl(R.string.app_faq_link);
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
            rateDialog.setContent(R.string.rate_us,
                    R.drawable.ic_grade_white_48dp,
                    R.string.rate_game_or_give_feedback,
                    R.string.support,
                    R.drawable.ic_communication_1_white_48dp,
                    R.string.faq,
                    R.drawable.ic_faq_icon_white_48dp,
                    R.string.rate,
                    R.drawable.ic_grade_gold_48dp);
            rateDialog.showNeutral();
            rateDialog.setPositiveDefault();
            rateDialog.setNeutralRecommended();
            rateDialog.show();
        } else {
            rateApp();
        }
        logEvent("common_menu", "rate_request");
    }

    public void shareApp() {
        ConfigStore.getInstance(getContext()).putString("LastSharedTime", String.valueOf(new Date().getTime()));
        String text = getResources().getString(R.string.app_share_link);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        sharingIntent.setType("text/plain");
        try {
            startActivity(sharingIntent);
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
        logEvent("common_menu", "share_open");
    }

    public void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new LoginConfirmationDialog(getContext(), fullScreen,
                    new LoginConfirmationDialog.LoginConfirmationListener() {
                        @Override
                        public void onResponse(String response) {
                            if (loginDialog != null) {
                                if (response.equalsIgnoreCase("Positive") ||
                                        response.equalsIgnoreCase("Negative")) {
                                    if (isLoggedIn()) {
                                        if (response.equalsIgnoreCase("Positive")) {
                                            setMenuState(true, false);
                                            loginDialog.dismiss();
                                            showProgress(R.string.please_wait_dot_dot_dot, true);
                                            logout(new ValueCallback() {
                                                @Override
                                                public void onResult(Object result) {
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showProgress(R.string.please_wait_dot_dot_dot, false);
                                                            showResourceMessage(R.string.you_are_logged_out, false);
                                                        }
                                                    }, 50);
                                                }
                                            });
                                        } else {
                                            loginDialog.dismiss();
                                        }
                                    } else {
                                        if (response.equalsIgnoreCase("Negative")) {
                                            loginWithFacebook();
                                        } else {
                                            loginWithGoogle();
                                        }
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setMenuState(true, false);
                                                loginDialog.dismiss();
                                            }
                                        }, 150);
                                    }
                                } else {
                                    loginDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        if (isLoggedIn()) {
            int imageId = R.drawable.ic_person_outline_white_48dp;
            UserAccount userAccount = GameState.getInstance(getContext()).getUserAccount();
            if (userAccount != null) {
                if (userAccount.getProvider().equalsIgnoreCase("google")) {
                    imageId = R.drawable.ic_google_logo_48dp;
                } else if (userAccount.getProvider().equalsIgnoreCase("facebook")) {
                    imageId = R.drawable.ic_fb_logo_48dp;
                }
            }
            loginDialog.configure(R.string.log_out,
                    R.drawable.ic_account_circle_white_48dp,
                    R.string.agree_to_sign_out,
                    R.string.log_out,
                    imageId,
                    R.string.cancel,
                    R.drawable.ic_clear_white_48dp);
            String userName = getUserName();
            if (userName != null && userName.length() > 0) {
                String title = getResources().getString(R.string.logout) + " '" + userName + "'";
                loginDialog.setTitleText(title);
            }
            String message = getResources().getString(R.string.agree_to_sign_out);
            if (userAccount != null) {
                message = message.replace("XX", "(" + userAccount.getDisplayName() + ")");
            } else {
                message = message.replace("XX", "");
            }
            loginDialog.setQuestionText(message);
            loginDialog.stylePositiveButton();
        } else {
            loginDialog.configure(R.string.login_request,
                    R.drawable.ic_account_circle_white_48dp,
                    R.string.agree_to_sign_in_multiple_providers,
                    R.string.log_in_via_google,
                    R.drawable.ic_google_logo_48dp,
                    R.string.log_in_via_facebook,
                    R.drawable.ic_fb_logo_48dp);
            loginDialog.stylePositiveButton();
            String termsTextSnippet = getResources().getString(R.string.privacy_policy_foot_note);
            String privacyPolicyText = getResources().getString(R.string.privacy_policy);
            String termsOfUseText = getResources().getString(R.string.terms_of_use);
            String privacyPolicyUrl = getResources().getString(R.string.app_privacy_link);
            String termsOfUseUrl = getResources().getString(R.string.app_terms_link);
            String privacyPolicyLink = "<a href=\"" + privacyPolicyUrl + "\">" + privacyPolicyText + "</a>";
            String termsOfUseLink = "<a href=\"" + termsOfUseUrl + "\">" + termsOfUseText + "</a>";
            termsTextSnippet = termsTextSnippet.replace("XX", privacyPolicyLink);
            termsTextSnippet = termsTextSnippet.replace("YY", termsOfUseLink);
            loginDialog.setFooterText(termsTextSnippet);
        }
        loginDialog.show();
        logEvent("common_menu", "login_request");
    }

    private void showAdditionalMenu() {
        if (additionalMenuDialog == null) {
            additionalMenuDialog = new AdditionalMenuDialog(getContext(), fullScreen,
                    new AdditionalMenuDialog.MenuListener() {
                        @Override
                        public void onItemClick(CompositeButton button, int action) {
                            switch (action) {
                                case AdditionalMenuDialog.MenuListener.ITEM_FAQ:
                                    logEvent("common_menu", "ITEM_FAQ");
                                    openUrl(R.string.app_faq_link);
                                    break;

                                case AdditionalMenuDialog.MenuListener.ITEM_TERMS:
                                    logEvent("common_menu", "ITEM_TERMS");
                                    openUrl(R.string.app_terms_link);
                                    break;

                                case AdditionalMenuDialog.MenuListener.ITEM_PRIVACY:
                                    logEvent("common_menu", "ITEM_PRIVACY");
                                    openUrl(R.string.app_privacy_link);
                                    break;

                                case AdditionalMenuDialog.MenuListener.ITEM_TUTORIAL:
                                    logEvent("common_menu", "ITEM_TUTORIAL");
                                    showResourceMessage(R.string.tutorial_not_available_here, true);
                                    break;

                                case 1:
                                    logEvent("common_menu", "ITEM_CONTACT");
                                    sendFeedbackEmail(R.string.contact_email_subject);
                                    break;

                                case AdditionalMenuDialog.MenuListener.ITEM_SUPPORT:
                                    logEvent("common_menu", "ITEM_SUPPORT");
                                    sendFeedbackEmail(R.string.support_email_subject);
                                    break;

                                case AdditionalMenuDialog.MenuListener.ITEM_SOUNDS:
                                    logEvent("common_menu", "ITEM_MUSIC_SOUND");
                                    showMusicSoundDialog();
                                    break;

                                case AdditionalMenuDialog.MenuListener.ITEM_LANGUAGE:
                                    logEvent("common_menu", "ITEM_LOCALE");
                                    showLocaleDialog();
                                    break;
                            }
                            if (additionalMenuDialog != null) {
                                additionalMenuDialog.dismiss();
                            }
                        }

                        @Override
                        public void onDismissed() {
                        }
                    });
        }
        additionalMenuDialog.show();
        logEvent("common_menu", "additional_menu");
    }

    private void sendFeedbackEmail(int titleLabel) {
        String email = getResources().getString(R.string.support_email_to);
        String subject = getResources().getString(titleLabel);
        String text = getResources().getString(R.string.support_email_body);
        text = buildDebugInfo() + text + "\n\n";
        Uri fileUri = (AppUtils.isLogAttachmentEnabled()) ? createLogFileUri() : null;
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        try {
            List<ResolveInfo> resList = getActivity().getPackageManager().queryIntentActivities(i, 0);
            if (resList.size() != 0) {
                String packageName = "";
                String className = "";
                // Prefer Gmail, otherwise the first app whose package mentions "mail"
                for (ResolveInfo info : resList) {
                    if (info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        packageName = info.activityInfo.packageName;
                        className = info.activityInfo.name;
                        break;
                    }
                }
                if (packageName.length() == 0) {
                    for (ResolveInfo info : resList) {
                        if (info.activityInfo.packageName.toLowerCase().indexOf("mail") > -1) {
                            packageName = info.activityInfo.packageName;
                            className = info.activityInfo.name;
                            break;
                        }
                    }
                }
                if (packageName.length() > 0) {
                    i.setComponent(new ComponentName(packageName, className));
                    if (fileUri != null) {
                        i.putExtra(Intent.EXTRA_STREAM, fileUri);
                    }
                }
            } else {
                showTextMessage("No Email app found!", false);
            }
            i.setAction(android.content.Intent.ACTION_SEND);
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
        logEvent("common_menu", "feedback_open");
    }

    private void goHome() {
        logEvent("common_menu", "home_request");
        Intent goHome = new Intent(getActivity(), PuzzleListActivity.class);
        if (getActivity() instanceof PuzzlePlayActivity) {
            goHome.putExtra("showInterstitialAd", true);
        }
        startActivity(goHome);
        getActivity().overridePendingTransition(
                R.anim.activity_slide_to_right,
                R.anim.activity_leave_to_right);
        androidx.core.app.ActivityCompat.finishAffinity(getActivity());
    }

    private void showMusicSoundDialog() {
        if (musicSoundDialog == null) {
            musicSoundDialog = new MusicAndSoundDialog(getContext(), fullScreen, false,
                    new MusicAndSoundDialog.MusicSoundListener() {
                        @Override
                        public void onMusicSelected(String loopType) {
                        }

                        @Override
                        public void onMusicToggled() {
                        }
                    });
        }
        musicSoundDialog.show();
    }

    private void openHistory() {
        if (!(getActivity() instanceof PuzzleHistoryActivity)) {
            startActivity(new Intent(getContext(), PuzzleHistoryActivity.class));
            getActivity().overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    private void openUrl(int label) {
        try {
            String url = getResources().getString(label);
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
    }

    private void refreshActivityState() {
        if (getActivity() instanceof BaseActivity) {
            (((BaseActivity) getActivity())).refreshScoreLabels(true);
        }
    }

    public void animateMenuIn(View view) {
        if (menuLayout != null) {
            menuAdapter.updateItems(buildMenuItems());
            menuLayout.showMenu(view, 75, true, true);
        }
    }
}
