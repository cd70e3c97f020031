package de.mirorix.application;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApiSettings extends PropertyLoader {

    private String mProjectId;
    private String mApiKey;
    private List<String> mLanguages;
    private String mPreferredLanguage;
    /**
     * Boolean instead of boolean so that null marks "not loaded yet".
     */
    private Boolean mLanguageFallback = null;

    public String getProjectId() {
        // Loaded lazily; if the resource yields null, the lookup repeats on every call.
        if (mProjectId == null) {
            mProjectId = getString(R.string.project_id);
        }
        return mProjectId;
    }

    public String getApiKey() {
        if (mApiKey == null) {
            mApiKey = getString(R.string.api_key);
        }
        return mApiKey;
    }

    public String getAccountType() {
        // Example: api key "abc" gives "de.mirorix.account.abc".
        return String.format(Locale.GERMANY, "de.mirorix.account.%s", getApiKey());
    }

    /**
     * Returns language code (eg. "en") to show.
     * Fallback to preferredLanguage and first list entry in allowedLanguages.
     */
    public String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        Log.d(getClass(), "current language " + language);
        if (getAllowedLanguages().contains(language)) {
            Log.d(getClass(), "getLanguage: takes allowed content language");
        } else if (getAllowedLanguages().contains(getPreferredLanguage())) {
            Log.d(getClass(), "getLanguage: takes preferred content language");
            language = getPreferredLanguage();
        } else {
            Log.d(getClass(),"getLanguage: takes first allowed content language");
            // Needs at least one allowed language, or get(0) throws IndexOutOfBoundsException.
            language = getAllowedLanguages().get(0);
        }
        return language;
    }

    /**
     * Returns list of allowed languages.
     */
    public List<String> getAllowedLanguages() {
        if (mLanguages == null) {
            String str = getString(R.string.allowed_content_language_codes);
            // Split on "," without trimming, so "en, de" yields " de", which never matches a
            // locale code. An empty string yields one empty entry.
            mLanguages = Arrays.asList(str != null ? str.split(",") : new String[] {});
        }
        return mLanguages;
    }

    /**
     * Returns preferred language code to show if current language is not available.
     */
    public String getPreferredLanguage() {
        if (mPreferredLanguage == null) {
            mPreferredLanguage = getString(R.string.preferred_content_language_code);
            // A missing or blank resource falls back to "en".
            if (mPreferredLanguage == null || mPreferredLanguage.trim().equals("")) {
                mPreferredLanguage = "en";
            }
        }
        return mPreferredLanguage;
    }

    /**
     * The wish what to do if a not available language is choosen.
     * @return true: show fallback content, false: show nothing
     */
    public boolean getLanguageFallback() {
        if (mLanguageFallback == null) {
            mLanguageFallback = getBoolean(R.bool.use_language_fallback);
        }
        return mLanguageFallback;
    }

}
