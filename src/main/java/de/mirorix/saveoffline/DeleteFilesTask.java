/*
 * Deletes the files of the given FileDescription objects on a background task while a progress
 * dialog is shown, then dismisses the dialog and tells the optional listener.
 */
package de.mirorix.saveoffline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.AsynchronousTask;

public class DeleteFilesTask extends AsynchronousTask<FileDescription, Object, Void>
{
  private Context mContext;
  private ProgressDialog mProgressDialog;
  private FilesDeletedListener mListener;

  public DeleteFilesTask(Context context, FilesDeletedListener listener)
  {
    mContext = context;
    mListener = listener;
  }

  @Override
  protected void onPreExecute()
  {
    // The dialog is indeterminate and cancelable; cancelling only dismisses it and does not stop
    // the deletion.
    mProgressDialog = ProgressDialog.show(mContext, "", MyApplication.getStringValue(R.string._Wird_geloescht___), true, true,
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            dialog.dismiss();
          }
        });
  }

  @Override
  protected Void doInBackground(FileDescription... params)
  {
    final int length = params.length;
    for (int i = 0; i < length; i++)
    {
      FileDescription toDelete = params[i];
      // Null entries in the arguments are skipped.
      if (toDelete != null)
      {
        toDelete.deleteFiles();
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void param)
  {
    // The dialog may already be gone if the user cancelled it, so it is dismissed only while it is
    // still showing.
    if (mProgressDialog != null && mProgressDialog.isShowing())
    {
      mProgressDialog.dismiss();
    }
    if(mListener != null) {
      mListener.onFilesDeleted();
    }
  }

  /**
   * Callback for when the task has finished; it runs from onPostExecute() after the dialog has
   * been closed.
   */
  public interface FilesDeletedListener {
    public void onFilesDeleted();
  }

}
