/*
 * Wraps each community action as a blocking form POST to the API host's community path and turns
 * the JSON answer into a CommunityMessage, a basket list or a basket. Each public method first
 * checks its input locally and returns a CommunityMessage without any network call when something
 * is missing. It then goes through post, which adds project, key, language and, when asked, the
 * session key from UserData. The parsed Response is checked with isOk; on failure getError maps
 * the server's error name onto CommunityMessage or uses a fallback chosen per call. Login, logout
 * and the profile calls also update UserData and the sync account, so the local session follows
 * the server's answers.
 */
package de.mirorix.community;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mirorix.api.OAApiV1;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.Comment;
import de.mirorix.objects.WebBasket;
import de.mirorix.sync.Synchronizer;
import de.mirorix.utils.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the community API (<code>&lt;api host&gt;/api/community/&lt;action&gt;</code>, form-encoded
 * POST with the project, api key, language and - once logged in - the session key). Each answer is
 * a JSON object <code>{"status": "ok"|"error", "error": "&lt;CommunityMessage name&gt;", "session": "...",
 * "user": {...}, "passwordReset": false}</code>, for the baskets also <code>"baskets"</code> or <code>"basket"</code>. The calls block; they run in a CommunityRequestTask or the sync.SyncAdapter.
 */
public class CommunityApi {

    private static final String STATUS_OK = "ok";
    /**
     * Longest edge, in pixels, that encodeImage aims for; it halves the decode size until the
     * longer side fits.
     */
    private static final int MAX_IMAGE_EDGE = 1024;

    /**
     * Application context, so an instance kept by a background task does not hold on to an
     * activity.
     */
    private final Context mContext;
    /**
     * One Gson instance is reused for every answer of this CommunityApi.
     */
    private final Gson mGson = new Gson();

    public CommunityApi(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Logs in and keeps the session and profile in UserData.
     */
    public CommunityMessage login(String email, String password) throws IOException {
        // Null or whitespace-only input is caught here, so the server is not asked at all.
        if (isEmpty(email) || isEmpty(password)) {
            return CommunityMessage.LOGIN_DATA_MISSING;
        }
        final Response response = post("login", params("email", email, "password", password), false);
        if (!response.isOk()) {
            // When the server names no error, a failed login is reported as a wrong password.
            return response.getError(CommunityMessage.WRONG_PASSWORD);
        }
        // The session is stored before the sync account is added, and the reset flag tells the
        // screens whether a new password must be chosen now.
        UserData.setSession(response.session, response.user);
        UserData.setNewPasswordRequired(response.passwordReset);
        Synchronizer.addAccount();
        return CommunityMessage.LOGIN_SUCCEEDED;
    }

    /**
     * When no one is logged in, nothing is sent and the result is still LOGOUT_SUCCEEDED.
     */
    public CommunityMessage logout() throws IOException {
        if (UserData.userLoggedIn()) {
            try {
                post("logout", params(), true);
            } finally {
                Synchronizer.removeAccount();
                UserData.clear();
            }
        }
        return CommunityMessage.LOGOUT_SUCCEEDED;
    }

    /**
     * Reloads the profile of the logged-in member.
     */
    public CommunityMessage loadUser() throws IOException {
        if (!UserData.userLoggedIn()) {
            return CommunityMessage.NOT_LOGGED_IN;
        }
        final Response response = post("user", params(), true);
        // An ok answer without a user counts as a failure; with no error name this gives
        // CONNECTION_ERROR.
        if (!response.isOk() || response.user == null) {
            return response.getError(CommunityMessage.CONNECTION_ERROR);
        }
        UserData.setUser(response.user);
        // A successful reload reports the same message as a login.
        return CommunityMessage.LOGIN_SUCCEEDED;
    }

    /**
     * @param bundle the form of the RegisterFragment
     */
    public CommunityMessage register(Bundle bundle) throws IOException {
        final String firstname = bundle.getString(RegisterFragment.FIRSTNAME_KEY);
        final String lastname = bundle.getString(RegisterFragment.LASTNAME_KEY);
        final String email = bundle.getString(RegisterFragment.EMAIL_KEY);
        final String password = bundle.getString(RegisterFragment.PASSWORD_KEY);
        final String repeated = bundle.getString(RegisterFragment.PASSWORD_REPEATED_KEY);

        // Checks run in this order, so a form missing both a name and an email reports
        // NAME_MISSING.
        if (isEmpty(firstname) || isEmpty(lastname)) {
            return CommunityMessage.NAME_MISSING;
        }
        if (isEmpty(email)) {
            return CommunityMessage.EMAIL_MISSING;
        }
        final CommunityMessage passwordCheck = checkNewPassword(password, repeated);
        if (passwordCheck != null) {
            return passwordCheck;
        }
        // The newsletter choice is sent as "true" or "false"; a missing SUBSCRIBE_KEY reads as
        // false.
        final Response response = post("register", params("firstname", firstname, "lastname", lastname, "email", email, "password", password,
                "newsletter", Boolean.toString(bundle.getBoolean(RegisterFragment.SUBSCRIBE_KEY))), false);
        return response.isOk() ? CommunityMessage.REGISTRATION_SUCCEEDED : response.getError(CommunityMessage.SENDING_FAILED);
    }

    /**
     * Sends the activation mail again.
     */
    public CommunityMessage sendConfirmation(String email) throws IOException {
        if (isEmpty(email)) {
            return CommunityMessage.EMAIL_MISSING;
        }
        final Response response = post("confirmation", params("email", email), false);
        return response.isOk() ? CommunityMessage.CONFIRMATION_SENT : response.getError(CommunityMessage.CONFIRMATION_FAILED);
    }

    /**
     * Asks for a mail that resets the password.
     */
    public CommunityMessage requestNewPassword(String email) throws IOException {
        if (isEmpty(email)) {
            return CommunityMessage.EMAIL_MISSING;
        }
        final Response response = post("password/request", params("email", email), false);
        return response.isOk() ? CommunityMessage.NEW_PASSWORD_REQUESTED : response.getError(CommunityMessage.NEW_PASSWORD_REQUEST_FAILED);
    }

    /**
     * Changes the password of the logged-in member; oldPassword may be null right after a reset.
     */
    public CommunityMessage changePassword(String oldPassword, String newPassword, String repeated, boolean newsletter) throws IOException {
        if (!UserData.userLoggedIn()) {
            return CommunityMessage.NOT_LOGGED_IN;
        }
        // A null or empty new password skips the check, so the call can change only the newsletter
        // flag. A null oldPassword or newPassword is left out of the form by params, while an
        // empty newPassword is sent as an empty value.
        if (newPassword != null && newPassword.length() > 0) {
            final CommunityMessage passwordCheck = checkNewPassword(newPassword, repeated);
            if (passwordCheck != null) {
                return passwordCheck;
            }
        }
        final Response response = post("account", params("oldPassword", oldPassword, "password", newPassword,
                "newsletter", Boolean.toString(newsletter)), true);
        if (!response.isOk()) {
            return response.getError(CommunityMessage.PASSWORD_CHANGE_FAILED);
        }
        // After success, the local user copy and the reset flag are updated without reloading the
        // profile.
        if (UserData.getUser() != null) {
            UserData.getUser().setSubscribedToNewsletter(newsletter);
        }
        UserData.setNewPasswordRequired(false);
        return CommunityMessage.PASSWORD_CHANGED;
    }

    public CommunityMessage saveProfile(EditProfile profile) throws IOException {
        if (!UserData.userLoggedIn()) {
            return CommunityMessage.NOT_LOGGED_IN;
        }
        if (isEmpty(profile.getFirstname()) || isEmpty(profile.getLastname())) {
            return CommunityMessage.NAME_MISSING;
        }
        // A null aboutMe is left out of the form by params.
        final List<NameValuePair> params = params("firstname", profile.getFirstname(), "lastname", profile.getLastname(),
                "aboutMe", profile.getAboutMe());
        // Each activity and each qualification becomes its own repeated form field with the same
        // name.
        for (String activity : profile.getActivities()) {
            params.add(new BasicNameValuePair("activity", activity));
        }
        for (String qualification : profile.getQualifications()) {
            params.add(new BasicNameValuePair("qualification", qualification));
        }
        final Response response = post("profile", params, true);
        if (!response.isOk()) {
            return response.getError(CommunityMessage.SENDING_FAILED);
        }
        if (UserData.getUser() != null) {
            UserData.getUser().applyProfile(profile);
        }
        return CommunityMessage.PROFILE_SAVED;
    }

    /**
     * Sends a rating and/or comment about an object.
     */
    public CommunityMessage sendComment(Comment comment) throws IOException {
        // The content check comes before the login check, so an empty comment reports
        // COMMENT_MISSING_DATA even when logged out.
        if (!comment.hasContent()) {
            return CommunityMessage.COMMENT_MISSING_DATA;
        }
        if (!UserData.userLoggedIn()) {
            return CommunityMessage.NOT_LOGGED_IN;
        }
        // The rating goes as a decimal string; null ids or a null text are dropped from the form.
        final Response response = post("comment", params("relatedObjectId", comment.getRelatedObjectId(),
                "categoryId", comment.getCategoryId(), "rating", Integer.toString(comment.getAssessment()),
                "text", comment.getDescription()), true);
        return response.isOk() ? CommunityMessage.COMMENT_SUCCESS : response.getError(CommunityMessage.SENDING_FAILED);
    }

    /**
     * Sends a current condition; the photos are sent as base64 JPEGs with their titles.
     *
     * @param condition title, description, riskDescription, date, weather, relatedObjectId,
     *            latitude, longitude and locationName (all Strings)
     * @param photoPaths files of the photos
     * @param photoTitles titles of the photos, in the same order
     */
    public CommunityMessage sendCondition(Bundle condition, List<String> photoPaths, List<String> photoTitles) throws IOException {
        if (!UserData.userLoggedIn()) {
            return CommunityMessage.NOT_LOGGED_IN;
        }
        final List<NameValuePair> params = params();
        // Keys whose values are null or blank are left out of the form.
        for (String key : new String[] {"title", "description", "riskDescription", "date", "weather", "relatedObjectId", "latitude",
                "longitude", "locationName"}) {
            final String value = condition.getString(key);
            if (!isEmpty(value)) {
                params.add(new BasicNameValuePair(key, value));
            }
        }
        if (photoPaths != null) {
            // Each photo that can be encoded adds an image field followed by its imageTitle field,
            // so the server can pair them by order. A photo that fails to encode is skipped
            // together with its title. Titles are looked up by the photo's index i, so a skipped
            // photo does not shift the later titles, and a missing title is sent as an empty
            // string.
            for (int i = 0; i < photoPaths.size(); i++) {
                final String image = encodeImage(photoPaths.get(i));
                if (image != null) {
                    params.add(new BasicNameValuePair("image", image));
                    final String title = photoTitles != null && i < photoTitles.size() ? photoTitles.get(i) : null;
                    params.add(new BasicNameValuePair("imageTitle", title != null ? title : ""));
                }
            }
        }
        final Response response = post("condition", params, true);
        if (!response.isOk()) {
            return response.getError(CommunityMessage.CONDITION_FAILED);
        }
        if (UserData.getUser() != null) {
            // Only the local count is raised; the profile is not reloaded.
            UserData.getUser().increaseConditionCount();
        }
        return CommunityMessage.CONDITION_SUCCESS;
    }

    public CommunityMessage deleteCondition(String id) throws IOException {
        if (!UserData.userLoggedIn()) {
            return CommunityMessage.NOT_LOGGED_IN;
        }
        final Response response = post("condition/delete", params("id", id), true);
        if (!response.isOk()) {
            // The server's error name is not consulted here; any failure gives
            // CONDITION_DELETION_FAILED.
            return CommunityMessage.CONDITION_DELETION_FAILED;
        }
        // The condition is also removed through OAApiV1, but only after the server confirmed the
        // deletion.
        OAApiV1.instance(mContext).removeCondition(id);
        return CommunityMessage.CONDITION_DELETION_SUCCESS;
    }

    public CommunityMessage deleteTour(String id) throws IOException {
        if (!UserData.userLoggedIn()) {
            return CommunityMessage.NOT_LOGGED_IN;
        }
        final Response response = post("tour/delete", params("id", id), true);
        return response.isOk() ? CommunityMessage.TOUR_DELETION_SUCCESS : CommunityMessage.TOUR_DELETION_FAILED;
    }

    /**
     * @return the favourite baskets of the logged-in member
     */
    public List<WebBasket> getBaskets() throws IOException {
        // The session is required: without one, post throws an IOException, just as a failed
        // answer does here.
        final Response response = post("baskets", params(), true);
        if (!response.isOk() || response.baskets == null) {
            throw new IOException("baskets not loaded: " + response.error);
        }
        return response.baskets;
    }

    /**
     * Creates the basket (webId null) or changes its title and content.
     *
     * @return the basket as the web keeps it now
     */
    public WebBasket saveBasket(String webId, String title, String addedIds, String removedIds) throws IOException {
        // With webId null, params leaves out the id field, which is how a new basket is asked for;
        // null add or remove lists are left out as well.
        final Response response = post("basket", params("id", webId, "title", title, "add", addedIds, "remove", removedIds), true);
        if (!response.isOk() || response.basket == null) {
            throw new IOException("basket " + webId + " not saved: " + response.error);
        }
        return response.basket;
    }

    public boolean deleteBasket(String webId) throws IOException {
        // Any failure, including an unparsable answer with a status below 500, simply yields
        // false.
        return post("basket/delete", params("id", webId), true).isOk();
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * @return null if the password is acceptable, else the reason
     */
    static CommunityMessage checkNewPassword(String password, String repeated) {
        // Eight characters is the minimum: "1234567" gives PASSWORD_TOO_SHORT and "12345678"
        // passes. A null repeated value skips the comparison.
        if (password == null || password.length() < 8) {
            return CommunityMessage.PASSWORD_TOO_SHORT;
        }
        if (repeated != null && !password.equals(repeated)) {
            return CommunityMessage.PASSWORDS_DIFFER;
        }
        return null;
    }

    /**
     * Adds the common fields to the caller's list, so that list is changed in place. With
     * withSession set and no session key stored, it throws before any network use. The body is
     * read as JSON only when, trimmed, it starts with a brace. Otherwise, or when parsing fails,
     * the status decides: 500 and above, or no status at all, throws; 200 with an empty body
     * counts as ok; anything else becomes an error Response with no error name, so callers fall
     * back to their default message.
     */
    private Response post(String action, List<NameValuePair> params, boolean withSession) throws IOException {
        final ApiSettings settings = AppProperties.getApiSettings();
        params.add(new BasicNameValuePair("project", settings.getProjectId()));
        params.add(new BasicNameValuePair("key", settings.getApiKey()));
        params.add(new BasicNameValuePair("lang", settings.getLanguage()));
        if (withSession) {
            final String session = UserData.getSessionKey();
            if (session == null) {
                throw new IOException("not logged in");
            }
            params.add(new BasicNameValuePair("session", session));
        }

        final DefaultHttpClient client = MyApplication.getHttpClient();
        try {
            // Action paths such as "password/request" are appended directly after "community/".
            final HttpPost request = new HttpPost(MyApplication.getApiHostUrl() + "community/" + action);
            request.addHeader("User-Agent", OAApiV1.instance(mContext).getUserAgentHeaderValue());
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            final HttpResponse httpResponse = client.execute(request);
            final HttpEntity entity = httpResponse.getEntity();
            final String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
            // A missing status line counts as status 0, which ends in an IOException when no JSON
            // answer was parsed.
            final int status = httpResponse.getStatusLine() != null ? httpResponse.getStatusLine().getStatusCode() : 0;
            Response response = null;
            if (body != null && body.trim().startsWith("{")) {
                try {
                    response = mGson.fromJson(body, Response.class);
                } catch (JsonSyntaxException e) {
                    Log.e(getClass(), "community answer is no valid json: " + e.getMessage());
                }
            }
            if (response == null) {
                if (status >= 500 || status == 0) {
                    throw new IOException("community request " + action + " failed with status " + status);
                }
                response = new Response();
                // For example, 204 with an empty body gives an error, and so does 200 with an HTML
                // page; only 200 with an empty or blank body counts as ok.
                response.status = status == 200 && isEmpty(body) ? STATUS_OK : "error";
            }
            return response;
        } finally {
            // The connection manager is shut down after every call, whether it returned or threw.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Takes alternating keys and values. Pairs with a null value are dropped, and a trailing key
     * without a value is ignored; for example, params("id", null, "title", "A") yields only
     * title=A.
     */
    private static List<NameValuePair> params(String... keysAndValues) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
            }
        }
        return params;
    }

    /**
     * @return the photo scaled to at most MAX_IMAGE_EDGE pixels as base64 JPEG, or null
     */
    private static String encodeImage(String path) {
        if (path == null) {
            return null;
        }
        // The path may be given as a file URI; Uri.getPath reduces it to the file system path.
        path = Uri.parse(path).getPath();
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the dimensions are read here, without allocating pixels. If they cannot be read,
        // the loop below leaves the sample size at 1 and the full decode then returns null.
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        // The sample size doubles until the longer edge divided by it fits. For a 4000x3000 photo
        // this gives 2000 at 2 and 1000 at 4, so it is decoded at sample size 4, about 1000x750.
        // Powers of two match how BitmapFactory applies inSampleSize.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_IMAGE_EDGE) {
            sampleSize *= 2;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 85. The bitmap is recycled once its bytes are in the stream, and NO_WRAP
        // keeps the base64 on a single line for the form field.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A string of only whitespace counts as empty.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * The JSON answer of the community API.
     */
    static class Response {
        /**
         * Gson fills these fields by name from the JSON answer; fields absent from it stay null,
         * and passwordReset stays false.
         */
        String status;
        String error;
        String session;
        User user;
        // set when the member logged in with a reset password and has to choose a new one
        boolean passwordReset;
        /**
         * The basket fields are filled only when the answer carries them; getBaskets and
         * saveBasket treat their absence as a failure.
         */
        List<WebBasket> baskets;
        WebBasket basket;

        boolean isOk() {
            // Only the exact, case-sensitive status "ok" counts as success.
            return STATUS_OK.equals(status);
        }

        /**
         * @return the message the server named, or the fallback
         */
        CommunityMessage getError(CommunityMessage fallback) {
            if (error != null) {
                try {
                    // The server's error string must equal a constant name exactly, for example
                    // "WRONG_EMAIL"; an unknown or differently cased name falls through to the
                    // fallback.
                    return CommunityMessage.valueOf(error);
                } catch (IllegalArgumentException e) {
                    // unknown error name
                }
            }
            return fallback;
        }
    }
}
