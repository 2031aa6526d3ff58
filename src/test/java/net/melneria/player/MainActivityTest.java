/*
 * Drives MainActivity under Robolectric through launch, pause and resume, window focus, key,
 * permission-result and audio-focus callbacks, then checks what the activity did through shadows:
 * broadcast and started intents, system UI visibility, the finishing state and log lines. The
 * public helpers launch and unityMessages are also imported by the bridge tests and the host
 * example, so every caller starts the activity the same way and reads what reached the game from
 * the Unity log tag. Audio focus grants are counted from log lines under tag MainActivity, so
 * focus tests take a baseline after launch and compare against it.
 */
package net.melneria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.melneria.unityandroidnative.UnityAndroidBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** What the game received, as the Unity stand-in logs it: "object.method message". */
    public static List<String> unityMessages()
    {
        // Each log entry's msg becomes one element, in logged order; the list holds everything
        // logged under the tag during the current test, so size checks count every message sent
        // since setup.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Starts MainActivity as the launcher does, from the manifest's launch intent. */
    public static ActivityController<MainActivity> launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest registers for the launcher,
        // so this exercises the manifest entry rather than naming the class directly.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives create, start, postCreate, resume and visible in that order, so callers
        // receive a resumed activity whose launch-time focus requests are already logged.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static long audioFocusRequests()
    {
        // Only grant lines are counted, so a failed request adds nothing; the count accumulates
        // over the whole test, including the requests made during launch.
        return ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.equals("AUDIOFOCUS_REQUEST_GRANTED")).count();
    }

    private static ShadowAudioManager audio()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Settings made on this shadow before launch are in place when setup makes its focus
        // requests.
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void launchShowsThePlayerAndPausesPlayingMusic()
    {
        // Marking music active before launch is what leads the test to expect a pause broadcast.
        audio().setIsMusicActive(true);
        MainActivity activity = launch().get();

        assertSame(activity, MainActivity.getInstance());
        View content = activity.findViewById(android.R.id.content);
        assertSame(activity.getPlayer(), ((ViewGroup) content).getChildAt(0));
        assertEquals(2, audioFocusRequests()); // onCreate and onResume
        // Takes the first broadcast, so the pause command must be the first intent the app
        // broadcasts after launch.
        Intent pause = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.sec.android.app.music.musicservicecommand", pause.getAction());
        assertEquals("pause", pause.getStringExtra("command"));
    }

    @Test
    public void launchWithoutFocusBroadcastsNothing()
    {
        audio().setIsMusicActive(true);
        // The focus request fails, and the test expects no pause broadcast even though music is
        // active, so the broadcast depends on a granted request.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        MainActivity activity = launch().get();

        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void resumeTakesFocusAndHidesNavigation()
    {
        ActivityController<MainActivity> controller = launch();
        // Launch has already logged grants, so the check is relative: one pause and resume cycle
        // must add exactly one.
        long before = audioFocusRequests();
        controller.pause().resume();

        assertEquals(before + 1, audioFocusRequests());
        // 5894 is the visibility value the test expects on the content view after resume at the
        // default SDK level.
        assertEquals(5894, controller.get().findViewById(android.R.id.content).getSystemUiVisibility());
    }

    @Test
    public void resumeWithTheFinishExtraFinishes()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Built by hand rather than from the launch intent so that it carries EXTRA_FINISH; setup
        // runs through resume, where the activity is expected to finish.
        Intent intent = new Intent(context, MainActivity.class).putExtra("EXTRA_FINISH", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void regainedWindowFocusTakesAudioFocus()
    {
        ActivityController<MainActivity> controller = launch();
        long before = audioFocusRequests();
        // Losing window focus must leave the count unchanged; only regaining it adds one grant.
        controller.windowFocusChanged(false);
        assertEquals(before, audioFocusRequests());
        controller.windowFocusChanged(true);
        assertEquals(before + 1, audioFocusRequests());
    }

    @Test
    public void backKeyGoesToUnityAndOtherKeysToTheDefaultHandler()
    {
        MainActivity activity = launch().get();

        // A back key down is consumed, and the following key up must not fall through to a default
        // handler that would finish the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("DeviceBackButtonManager.Native_OnAndroidBackButtonPressed "), unityMessages());
        // A non-back key returns false and sends nothing, so the message count stays at one.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void volumeKeyRestoresImmersiveModeOneSecondLater()
    {
        MainActivity activity = launch().get();
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first lets the test see them being restored.
        decor.setSystemUiVisibility(0);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // After 999 ms the flags are still cleared and after 1 ms more they are set, so the
        // restore is posted with a delay of exactly 1000 ms on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(5894, decor.getSystemUiVisibility());
    }

    @Test
    public void permissionResultReportsFalseIfAnyIsDeniedOrTheRequestIsCancelled()
    {
        MainActivity activity = launch().get();
        String[] asked = {permission.RECORD_AUDIO, permission.CAMERA};

        // With request code 0, one denial gives false, two grants give true, request code 1 sends
        // nothing, and empty arrays (as when the request is cancelled) give false; hence three
        // messages, not four.
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);

        assertEquals(Arrays.asList("NativeMessageReceiver.PermissionsChecked false",
                "NativeMessageReceiver.PermissionsChecked true", "NativeMessageReceiver.PermissionsChecked false"), unityMessages());
    }

    @Test
    public void audioFocusChangesAreLoggedByName()
    {
        launch();
        // Calls the listener captured from the last focus request directly, as the system would on
        // a transient loss.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("AUDIOFOCUS_LOSS_TRANSIENT")));
    }

    @Test
    public void closeApplicationFinishesAndRemovesTheTask()
    {
        MainActivity activity = launch().get();
        // At the default SDK level, close finishes the activity and starts nothing.
        UnityAndroidBridge.closeApplication();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void beforeLollipopCloseRelaunchesAnInstanceThatFinishesAndResumeUsesThePreKitKatUiFlag()
    {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Robolectric puts SDK_INT back after the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        // With SDK_INT at 18, pausing and resuming reapplies the UI flags, and the test expects
        // the value 8 instead of 5894.
        controller.pause().resume();
        assertEquals(8, activity.findViewById(android.R.id.content).getSystemUiVisibility());

        UnityAndroidBridge.closeApplication();
        // Below Lollipop, close starts MainActivity again carrying EXTRA_FINISH with only
        // FLAG_ACTIVITY_CLEAR_TOP set, and also finishes the current instance.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("EXTRA_FINISH", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
        assertTrue(activity.isFinishing());
        // The relaunched instance finishes itself during setup.
        assertTrue(Robolectric.buildActivity(MainActivity.class, relaunch).setup().get().isFinishing());
    }

    @Test
    public void c2dMessageConstantsNameThePermissionTheManifestDeclaresAndUses() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills both the declared permissions and requestedPermissions; the test
        // takes the first declared one, so it assumes the manifest declares at least one.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        String declared = info.permissions[0].name;

        // The app's and both Twitter libraries' Manifest classes must all carry this same
        // permission string.
        assertEquals(declared, net.melneria.Manifest.permission.C2D_MESSAGE);
        assertEquals(declared, com.twitter.sdk.android.unity.Manifest.permission.C2D_MESSAGE);
        assertEquals(declared, com.twitter.sdk.android.tweetcomposer.Manifest.permission.C2D_MESSAGE);
        // The permission must also appear in the manifest's uses list, not only be declared.
        assertTrue(Arrays.asList(info.requestedPermissions).contains(declared));
    }
}
