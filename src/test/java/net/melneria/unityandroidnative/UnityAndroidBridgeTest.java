/*
 * Calls the static UnityAndroidBridge entry points a game script uses and checks what follows, in
 * most tests after starting MainActivity with the shared launch helper. Results are read from the
 * Unity log through unityMessages, from the latest dialog through ShadowAlertDialog, and from
 * intents the activity started. confirm and rate open dialogs with fixed text, and press picks a
 * button or cancels, then drains the main looper so dismissal callbacks run before assertions.
 * Device and API branches are steered through ShadowBuild and by writing Build.VERSION.SDK_INT
 * directly.
 */
package net.melneria.unityandroidnative;

import static net.melneria.player.MainActivityTest.launch;
import static net.melneria.player.MainActivityTest.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import net.melneria.player.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric puts Build.VERSION.SDK_INT and Build's fields back after each test. */
@RunWith(RobolectricTestRunner.class)
public class UnityAndroidBridgeTest
{
    private static void confirm()
    {
        UnityAndroidBridge.displayConfirmationDialogue("Title", "Message", "Yes", "No");
    }

    private static void rate()
    {
        UnityAndroidBridge.displayRatingDialogue("com.example.game", "Title", "Message", "Rate", "Later", "No");
    }

    /** Presses a button of the open dialog, or cancels it for button 0. */
    private static void press(int button)
    {
        // Assumes a dialog is open; AlertDialog button constants are negative, so 0 can never be a
        // button and serves as the cancel marker.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (button == 0)
            dialog.cancel();
        else
            dialog.getButton(button).performClick();
        // Running posted tasks here means the message a dismissal sends to Unity is logged before
        // the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getLocaleGivesLanguageAndCountry()
    {
        Locale.setDefault(Locale.UK);
        // Language and country joined by an underscore: Locale.UK gives "en_GB".
        assertEquals("en_GB", UnityAndroidBridge.getLocale());
    }

    @Test
    public void alertDialogueShowsOneButtonAndDropsASecondRequest()
    {
        launch();
        UnityAndroidBridge.displayAlertDialogue("Title", "Message", "OK");
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("OK", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // While a dialog is showing, alert, confirmation and rating requests open nothing new, so
        // the latest dialog is still the first one.
        UnityAndroidBridge.displayAlertDialogue("Other", "Message", "OK");
        confirm();
        rate();
        assertSame(shown, ShadowAlertDialog.getLatestDialog());

        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(shown.isShowing());
        // Dismissing an alert dialog sends nothing to the game.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void confirmationDialogueReportsEachOutcome()
    {
        launch();
        confirm();
        press(AlertDialog.BUTTON_POSITIVE);
        confirm();
        press(AlertDialog.BUTTON_NEGATIVE);
        confirm();
        // Cancelling a confirmation dialog reports neutral, a third outcome beside its two
        // buttons.
        press(0);

        assertEquals(Arrays.asList("NativeMessageReceiver.ConfirmationDialogueDismissed positive",
                "NativeMessageReceiver.ConfirmationDialogueDismissed negative",
                "NativeMessageReceiver.ConfirmationDialogueDismissed neutral"), unityMessages());
    }

    @Test
    public void ratingDialogueOpensTheStoreAndReportsEachOutcome()
    {
        MainActivity activity = launch().get();
        rate();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());

        rate();
        press(AlertDialog.BUTTON_NEUTRAL);
        rate();
        press(AlertDialog.BUTTON_NEGATIVE);
        rate();
        // Both the neutral button and a cancel report neutral.
        press(0);

        assertEquals(Arrays.asList("NativeMessageReceiver.RatingDialogueDismissed positive",
                "NativeMessageReceiver.RatingDialogueDismissed neutral",
                "NativeMessageReceiver.RatingDialogueDismissed negative",
                "NativeMessageReceiver.RatingDialogueDismissed neutral"), unityMessages());
        // The store intent was already taken off the queue above, so null means none of the later
        // three outcomes started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pausingCancelsTheOpenDialogue()
    {
        ActivityController<MainActivity> controller = launch();
        rate();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Pausing cancels the open dialog, which reports neutral just as a cancel does.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shown.isShowing());
        assertEquals(Arrays.asList("NativeMessageReceiver.RatingDialogueDismissed neutral"), unityMessages());
    }

    @Test
    public void checkApplicationPermissionsRequestsOnlyThoseNotGranted()
    {
        MainActivity activity = launch().get();
        // With RECORD_AUDIO already granted, only C2D_MESSAGE is requested, with request code 0.
        shadowOf(activity.getApplication()).grantPermissions(permission.RECORD_AUDIO);
        UnityAndroidBridge.checkApplicationPermissions();

        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {net.melneria.Manifest.permission.C2D_MESSAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing reaches the game while a request is pending; the report comes from the
        // activity's permission result.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void checkApplicationPermissionsReportsTrueWhenAllAreGrantedOrBeforeM()
    {
        MainActivity activity = launch().get();
        // First call: every permission granted, so true is reported and nothing is requested.
        shadowOf(activity.getApplication()).grantPermissions(permission.RECORD_AUDIO, net.melneria.Manifest.permission.C2D_MESSAGE);
        UnityAndroidBridge.checkApplicationPermissions();
        shadowOf(activity.getApplication()).denyPermissions(permission.RECORD_AUDIO);
        // RECORD_AUDIO is now denied, but at API 22 the check still reports true without asking,
        // so the runtime request only applies from API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        UnityAndroidBridge.checkApplicationPermissions();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("NativeMessageReceiver.PermissionsChecked true",
                "NativeMessageReceiver.PermissionsChecked true"), unityMessages());
    }

    @Test
    public void setKeyboardAboutToDisplaySetsTheFlag()
    {
        // The flag is static, so it is reset first to show that the setter is what sets it.
        UnityAndroidBridge.keyboardAboutToDisplay = false;
        UnityAndroidBridge.setKeyboardAboutToDisplay();
        assertTrue(UnityAndroidBridge.keyboardAboutToDisplay);
    }

    @Test
    public void deviceChecks()
    {
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("XT907");
        // motorola XT907: canStopMic is false and the model does not count as low-end Amazon.
        assertFalse(UnityAndroidBridge.canStopMic());
        assertEquals("XT907", UnityAndroidBridge.getBuildModel());
        assertEquals("motorola", UnityAndroidBridge.getBuildManufacturer());
        assertFalse(UnityAndroidBridge.isAmazonLowEnd());

        ShadowBuild.setModel("KFOT");
        // KFOT is accepted by canStopMic, isAmazonLowEnd and canAmazonFireStartMic while the
        // manufacturer is still motorola.
        assertTrue(UnityAndroidBridge.canStopMic());
        assertTrue(UnityAndroidBridge.isAmazonLowEnd());
        assertTrue(UnityAndroidBridge.canAmazonFireStartMic());
        ShadowBuild.setManufacturer("Amazon");
        // Changing only the manufacturer to "Amazon" turns canAmazonFireStartMic false for KFOT,
        // while KFTT below gives true.
        assertFalse(UnityAndroidBridge.canAmazonFireStartMic());
        ShadowBuild.setModel("KFSOWI");
        // KFSOWI gives false for both the mic start and the low-end checks.
        assertFalse(UnityAndroidBridge.canAmazonFireStartMic());
        assertFalse(UnityAndroidBridge.isAmazonLowEnd());
        ShadowBuild.setModel("KFTT");
        assertTrue(UnityAndroidBridge.canAmazonFireStartMic());

        // At the default SDK level the text field is not used; at 16 and 17 it is.
        assertFalse(UnityAndroidBridge.shouldUseTextField());
        for (int api : new int[] {16, 17})
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
            assertTrue(UnityAndroidBridge.shouldUseTextField());
        }
    }

    @Test
    public void getAutorotateSettingReadsTheSystemSetting()
    {
        MainActivity activity = launch().get();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, UnityAndroidBridge.getAutorotateSetting());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertEquals(0, UnityAndroidBridge.getAutorotateSetting());
    }

    @Test
    public void diskHasFreeSpaceOnlyStrictlyAboveTheBytesAsked()
    {
        // One byte fits on the test data directory.
        assertTrue(UnityAndroidBridge.diskHasFreeSpace(1));
        File data = Environment.getDataDirectory();
        // Pointing the data directory at a path that does not exist makes even a request for 0
        // bytes fail, which matches the strict comparison in the test name.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", new File(data, "missing"));
        try
        {
            assertFalse(UnityAndroidBridge.diskHasFreeSpace(0));
        }
        finally
        {
            // The field is put back even if the assertion fails, so later tests see the real data
            // directory.
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        }
    }

    @Test
    public void deleteDirectoryDeletesDirectChildrenThenTheFolder() throws Exception
    {
        File folder = new File(launch().get().getCacheDir(), "saves");
        File sub = new File(folder, "sub");
        sub.mkdirs();
        new File(folder, "a.dat").createNewFile();
        // An empty subfolder and a file are direct children, so everything goes and the folder
        // itself is removed.
        UnityAndroidBridge.deleteDirectory(folder.getPath());
        assertFalse(folder.exists());

        sub.mkdirs();
        new File(sub, "b.dat").createNewFile();
        new File(folder, "a.dat").createNewFile();
        // Now sub holds a file, so sub is not emptied first and survives, and the folder remains;
        // a.dat is still deleted, so deletion reaches only direct children.
        UnityAndroidBridge.deleteDirectory(folder.getPath());
        assertTrue(sub.exists());
        assertFalse(new File(folder, "a.dat").exists());
    }

    @Test
    public void checkPackageInstalledLooksForALaunchIntent()
    {
        MainActivity activity = launch().get();
        // The app's own package has a launch intent; an unknown package has none.
        assertTrue(UnityAndroidBridge.checkPackageInstalled(activity.getPackageName()));
        assertFalse(UnityAndroidBridge.checkPackageInstalled("com.example.missing"));
    }

    @Test
    public void shareViaInstagramSendsAContentUriToThatApp() throws Exception
    {
        MainActivity activity = launch().get();
        File picture = new File(activity.getFilesDir(), "picture.jpg");
        picture.createNewFile();
        // With no Instagram package present, the call returns false and starts nothing.
        assertFalse(UnityAndroidBridge.shareViaInstagram(picture.getPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        // Registering an activity with a MAIN/LAUNCHER filter gives com.instagram.android a launch
        // intent, which is what makes the share go ahead.
        packages.addActivityIfNotPresent(instagram);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(instagram, launcher);
        assertTrue(UnityAndroidBridge.shareViaInstagram(picture.getPath()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("com.instagram.android", share.getPackage());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file under getFilesDir is exposed as the "files" path of the net.melneria.fileprovider
        // authority.
        assertEquals("content://net.melneria.fileprovider/files/picture.jpg", uri.toString());
        // The read grant flag must be set so the receiving app can open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
