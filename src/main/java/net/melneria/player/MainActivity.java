/*
 * Hosts the Unity player and passes Android lifecycle, key, audio-focus and permission events to
 * the game. Each lifecycle override logs, calls the matching Events hook and calls the superclass;
 * onPause gives up audio focus, while onCreate, onResume and regained window focus request it
 * again. The static instance set in onCreate is how UnityAndroidBridge reaches a context, so
 * bridge calls made before onCreate see null. Back presses go to a Unity object instead of
 * Android, and closing goes through finishActivity, whose older-API path relaunches this class
 * with a finish extra that onResume acts on.
 */
package net.melneria.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.melneria.unityandroidnative.UnityAndroidBridge;

public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Assigned only in onCreate and never cleared, so after onDestroy it still refers to the
     * destroyed activity until another one is created.
     */
    private static MainActivity instance;

    /**
     * Used only by onKeyDown, to run resetImmersiveMode 1000 ms after a volume key press.
     */
    private Handler immersiveHandler = new Handler();
    /**
     * Reapplies the system UI visibility values that onResume sets, 5894 from KitKat up and 8
     * below, but on the window's decor view rather than the content view.
     */
    private Runnable resetImmersiveMode = new Runnable()
    {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void run()
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                getWindow().getDecorView().setSystemUiVisibility(5894);
            else
                getWindow().getDecorView().setSystemUiVisibility(8);
        }
    };

    /**
     * The same listener object is passed to requestAudioFocus and to abandonAudioFocus in onPause,
     * because AudioManager identifies the focus request by its listener.
     */
    private OnAudioFocusChangeListener audioFocusChangeListener = new OnAudioFocusChangeListener()
    {
        @Override
        // The audio focus listener only logs focus changes; other playback on the phone
        // is paused explicitly when focus is granted
        public void onAudioFocusChange(int focusChange)
        {
            String TAG = "MainActivity";
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    Log.d(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                    break;
            }
        }
    };

    /**
     * The superclass runs first so the player exists before instance is published and audio focus
     * is first requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("MainActivity", "OnCreate.");
        super.onCreate(savedInstanceState);
        MainActivity.instance = this;
        Events.onCreate();
        requestAudioFocus();
    }

    /**
     * The Events hook runs before the superclass tears down the player.
     */
    @Override
    public void onDestroy()
    {
        Log.d("MainActivity", "OnDestroy.");
        Events.onDestroy();
        super.onDestroy();
    }

    /**
     * Audio focus is requested on every resume because onPause abandons it. finish() does not
     * return early, so the visibility flags below are still applied on a resume that is closing. A
     * normal launch has no such extra, and getBoolean then reads false, so the activity stays
     * open.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onResume()
    {
        Log.i("MainActivity", "OnResume.");
        Events.onResume();
        super.onResume();
        requestAudioFocus();

        // An intent carrying the finish extra means the app should close
        Intent intent = getIntent();
        // This extra is set by finishActivity's pre-Lollipop path, where the activity is
        // relaunched only so that it can finish.
        if (intent.getExtras() != null && intent.getExtras().getBoolean(
                "EXTRA_FINISH"))
            finish();

        // Same values as resetImmersiveMode uses, applied here to the content view.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // If API 19, then 'hide' the navigation buttons
            findViewById(android.R.id.content).setSystemUiVisibility(5894);
        }
        else
            findViewById(android.R.id.content).setSystemUiVisibility(8);
    }

    /**
     * Regaining focus, for example when a dialog closes, requests audio focus again; losing focus
     * changes nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.i("MainActivity", "OnWindowFocusChanged.");
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            requestAudioFocus();
    }

    /**
     * Events.onPause cancels any open bridge dialog before focus is released and the superclass
     * pauses the player.
     */
    @Override
    public void onPause()
    {
        Log.d("MainActivity", "OnPause.");
        Events.onPause();
        // onResume takes focus again.
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusChangeListener);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.d("MainActivity", "OnStop.");
        Events.onStop();
        super.onStop();
    }

    /**
     * Volume keys still fall through to the default handler after the delayed flag reset is
     * queued; only the back key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            immersiveHandler.postDelayed(resetImmersiveMode, 1000);

        // Check for the back button
        boolean callDefaultBackButtonHandler = true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            callDefaultBackButtonHandler = false;
            // Returning true below keeps Android from running its own back handling, so the Unity
            // object decides what back does.
            UnityPlayer.UnitySendMessage("DeviceBackButtonManager",
                    "Native_OnAndroidBackButtonPressed", "");
        }

        // Let the activity handle all other keypresses.
        return callDefaultBackButtonHandler ? super.onKeyDown(keyCode, event) : true;
    }

    /**
     * Only request code 0, the one checkApplicationPermissions uses, is handled; any other code
     * returns with no callback to Unity. grantResults must be at least as long as permissions.
     * Example: results [GRANTED, DENIED] report false at index 1, while [GRANTED, GRANTED] report
     * true.
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults)
    {
        Log.i("Main Activity", "onRequestPermissionsResult");
        switch (requestCode)
        {

            case 0:
            {
                // A single denied permission reports false and ends the loop. Empty arrays mean
                // the request was cancelled and report false.
                for (int i = 0; i < permissions.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        UnityAndroidBridge.applcationPermissionsCallback(false);
                        return;
                    }
                }

                UnityAndroidBridge.applcationPermissionsCallback(grantResults.length > 0);
                return;
            }
        }
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static MainActivity getInstance()
    {
        return instance;
    }

    /**
     * Returns the player field held by UnityPlayerActivity.
     */
    public UnityPlayer getPlayer()
    {
        return mUnityPlayer;
    }

    /**
     * Called from onCreate, onResume and onWindowFocusChanged, so focus can be requested several
     * times in a row. Music is paused only when focus is granted and other music is active.
     */
    public void requestAudioFocus()
    {
        // Take audio focus and pause any music already playing
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(audioFocusChangeListener,

                // Use the music stream.
                AudioManager.STREAM_MUSIC,

                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.i("MainActivity", "AUDIOFOCUS_REQUEST_GRANTED");

            if (am.isMusicActive())
            {
                // sendBroadcast does not report whether any receiver acted, so the log line after
                // it confirms only that the intent was sent.
                Intent stopAudioIntent = new Intent("com.sec.android.app.music.musicservicecommand");
                stopAudioIntent.putExtra("command", "pause");
                sendBroadcast(stopAudioIntent);
                Log.i("MainActivity", "STOP_AUDIO_CONTENT successfully broadcast.");
            }
        }
        else
            Log.i("MainActivity", "AUDIOFOCUS_REQUEST_FAILED");
    }

    /**
     * From Lollipop, finishAndRemoveTask also removes the task. Before that, it starts a new
     * instance of this class carrying EXTRA_FINISH, then finishes itself, and the new instance
     * finishes itself in onResume once it reads the extra.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void finishActivity()
    {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
        {
            Intent i = new Intent(MainActivity.this, getClass());
            i.putExtra("EXTRA_FINISH", true);

            // Clear the activities above this one so the back button can not navigate back
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
}
