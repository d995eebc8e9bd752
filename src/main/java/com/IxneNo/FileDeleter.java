/*
 * Runs one file deletion on an AsyncTask worker thread and hands the result to an optional
 * callback on the main thread.
 */
package com.IxneNo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
  /**
   * Told on the main thread whether the file is gone.
   */
  public interface DeleteCallback
  {
    void onComplete(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback)
  {
    this.callback = callback;
  }

  /**
   * Deletes the file at the given path; success means the file no longer exists.
   */
  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean result = false;
    // An empty argument list, or a null or empty path, gives false without touching the file
    // system.
    if (paths.length > 0 && paths[0] != null && paths[0].length() > 0)
    {
      File file = new File(paths[0]);
      // A file that was already absent counts as success: delete returns false, but exists is
      // false too.
      result = file.delete() || !file.exists();
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    if (callback != null)
      callback.onComplete(success);
  }
}
