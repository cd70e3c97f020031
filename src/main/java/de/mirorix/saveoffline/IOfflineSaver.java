package de.mirorix.saveoffline;

/**
 * A screen that can save its objects for offline use. OfflineSaving calls it back once the user
 * has confirmed.
 */
public interface IOfflineSaver {

    public void startOfflineSaving();

    public void startOfflineSaving(ISaveOfflineListener listener);
}
