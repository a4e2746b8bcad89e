/*
 * Holds a signed-in user's profile, built from a Google account, a Facebook profile object, or the
 * JSON this class writes, and persists it in ConfigStore under "AuthenticatedUserInfo". The
 * constructor turns null fields into empty strings, so the getters never return null. An account
 * counts as valid only with both a provider and a uuid, and the two form the unique id
 * "provider_uuid". The FCM token is not read back from the profile JSON; loadSaved attaches it
 * from its own key.
 */
package app.storage;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;

public class UserAccount {
    String provider = "";
    String fullName = "";
    String firstName = "";
    String lastName = "";
    String email = "";
    String uuid = "";
    String photoPath = "";
    String fcmToken = "";

    public UserAccount(String provider, String fullName, String firstName, String lastName, String email, String uuid, String photoPath) {
        // Provider is lower-cased in the default locale, so "Google" and "google" give the same
        // unique id.
        this.provider = provider != null ? provider.toLowerCase() : "";
        this.fullName = fullName != null ? fullName : "";
        this.firstName = firstName != null ? firstName : "";
        this.lastName = lastName != null ? lastName : "";
        this.email = email != null ? email : "";
        this.uuid = uuid != null ? uuid : "";
        this.photoPath = photoPath != null ? photoPath : "";
    }

    private String getUuid() {
        return this.uuid;
    }

    /**
     * Returns null when the context is null, nothing is saved, or the saved JSON lacks a provider
     * or uuid. The token from "FCMInstanceID" is always set, even when empty.
     */
    public static UserAccount loadSaved(Context context) {
        /* Load properties of already signed-in user */
        UserAccount savedAccount = null;

        if (context != null) {
            String profileInfo = ConfigStore.getInstance(context).getString("AuthenticatedUserInfo", "");
            String mFCMToken = ConfigStore.getInstance(context).getString("FCMInstanceID", "");
            if (profileInfo.length() > 0) {
                savedAccount = UserAccount.fromJson(profileInfo);
                if (savedAccount != null) {
                    savedAccount.setFcmToken(mFCMToken);
                }
            }
        }

        return savedAccount;
    }

    /**
     * Returns null when the id is empty; a null id makes uuid.length() throw, which is caught and
     * logged and also yields null.
     */
    public static UserAccount fromGoogle(GoogleSignInAccount account) {
        UserAccount user = null;
        if (account == null) {
            return user;
        }
        try {
            String fullName = account.getDisplayName();
            String firstName = account.getGivenName();
            String lastName = account.getFamilyName();
            String email = account.getEmail();
            String uuid = account.getId();
            String photoPath = (account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "");
            if (uuid.length() > 0) {
                user = new UserAccount("google", fullName, firstName, lastName, email, uuid, photoPath);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return user;
    }

    /**
     * Requires a non-empty provider and uuid; the extra uniqueUserId and fcmToken keys that
     * toJsonObject writes are ignored here.
     */
    public static UserAccount fromJson(String someJson) {
        UserAccount user = null;
        if (someJson == null) {
            return user;
        }
        try {
            JSONObject jobj = new JSONObject(someJson);
            String provider = jobj.optString("provider", "");
            String fullName = jobj.optString("fullName", "");
            String firstName = jobj.optString("firstName", "");
            String lastName = jobj.optString("lastName", "");
            String email = jobj.optString("email", "");
            String uuid = jobj.optString("uuid", "");
            String photoPath = jobj.optString("photoPath", "");
            if ((provider.length() > 0) && (uuid.length() > 0)) {
                user = new UserAccount(provider, fullName, firstName, lastName, email, uuid, photoPath);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return user;
    }

    public static UserAccount fromFacebook(JSONObject accountDetails) {
        UserAccount account = null;
        if (accountDetails == null) {
            return account;
        }

        try {
            String fullName = accountDetails.optString("name", "");
            String firstName = accountDetails.optString("first_name", "");
            String lastName = accountDetails.optString("last_name", "");
            String email = accountDetails.optString("email", "");
            String uuid = accountDetails.optString("id", "");
            // The photo URL is built from the id before it is checked, but it is discarded with
            // the account when the id is empty.
            String photoPath = "https://graph.facebook.com/"+uuid+"/picture?type=normal";

            if (uuid.length() > 0) {
                account = new UserAccount("facebook", fullName, firstName, lastName, email, uuid, photoPath);
            }

        }
        catch (Exception e) {
            AppUtils.logException(e);
        }

        return account;
    }

    public String getEmail() {

        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getDisplayName() {
        /* Build display name */
        String displayName = "";
        // Full name wins when set. Otherwise first and last names are joined with a space only
        // when both exist: first "Ann", last "" gives "Ann"; "Ann" and "Lee" give "Ann Lee".
        if ((fullName.length() == 0) && ((getFirstName().length() > 0) || (getLastName().length() > 0))) {
            displayName = getFirstName() + ((getFirstName().length() > 0) && (getLastName().length() > 0) ? " " : "") + getLastName();
        }
        else {
            displayName = fullName;
        }
        return displayName;
    }

    public JSONObject toJsonObject() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("provider", provider);
            obj.put("fullName", fullName);
            obj.put("firstName", firstName);
            obj.put("lastName", lastName);
            obj.put("email", email);
            obj.put("uuid", uuid);
            obj.put("photoPath", photoPath);
            // The derived unique id and the token are written for consumers of this JSON, but
            // fromJson does not read them back.
            obj.put("uniqueUserId", getUniqueUserId());
            obj.put("fcmToken", this.fcmToken);
        } catch (Exception e) {
            AppUtils.logException(e);
            obj = null;
        }
        return obj;
    }

    public String toJsonString() {
        JSONObject tmp = toJsonObject();
        // Returns "" only for an object with no keys; this is the text that save stores and
        // fromJson parses.
        return tmp.length() > 0 ? tmp.toString() : "";
    }

    public String getLastName() {
        return lastName;
    }

    public String getProvider() {
        return provider;
    }

    public String getUniqueUserId() {
        return getProvider() + "_" + getUuid();
    }

    public boolean isValid() {
        return (getUuid().length() > 0) && (getProvider().length() > 0);
    }

    /**
     * Afterwards isValid is false, so a following save writes an empty profile.
     */
    public void clear() {
        provider = "";
        fullName = "";
        firstName = "";
        lastName = "";
        email = "";
        uuid = "";
        photoPath = "";
        fcmToken = "";
    }

    public void save(Context context) {
        if (context != null) {
            // An invalid account overwrites the saved profile with an empty string, which
            // loadSaved skips, so it then finds no account.
            if (isValid()) {
                ConfigStore.getInstance(context).putString("AuthenticatedUserInfo", this.toJsonString());
            } else {
                ConfigStore.getInstance(context).putString("AuthenticatedUserInfo", "");
            }
        }
    }

    public void setFcmToken(String someToken) {
        fcmToken = someToken;
    }
}
