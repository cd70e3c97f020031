package de.mirorix.saveoffline;

/**
 * Holds the contract between a blocking tile download (BlockingTileLoaderThreaded, run by
 * MapSaver) and the task that waits for it.
 */
public final class BlockingTileLoader {

    private BlockingTileLoader() {
    }

    /**
     * Called on the downloading thread.
     */
    public interface BlockingTileLoaderListener {

        public void onDownloadProgressUpdate(int doneFileCount, int remainingFilesCount);

        /**
         * Polled while loading; true stops the download as soon as possible.
         */
        public boolean shouldCancel();
    }
}
