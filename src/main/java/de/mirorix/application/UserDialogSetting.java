package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;

/**
 * Remembers the one-time dialogs (app intro, additional media download, map tile reload) and the
 * progress of the additional media download. Uses the preferences_dialog_settings file.
 */
public class UserDialogSetting extends UserSetting {

    private static final String PREFERENCES_NAME = "preferences_dialog_settings";

    private static final String KEY_SHOW_APP_INTRO = "show_app_intro_dialog";
    private static final String KEY_SHOW_DOWNLOAD_ADDITIONAL_MEDIA = "show_download_additional_media_dialog";
    private static final String KEY_SHOW_RELOAD_MAP_TILES = "show_reload_map_tiles_recommendation";
    private static final String KEY_DOWNLOAD_LATER = "download_later";
    private static final String KEY_DOWNLOAD_POSITION = "download_position";

    public UserDialogSetting(Context context) {
        super(context, PREFERENCES_NAME);
    }

    public boolean showAppIntroDialog() {
        return getBoolean(KEY_SHOW_APP_INTRO, true);
    }

    public void setShowAppIntroDialog(boolean show) {
        setBoolean(KEY_SHOW_APP_INTRO, show);
    }

    /**
     * True until the user declines the download or it has finished; also true while a download was
     * postponed.
     */
    public boolean showDownloadAdditionalMediaDialog() {
        return getBoolean(KEY_SHOW_DOWNLOAD_ADDITIONAL_MEDIA, true) || getBoolean(KEY_DOWNLOAD_LATER, false);
    }

    /**
     * An explicit answer replaces an earlier "download later".
     */
    public void setShowDownloadAdditionalMediaDialog(boolean show) {
        setBoolean(KEY_SHOW_DOWNLOAD_ADDITIONAL_MEDIA, show);
        setBoolean(KEY_DOWNLOAD_LATER, false);
    }

    /**
     * Remembers that the download dialog was left open, so it is offered again on the next start.
     */
    public void setDownloadLater(boolean later) {
        setBoolean(KEY_DOWNLOAD_LATER, later);
    }

    public boolean showReloadMapTilesRecommendation() {
        return getBoolean(KEY_SHOW_RELOAD_MAP_TILES, true);
    }

    public void setShowReloadMapTilesRecommendation(boolean show) {
        setBoolean(KEY_SHOW_RELOAD_MAP_TILES, show);
    }

    /**
     * Index of the file at which a paused download of the additional media resumes; 0 when none.
     */
    public int getDownloadFilePosition() {
        return getInteger(KEY_DOWNLOAD_POSITION, 0);
    }

    public void setDownloadPosition(int position) {
        setInteger(KEY_DOWNLOAD_POSITION, position);
    }

    /**
     * A download counts as paused when it stopped after its first file.
     */
    public boolean downloadPaused() {
        return getDownloadFilePosition() > 0;
    }

    /**
     * After a complete download the position is reset and the download is not offered again.
     */
    public void setDownloadFinished() {
        setInteger(KEY_DOWNLOAD_POSITION, 0);
        setBoolean(KEY_DOWNLOAD_LATER, false);
        setBoolean(KEY_SHOW_DOWNLOAD_ADDITIONAL_MEDIA, false);
    }
}
