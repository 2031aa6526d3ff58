package net.melneria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;

import net.melneria.player.MainActivity;
import net.melneria.player.MainActivityTest;
import net.melneria.unityandroidnative.UnityAndroidBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity host's part under Robolectric. Android launches MainActivity from the
 * manifest's launch intent, then the bridge is called as a game script calls it. What Unity would
 * receive is logged under tag Unity. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        ShadowLog.stream = System.out;
        MainActivity activity = MainActivityTest.launch().get();

        System.out.println("getLocale() = " + UnityAndroidBridge.getLocale());

        UnityAndroidBridge.displayConfirmationDialogue("Quit", "Leave the game?", "Yes", "No");
        System.out.println("pressing Yes");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        UnityAndroidBridge.checkApplicationPermissions();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("requested " + Arrays.toString(request.requestedPermissions) + ", all granted");
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        boolean consumed = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("back key consumed: " + consumed);
    }
}
