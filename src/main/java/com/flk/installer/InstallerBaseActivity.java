/*
 * Works out where this app version's game data file lives under the app's external files
 * directory. If that file is already there the subclass is told the game can start; otherwise it
 * is told to set up the installer. A subclass starts the download through asyncDownload, which
 * streams the file on a worker thread and reports progress and outcome back on the UI thread.
 * Pausing the activity holds that worker between chunks, and resuming releases it.
 */
package com.flk.installer;

import android.app.Activity;
import android.os.Bundle;

import java.io.*;
import java.net.*;

public abstract class InstallerBaseActivity extends Activity {
	/**
	 * Static and set only in onCreate, which run() relies on, so a download must start after
	 * onCreate; version code 7 gives gameData7.apk.
	 */
	public static String GAME_DATA_LOCAL_PATH;
	protected AsyncDownload asyncDownload = new AsyncDownload();
	/**
	 * Chooses both the local file name and the URL asked of the subclass.
	 */
	private int gameDataVersionCode;

	public abstract String getGameDataUrl(int gameDataVersionCode);
	public abstract String getRemoteGameDataApkFilename();
	protected abstract void onInstallerInit(int gameDataExpectedVersionCode);
	protected abstract void onDownloadProgressUpdated(int progress);
	protected abstract void onDownloadFailed();
	protected abstract void onDownloadPaused();
	protected abstract void onDownloadResumed();
	protected abstract void onDownloadCanceled();
	protected abstract void onGameCanStart();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			gameDataVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		GAME_DATA_LOCAL_PATH = getExternalFilesDir(null) + "/gameData" + gameDataVersionCode + ".apk";
		if ( new File(GAME_DATA_LOCAL_PATH).exists() )
			onGameCanStart();
		else
			onInstallerInit(gameDataVersionCode);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// setPaused returns true whenever startDownload has run and cancelDownload has not, even
		// after the download has ended.
		if ( asyncDownload.setPaused(true) )
			onDownloadPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( asyncDownload.setPaused(false) )
			onDownloadResumed();
	}

	// Scarica in un file a parte, che diventa GAME_DATA_LOCAL_PATH solo se riuscito.
	public class AsyncDownload implements Runnable {
		/**
		 * Also the cancel token: a worker keeps going only while this still points at itself, so
		 * cancelling or starting anew makes an older worker stop at its next check and drop its
		 * callbacks.
		 */
		private volatile Thread thread;
		private boolean paused;

		public void startDownload() {
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Reports the cancel at once on the caller's thread; the worker sees it only at its next
		 * loop check and then stays silent.
		 */
		public void cancelDownload() {
			thread = null;
			onDownloadCanceled();
		}

		/**
		 * Synchronized because notify needs the monitor; it wakes a worker waiting in run().
		 */
		private synchronized boolean setPaused(boolean paused) {
			this.paused = paused;
			notify();
			return thread != null;
		}

		public void run() {
			Thread me = Thread.currentThread();
			// Bytes go to a .part sibling so the path onCreate checks exists only after a whole
			// download.
			File part = new File(GAME_DATA_LOCAL_PATH + ".part");
			try ( FileOutputStream out = new FileOutputStream(part) ) {
				URLConnection connection = new URL(getGameDataUrl(gameDataVersionCode)).openConnection();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				for ( int n; thread == me && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					// Bytes on disk against Content-Length, e.g. 4096 of 8192 gives 50.
					int progress = (int) (part.length() * 100 / connection.getContentLength());
					runOnUiThread(() -> onDownloadProgressUpdated(progress));
					// Pausing takes effect only between chunks, after each write.
					synchronized (this) {
						while ( paused )
							wait();
					}
				}
				// The file is renamed only if this worker was not cancelled; a failed rename gives
				// no callback at all.
				if ( thread == me && part.renameTo(new File(GAME_DATA_LOCAL_PATH)) )
					runOnUiThread(() -> onGameCanStart());
			} catch (Exception e) {
				// HTTP error statuses reach here too, because getInputStream throws for them.
				if ( thread == me )
					runOnUiThread(() -> onDownloadFailed());
			}
			// After a successful rename the .part file is gone, so this only removes partial data.
			part.delete();
		}
	}
}
