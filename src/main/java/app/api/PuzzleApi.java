/*
 * Sends JSON requests to the puzzle server and hands the parsed replies to caller callbacks.
 * Request methods check their arguments, build a JSON body and pass it to postForObject,
 * postForArray or postForBoolean. Each of those wraps the caller's callback in a StringCallback
 * and calls postRequest. postRequest adds the optional device info, appends a hash of the body to
 * the URL and enqueues the POST on a shared OkHttp client. Replies therefore arrive later on an
 * OkHttp worker thread, not on the caller's thread.
 */
package app.api;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.storage.AppUtils;
import app.storage.DeviceInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleApi {

    /**
     * Endpoint names are appended directly, so this must end with a slash. Set by the system
     * property "puzzle.server.url"; the default is a puzzle server on this machine.
     */
    public static String baseUrl = System.getProperty("puzzle.server.url", "http://127.0.0.1:8642/");
    /**
     * Built on the first postRequest call with a 15 s connect timeout and 20 s write and read
     * timeouts, then reused by every later request.
     */
    private static OkHttpClient httpClient;

    // url to the images bucket, set by the system property "puzzle.image.url"
    public static String imageBaseUrl = System.getProperty("puzzle.image.url", baseUrl + "images/");

    /**
     * When set, postRequest adds its toJson() to every body under "deviceInfo" before the body is
     * hashed; when null, bodies go out without it.
     */
    public static DeviceInfo deviceInfoProvider = null;

    /**
     * When either string is null or empty, nothing is sent and the callback is never called;
     * otherwise the server's JSON object reaches callback.onResult through postForObject.
     */
    public static void addUserPurchasedItems(String uniqueUserId, String purchasedItems, JsonObjectCallback callback) {
        if (uniqueUserId != null && uniqueUserId.length() > 0 && purchasedItems != null && purchasedItems.length() > 0) {
            try {
                String url = getBaseUrl() + "addUserPurchasedItems";
                JSONObject json = new JSONObject();
                json.put("uniqueUserId", uniqueUserId);
                json.put("purchasedItems", purchasedItems);

                postForObject(url, json, callback);
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        }
    }

    /**
     * A negative lastAvailable sends nothing and leaves the callback uncalled; zero or more is
     * posted, and the reply must parse as a JSON array.
     */
    public static void getDailyPuzzleList(long lastAvailable, JsonArrayCallback callback) {
        if (lastAvailable >= 0) {
            try {
                String url = getBaseUrl() + "getDailyPuzzleList";
                JSONObject json = new JSONObject();
                json.put("lastAvailable", lastAvailable);

                postForArray(url, json, callback);
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        }
    }

    /**
     * Reads the public field on every call, so assigning baseUrl redirects all later requests.
     */
    private static String getBaseUrl() {
        return baseUrl;
    }

    public static void getLegacyPuzzleList(JsonArrayCallback callback) {
        AppUtils.unsupported();
    }

    /**
     * A negative lastUpdated is a silent no-op; otherwise the reply is parsed as a JSON object.
     */
    public static void getPuzzleSectionData(long lastUpdated, JsonObjectCallback callback) {
        if (lastUpdated >= 0) {
            try {
                String url = getBaseUrl() + "getPuzzleSectionData";
                JSONObject json = new JSONObject();
                json.put("lastUpdated", lastUpdated);

                postForObject(url, json, callback);
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        }
    }

    public static void getUserInfo(String userId, JsonObjectCallback callback) {
        AppUtils.unsupported();
    }

    /**
     * Both strings must be non-empty or nothing is sent; the reply is turned into a boolean by
     * postForBoolean.
     */
    public static void removeUserPurchasedItem(String uniqueUserId, String purchasedItemUuid, BooleanCallback callback) {
        if (uniqueUserId != null && uniqueUserId.length() > 0 && purchasedItemUuid != null && purchasedItemUuid.length() > 0) {
            try {
                String url = getBaseUrl() + "removeUserPurchasedItem";
                JSONObject json = new JSONObject();

                json.put("uniqueUserId", uniqueUserId);
                json.put("purchasedItemUuid", purchasedItemUuid);
                postForBoolean(url, json, callback);
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        }
    }
    /**
     * Only the user ID is checked, and it is sent under the key "userInfo". org.json removes a key
     * whose value is null, so a null progressData is left out of the body.
     */
    public static void syncUserProgressData(String uniqueUserId, String progressData, JsonObjectCallback callback) {
        if (uniqueUserId != null && uniqueUserId.length() > 0) {
            try {
                String url = getBaseUrl() + "syncUserProgressData";
                JSONObject json = new JSONObject();
                json.put("userInfo", uniqueUserId);
                json.put("progressData", progressData);

                postForObject(url, json, callback);
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        }
    }

    /**
     * Only the user ID is checked; lastUpdated is sent as given, and a null purchasedItems is
     * omitted. The reply must be a JSON array.
     */
    public static void syncUserPurchasedItems(String uniqueUserId, String purchasedItems, long lastUpdated, JsonArrayCallback callback) {
        if (uniqueUserId != null && uniqueUserId.length() > 0) {
            try {
                String url = getBaseUrl() + "syncUserPurchasedItems";
                JSONObject json = new JSONObject();

                json.put("uniqueUserId", uniqueUserId);
                json.put("purchasedItems", purchasedItems);
                json.put("lastUpdated", lastUpdated);

                postForArray(url, json, callback);
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        }
    }

    /**
     * Only productId must be non-empty; any other null string is dropped from the body, while
     * isSubscription is always sent.
     */
    public static void verifyInAppPurchase(String packageName, String orderId, String deviceId, String productId, String purchaseToken, String purchaseState, boolean isSubscription, BooleanCallback callback) {
        if (productId != null && productId.length() > 0) {
            try {
                String url = getBaseUrl() + "verifyInAppPurchase";
                JSONObject json = new JSONObject();

                json.put("packageName", packageName);
                json.put("orderId", orderId);
                json.put("deviceId", deviceId);
                json.put("productId", productId);
                json.put("purchaseToken", purchaseToken);
                json.put("purchaseState", purchaseState);
                json.put("isSubscription", isSubscription);

                postForBoolean(url, json, callback);
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        }
    }

    /**
     * Accepts bare true or false in any case, 1 or 0 with surrounding whitespace, or a JSON object
     * with a "result" or "response" key.
     */
    private static void postForBoolean(String url, JSONObject json, BooleanCallback callback) {
        postRequest(url, json, new StringCallback() {
            @Override
            public void onResult(String response) {
                try {
                    if (response.equalsIgnoreCase("true") || "1".equals(response.trim())) {
                        if (callback != null)
                            callback.onResult(true);
                    } else if (response.equalsIgnoreCase("false") || "0".equals(response.trim())) {
                        if (callback != null)
                            callback.onResult(false);
                    } else {
                        JSONObject responseObj = new JSONObject(response);
                        if (responseObj.has("result") || responseObj.has("response")) {
                            // "result" wins when both are present, so
                            // {"result":true,"response":false} yields true. getBoolean throws for
                            // a value that is neither a boolean nor the text true or false, and
                            // the catch below reports it.
                            if (responseObj.has("result")) {
                                if (callback != null)
                                    callback.onResult(responseObj.getBoolean("result"));
                            } else if (responseObj.has("response")) {
                                if (callback != null)
                                    callback.onResult(responseObj.getBoolean("response"));
                            }
                        } else {
                            // An object with neither key, such as {"ok":1}, is reported as
                            // "invalid response".
                            if (callback != null)
                                callback.onError(new Exception("invalid response"));
                        }
                    }
                } catch (Exception e) {
                    if (callback != null)
                        callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        });
    }

    /**
     * A reply that is not a JSON array, for example an object, goes to onError.
     */
    private static void postForArray(String url, JSONObject json, JsonArrayCallback callback) {
        postRequest(url, json, new StringCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONArray arr = new JSONArray(response);
                    if (callback != null)
                        callback.onResult(arr);
                } catch (Exception e) {
                    if (callback != null)
                        callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        });
    }

    /**
     * An empty body and the bare text {} never reach this parser, because postRequest already
     * reports them as errors.
     */
    private static void postForObject(String url, JSONObject json, JsonObjectCallback callback) {
        postRequest(url, json, new StringCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (callback != null)
                        callback.onResult(obj);
                } catch (Exception e) {
                    if (callback != null)
                        callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null)
                    callback.onError(e);
            }
        });
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Bad input (a null or empty URL, or a null body) fails at once on the caller's thread;
     * otherwise the outcome comes later from OkHttp.
     */
    private static void postRequest(String url, JSONObject json, StringCallback callback) {
        if (url != null && url.length() > 0 && json != null) {
            if (deviceInfoProvider != null) {
                try {
                    // Writes into the caller's JSONObject. A failure here is only printed, and the
                    // request still goes out without device info.
                    json.put("deviceInfo", deviceInfoProvider.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The body is serialised after the device info is added, and this one string is both
            // hashed and sent, so the hash covers exactly the text the server receives.
            String jsonString = json.toString();
            // The endpoint URL then gains "?q=" plus this hash, so baseUrl must not carry its own
            // query string.
            String requestPostBodyHash = AppUtils.computeHash("requestPostBodyHash", jsonString);

            // the body hash is sent as query parameter
            url += "?q=" + requestPostBodyHash;

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(RequestBody.create(JSON_MEDIA_TYPE, jsonString));
            Request request = builder.build();

            if (httpClient == null) {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientBuilder.writeTimeout(20, TimeUnit.SECONDS);
                clientBuilder.readTimeout(20, TimeUnit.SECONDS);
                httpClient = clientBuilder.build();
            }

            // FirebasePerfOkHttpClient.enqueue records the call for Firebase Performance
            // Monitoring and enqueues it; this method returns before any callback runs.
            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    try {
                        // Only 2xx statuses count as success; any other status closes the response
                        // unread and reports "unsuccessful response".
                        if (response.isSuccessful()) {
                            String body = response.body().string();
                            // An empty body, {} or [] counts as "empty response", so an empty list
                            // or object from the server reaches callers as an error rather than as
                            // data.
                            if (body != null && body.length() > 0 && !body.equalsIgnoreCase("{}") && !body.equalsIgnoreCase("[]")) {
                                if (callback != null)
                                    callback.onResult(body);
                            } else {
                                if (callback != null)
                                    callback.onError(new Exception("empty response"));
                            }
                        } else {
                            response.close();
                            if (callback != null)
                                callback.onError(new Exception("unsuccessful response"));
                        }
                    } catch (Exception e) {
                        // Failures while reading the body, and exceptions thrown by the caller's
                        // own onResult, end up here.
                        if (callback != null)
                            callback.onError(e);
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Connection failures, timeouts and cancellations arrive as IOException.
                    if (callback != null)
                        callback.onError(e);
                }
            });
        } else {
            if (callback != null)
                callback.onError(new Exception("invalid input params"));
        }
    }

    public interface StringCallback {
        void onResult(String response);

        void onError(Exception e);
    }

    public interface BooleanCallback {
        void onResult(boolean response);

        void onError(Exception e);
    }

    public interface JsonArrayCallback {
        void onResult(JSONArray response);

        void onError(Exception e);
    }

    public interface JsonObjectCallback {
        void onResult(JSONObject response);

        void onError(Exception e);
    }
}
