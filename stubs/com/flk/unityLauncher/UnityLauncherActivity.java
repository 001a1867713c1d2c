// Stand-in for the Unity player, which is not rebuilt here.
package com.flk.unityLauncher;

import android.app.Activity;

public class UnityLauncherActivity extends Activity {
}
