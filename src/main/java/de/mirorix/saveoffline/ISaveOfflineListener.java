package de.mirorix.saveoffline;

/**
 * Told how an offline saving run of SaveContentsTask ended.
 */
public interface ISaveOfflineListener {

    public void onSavingFinished();

    /**
     * @param errorMessageId string resource id of the message shown to the user
     */
    public void onSavingFailed(int errorMessageId);

    public void onSavingCanceled();
}
