/*
 * Runs the game-data installer screen for an Android app. The base class calls onInstallerInit to
 * build a landscape layout and wire the buttons, then reports download progress, failure and
 * completion through the overridden callbacks. OK checks external storage and starts the inherited
 * asyncDownload, and Cancel stops it. onGameCanStart hands over to UnityLauncherActivity. The view
 * fields stay null until onInstallerInit runs, so the other handlers depend on it being called
 * first.
 */
package com.torleRix.installer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flk.installer.InstallerBaseActivity;
import com.flk.installer.InstallerUtils;
import com.flk.unityLauncher.UnityLauncherActivity;

import net.jetsetgames.HighbornKr.R;

public class InstallerActivity extends InstallerBaseActivity implements View.OnClickListener {
	private Button btnOk = null;
	private Button btnCancel = null;
    private ProgressBar progressBar = null;
    private TextView msgTxtView = null;
    private String debugGpu = "Error!!!";

/**
 * 
 * Cancello il download.
 * 
 */
    private void cancelDownload() {
        // Puts the screen back into its pre-download state, with only OK visible so the user can
        // start again. Both the Cancel button and the failure dialog use it.
        asyncDownload.cancelDownload();
    	btnOk.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.GONE);
    	btnCancel.setVisibility(View.GONE);
    	msgTxtView.setText( getString(R.string.installer_download_allow) );
		Log.d("Installer", "onClick( ) => btnCancel");
    }
    
/**
 * 
 * 
 * Restituisco il nome dell'applicazione.
 * 
 */
    private String getAppName() {
        String packageName = this.getApplicationContext().getPackageName();
        // The dot sits in a character class because split takes a regular expression, where a bare
        // dot would match every character.
        String[] splittedPackageName = packageName.split("[.]");
        
        // Returns the third segment of the application package, so com.example.game gives game. A
        // package with fewer than three segments makes this index throw
        // ArrayIndexOutOfBoundsException.
        return splittedPackageName[2];
    }
    
    
/**
 * 
 * 
 * Restituisco l'url da dove scaricare i dati di gioco.
 * 
 */    
    @Override
	public String getGameDataUrl(int gameDataVersionCode) {
    	// Debuggable builds, as set by the manifest flag, fetch over HTTP and all other builds
    	// over HTTPS. The version code argument plays no part in the URL.
    	boolean isDebuggable =  ( 0 != ( this.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		String url = "";
		
    	if ( isDebuggable ) {
    		url = "http://build-host.example:8000/" + getRemoteGameDataApkFilename();
    	}
    	else { 
    		url = "https://build-host.example:8000/" + getRemoteGameDataApkFilename();
    	}
    	
		return url;
	}



	@Override
	protected void onDownloadFailed() {
		Log.d("Installer", "onDownloadFailed() called!");
		// The dialog can't be cancelled by back or outside touches, so its one button, which calls
		// cancelDownload, is the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
		       .setCancelable(false)
		       .setMessage(R.string.installer_download_failed)
		       .setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                cancelDownload();
		           }
		       });

		builder.show();
	}

	@Override
	protected void onDownloadPaused() {
		Log.d("Installer", "onDownloadPaused() called!");
	}



	@Override
	protected void onDownloadProgressUpdated(int progress) {
		progressBar.setProgress(progress);
	}



	@Override
	protected void onDownloadResumed() {
		Log.d("Installer", "onDownloadResumed() called!");
	}




	@Override
	protected void onGameCanStart() {
		Log.d("Installer", "onGameCanStart() called!");
		// finish() only schedules the end of the activity, so the lines below still run and start
		// the launcher from this context.
		finish();
		Log.d("Installer", "Loading game from: " + InstallerBaseActivity.GAME_DATA_LOCAL_PATH );
		startActivity(new Intent(this.getApplicationContext() , UnityLauncherActivity.class));
		Log.d("Installer", "Closing the Installer activity..." );
	}



	@Override
	protected void onDownloadCanceled() {
		Log.d("Installer", "onDownloadCanceled() called!");
	}
	
	@Override
	protected void onInstallerInit(int gameDataExpectedVersionCode) {
		
		this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		
		// The findViewById lookups below work only after this layout is set.
		setContentView(R.layout.installer_main);
		
		Log.d("Installer", "onInstallerInit( ) called!");
		
		
		// I riferimenti ai vari elementi del layout.
		btnOk = findViewById(R.id.installerBtnOk);
        // A missing view is logged and does not stop setup, and a null button gets no listener
        // below.
        if ( btnOk == null )
            Log.e("Installer", "Installer layout ERROR! btnOk is NULL");
        
        btnCancel = findViewById(R.id.installerBtnCancel);
        if ( btnCancel == null )
        	Log.e("Installer", "Installer layout ERROR! btnCancel is NULL");
        
        progressBar = findViewById(R.id.installerProgressBar);
        if ( progressBar == null )
        	Log.e("Installer", "Installer layout ERROR! progressBar is NULL");
        
        msgTxtView = findViewById(R.id.installerMsgTxtView);
        if ( msgTxtView == null )
        	Log.e("Installer", "Installer layout ERROR! msgTxtView is NULL");
		
    	
    	// Settiamo l'evento listener per i pulsanti della view installer
    	if ( btnOk != null )
    		btnOk.setOnClickListener(this);
    	
    	if ( btnCancel != null )
    		btnCancel.setOnClickListener(this);
	}
	
	@Override
	public String getRemoteGameDataApkFilename() {
		// For segment game this gives game_gameData.apk, which getGameDataUrl appends to the host
		// root.
		String apkFilename = this.getAppName() + "_gameData.apk";
		Log.i("Moo", "Apk: " + apkFilename);
		return apkFilename;
	}


	@Override
	public void onClick(View v) {
		
		// Evento click pulsante "OK"
	    if ( v == btnOk ) {
	    	// Checking that external storage is ready...
			if ( ! InstallerUtils.isExternalStorageAvailable() ) {
	    		// External storage does not exist: show some message to user...
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		// The button does nothing, so OK stays visible and the user can try again once
	    		// storage is available.
	    		builder.setCancelable(false)
	    		       .setMessage(R.string.installer_externalStorage_error)
	    		       .setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int id) {
	    		           }
	    		       });
	    		builder.show();
	    	}
	    	else {
		 		// Avvio il download del contenuto...
	    		btnOk.setVisibility(View.GONE);
	    		progressBar.setVisibility(View.VISIBLE);
	    		// The bar is zeroed and shown before the download starts, so the first progress
	    		// callbacks update a visible bar.
	    		progressBar.setProgress(0);
	    		btnCancel.setVisibility(View.VISIBLE);
	    		msgTxtView.setText( getString(R.string.installer_download_progress) );
	    		Log.d("Installer", "onClick( ) => btnOk => starting download!");
	    		asyncDownload.startDownload();
	    	}
	    }
	    // Evento click pulsante "Cancel"
	    else if ( v == btnCancel ) {
	    	cancelDownload();
	    }
	}






}
