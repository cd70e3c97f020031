/*
 * Downloads a set of map tiles into a SQLite database with a fixed pool of worker threads while
 * the calling thread blocks and reports progress. The pending tiles sit in one queue, which also
 * serves as the lock and wait/notify monitor for the active-worker count and for database writes.
 * Workers poll tiles, skip those already stored, download the rest, store them, and put failed
 * tiles back up to a retry limit. A worker notifies the waiting caller after each stored or
 * skipped tile and when it exits. The caller ends the wait when the queue is empty, no workers
 * remain or the listener cancels, and then empties the queue so the workers stop.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.api.OAApiV1;
import de.mirorix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BlockingTileLoaderThreaded
{
  private Queue<TileInfo> mTilesToLoad;
  private BlockingTileLoader.BlockingTileLoaderListener mListener;
  /**
   * Number of TileWorker threads started by startLoading().
   */
  private int mThreadPoolSize = 4;
  private SQLiteDatabase mTileDatabase;
  private String mUserAgentHeaderValue;
  private String mRefererHeaderValue;
  /**
   * Read and changed only while holding the mTilesToLoad lock; each worker decrements it once when
   * it exits.
   */
  private int mActiveWorkers;

  public BlockingTileLoaderThreaded(Context mContext, SQLiteDatabase database, Set<TileInfo> tilesToLoad,
      BlockingTileLoader.BlockingTileLoaderListener listener)
  {
    Log.d(this.getClass(), "Using " + mThreadPoolSize + " threads for downloading ...");
    mTileDatabase = database;
    mListener = listener;
    mTilesToLoad = new LinkedList<TileInfo>();
    // Copies the set into a FIFO queue so the workers can poll and re-add tiles.
    mTilesToLoad.addAll(tilesToLoad);

    OAApiV1 apiv1 = OAApiV1.instance(mContext);
    mUserAgentHeaderValue = apiv1.getUserAgentOfflineHeaderValue();
    mRefererHeaderValue = apiv1.getRefererHeaderValue(true);
  }

  /**
   * Blocks the calling thread until the loop below ends. Each wake-up reports done and remaining
   * counts: with 100 tiles and 40 left in the queue, it reports 60 done and 40 left. Tiles still
   * being downloaded already count as done because they have left the queue.
   */
  public void startLoading()
  {
    final int countToDownload = mTilesToLoad.size();
    // start the threads
    mActiveWorkers = mThreadPoolSize;
    for (int i = 0; i < mThreadPoolSize; i++)
    {
      new TileWorker(mTilesToLoad, mTileDatabase).start();
    }

    // wait until all tiles are processed or the download is cancelled
    synchronized (mTilesToLoad)
    {
      while (!mTilesToLoad.isEmpty() && mActiveWorkers > 0 && !mListener.shouldCancel())
      {
        try
        {
          // wait() releases the lock so workers can poll and notify. It wakes after each stored or
          // skipped tile and when a worker exits.
          mTilesToLoad.wait();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        int tilesLeft = mTilesToLoad.size();
        mListener.onDownloadProgressUpdate(countToDownload - tilesLeft, tilesLeft);
      }
      // clear the tilesToLoad-list. that way all remaining threads should exit their run()-method
      mTilesToLoad.clear();
    }
  }

  /**
   * Shares the loader's queue and database. It loops until the queue yields no tile, the database
   * closes, or an unexpected exception occurs.
   */
  private class TileWorker extends Thread
  {
    private Queue<TileInfo> mQueue;
    private TileSQLite mTileQueries;
    private SQLiteDatabase mDatabase;

    public TileWorker(Queue<TileInfo> queue, SQLiteDatabase database)
    {
      mQueue = queue;
      mDatabase = database;
      mTileQueries = new TileSQLite(database);
    }

    public void run()
    {
      while (true)
      {
        // try to poll a tile from the queue
        TileInfo currentTile = null;
        synchronized (mQueue)
        {
          currentTile = mQueue.poll();
        }
        // if no tile could be polled from the queue or the database is closed -> exit thread
        if (currentTile == null || !mDatabase.isOpen())
        {
          synchronized (mQueue)
          {
            mActiveWorkers--;
            mQueue.notify();
          }
          return;
        }
        // load the tile:
        ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
        InputStream responseStream = null;
        DefaultHttpClient httpClient = null;
        try
        {
          // check if tile is stored in local database, and if not download it
          if (currentTile.getFailedDownloadCount() != 0 || !mTileQueries.hasTile(currentTile))
          {
            // determine the server to contact
            int serverCounter = (currentTile.x + currentTile.y) % 4;
            // build the download url
            String downloadUrl = String.format(currentTile.mapLayerType.getBaseUrlDownload(), serverCounter,
                currentTile.zoom, currentTile.x, currentTile.y);

            // use HttpClient to download the tile
            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(downloadUrl);
            httpGet.addHeader("User-Agent", mUserAgentHeaderValue);
            httpGet.addHeader("Referer", mRefererHeaderValue);
            HttpResponse response = httpClient.execute(httpGet);
            int status = response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : -1;
            switch (status)
            {
              case 200:
                HttpEntity entity = response.getEntity();
                if (entity.getContentLength() != 0)
                {
                  responseStream = entity.getContent();
                  byte[] b = new byte[8192];
                  int len;
                  while ((len = responseStream.read(b)) > 0)
                  {
                    baOutputStream.write(b, 0, len);
                  }
                }
                else
                {
                  throw new IOException("TileRequest content length == 0");
                }
                break;
              case 404:
                // tile not available on the server -> nothing to store
                continue;
              default:
                throw new IOException("TileRequest failed with statusCode " + status);
            }
            // convert the downloaded tile to a byte-array
            byte[] byte_arr = baOutputStream.toByteArray();

            // Writes are made under the queue lock, so only one worker writes to the database at a
            // time. A closed database gives -1, which is treated as a store failure.
            synchronized (mQueue)
            {
              long result = (mDatabase.isOpen()) ? mTileQueries.storeTile(currentTile.x, currentTile.y,
                  currentTile.zoom, currentTile.mapLayerType, byte_arr) : -1;
              if (result < 0)
              {
                throw new IOException("Error while storing tile in database");
              }
              else
              {
                Log.d(this.getClass(), "tile " + currentTile + " downloaded and stored in db");
                mQueue.notify();
              } // end if-else
            } // end synchronized block
          } // end if-block checking if tile is already in database
          else
          {
            Log.d(this.getClass(), "tile " + currentTile + " already in database -> no need to download");
            synchronized (mQueue)
            {
              mQueue.notify();
            }
          }
        }
        catch (IOException e)
        {
          // The failure count rises on each error and the tile is re-queued while the count is at
          // most 5. A tile therefore gets at most six attempts, and none once the database is
          // closed.
          currentTile.downloadFailed();
          Log.e(this.getClass(), "Error downloading: '" + currentTile);
          if (currentTile.getFailedDownloadCount() <= 5 && mDatabase.isOpen())
          {
            synchronized (mQueue)
            {
              mQueue.add(currentTile);
            }
          }
          e.printStackTrace();
        }
        catch (Exception e)
        {
          // Any other exception ends this worker, with the same count update and notify as a
          // normal exit.
          Log.e(this.getClass(), e.getClass() + " occurred. cancelling tileworker-thread");
          e.printStackTrace();
          synchronized (mQueue)
          {
            mActiveWorkers--;
            mQueue.notify();
          }
          return;
        }
        finally
        {
          try
          {
            if (baOutputStream != null)
            {
              baOutputStream.close();
            }
            if (responseStream != null)
            {
              responseStream.close();
            }
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          if (httpClient != null)
          {
            // A new client is created for each tile, so its connection manager is shut down after
            // each one.
            httpClient.getConnectionManager().shutdown();
          }
        }
      } // end while(true)-loop
    }
  }
}
