/*
 * Robolectric tests drive InstallerActivity through its buttons against a local HTTP server that
 * serves the nine bytes "game data". The server sends headers at once but holds the body until
 * serverGate is released, so a test can cancel or pause mid-download. It then calls gameStarted to
 * let the body through and pump the main looper. Success means the next started activity is
 * UnityLauncherActivity.
 */
package com.torleRix.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.*;
import com.flk.unityLauncher.UnityLauncherActivity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.concurrent.Semaphore;
import net.jetsetgames.HighbornKr.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
	/**
	 * No permits at first, so each request blocks until gameStarted releases one.
	 */
	private Semaphore serverGate = new Semaphore(0);
	/**
	 * Read when a request arrives, so a test sets it before startDownload.
	 */
	private int status = 200;
	private HttpServer server;
	private ActivityController<InstallerActivity> controller;
	private InstallerActivity activity;

	// The game's server (http.proxyHost: pom.xml), held by the gate.
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/HighbornKr_gameData.apk", exchange -> {
			// Nine matches "game data", so progress ends at 9*100/9 = 100.
			exchange.sendResponseHeaders(status, 9);
			serverGate.acquireUninterruptibly();
			exchange.getResponseBody().write("game data".getBytes());
			exchange.close();
		});
		server.start();
		launch();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void launch() {
		// setup runs create, start and resume, so onCreate's file check and GAME_DATA_LOCAL_PATH
		// happen here.
		controller = Robolectric.buildActivity(InstallerActivity.class).setup();
		activity = controller.get();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void startDownload() {
		// Set before the click so InstallerActivity's checks on the OK path see them.
		activity.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		view(R.id.installerBtnOk).performClick();
	}

	// Opens the gate; true if the game starts.
	private boolean gameStarted() throws Exception {
		serverGate.release();
		// Up to 200 rounds of 10 ms, about two seconds, idling the main looper so posted UI
		// callbacks run; it stops early once the activity finishes.
		for ( int i = 0; i < 200 && !activity.isFinishing(); i++ ) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// filterEquals against a null next intent gives false, as when no activity was started.
		return new Intent(activity, UnityLauncherActivity.class).filterEquals(shadowOf(activity).getNextStartedActivity());
	}

	private AlertDialog assertAlert(int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(alert).getMessage());
		return alert;
	}

	private void assertBackAtOk() {
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, view(R.id.installerBtnOk).getVisibility());
	}

	@Test
	public void launchShowsInstallerScreen() {
		assertEquals(0, activity.getRequestedOrientation()); // landscape
		assertEquals(activity.getText(R.string.installer_download_allow), ((TextView) view(R.id.installerMsgTxtView)).getText());
		assertBackAtOk();
		assertEquals(View.GONE, view(R.id.installerProgressBar).getVisibility());
		assertEquals(View.GONE, view(R.id.installerBtnCancel).getVisibility());
	}

	@Test
	public void launchWithGameDataStartsGame() throws Exception {
		// The path came from setUp's launch, so relaunching now makes onCreate take the start
		// branch.
		Files.createFile(Paths.get(InstallerActivity.GAME_DATA_LOCAL_PATH));
		launch();
		assertTrue(gameStarted());
	}

	@Test
	public void okWithoutExternalStorageShowsError() {
		view(R.id.installerBtnOk).performClick();
		assertAlert(R.string.installer_externalStorage_error);
		assertBackAtOk();
	}

	@Test
	public void okDownloadsGameDataAndStartsGame() throws Exception {
		assertTrue(activity.getGameDataUrl(1).startsWith("https"));
		startDownload();
		assertTrue(gameStarted());
		assertEquals(100, ((ProgressBar) view(R.id.installerProgressBar)).getProgress());
		assertEquals("game data", Files.readString(Paths.get(InstallerActivity.GAME_DATA_LOCAL_PATH)));
	}

	@Test
	public void serverErrorShowsFailureAlert() throws Exception {
		status = 500;
		// With status 500, getInputStream throws, so the worker reports failure.
		startDownload();
		assertFalse(gameStarted());
		assertAlert(R.string.installer_download_failed).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertBackAtOk();
	}

	@Test
	public void cancelStopsDownload() throws Exception {
		startDownload();
		// The later gate release lets the body arrive, but the old worker has lost its token, so
		// there is no rename and no start.
		view(R.id.installerBtnCancel).performClick();
		assertFalse(gameStarted() || Files.exists(Paths.get(InstallerActivity.GAME_DATA_LOCAL_PATH)));
		assertBackAtOk();
	}

	@Test
	public void pausedDownloadGoesOnAfterResume() throws Exception {
		startDownload();
		// The worker stays blocked in read until the gate opens, then writes and waits paused, so
		// the first gameStarted is false and resume's notify lets it finish.
		controller.pause();
		assertFalse(gameStarted());
		controller.resume();
		assertTrue(gameStarted());
	}
}
