/*
 * Copies a URL's content into the file dir/fileName on an AsyncTask that runs on the thread pool.
 * The listener then gets the file's path on the main thread, or null after any exception.
 * getInstance hands out one shared instance, and each call starts its own task, so several
 * downloads can run at once.
 */
package com.apptracker.android.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads media off the main thread into the cache.
 */
public class AppMediaDownloader
{
	public interface AppMediaDownloaderListener
	{
		/**
		 * Called on the main thread with the downloaded file's path, or null when the download failed.
		 */
		public void onCompleted(String localPath);
	}

	private static AppMediaDownloader instance=new AppMediaDownloader();

	public static AppMediaDownloader getInstance()
	{
		return instance;
	}

	public void downloadFileInBackground(final String url, final String dir, final String fileName, final AppMediaDownloaderListener listener)
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				File file=new File(dir, fileName);
				try
				{
					InputStream in=new URL(url).openStream();
					OutputStream out=new FileOutputStream(file);
					byte[] buffer=new byte[8192];
					// Copies 8 KB at a time until read returns -1 at the end of the stream.
					for(int count;(count=in.read(buffer))!=-1;)
					{
						out.write(buffer, 0, count);
					}
					out.close();
					in.close();
					return file.getPath();
				}
				catch(Exception e)
				{
					AppLog.printStackTrace("", e);
					// Removes the partly written file, so a failed download leaves no file at that
					// path.
					file.delete();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String localPath) {
				listener.onCompleted(localPath);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
