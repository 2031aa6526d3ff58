/*
 * Static helpers that Unity calls to reach Android: native dialogs, runtime permissions, device
 * and settings queries, file cleanup and image sharing. Many calls go through
 * MainActivity.getInstance(), so the activity must already be created. The three dialog methods
 * share one currentDialogue slot: a dialog is built only when none is showing, it is created and
 * shown on the UI thread, and every button or cancel clears the slot, while MainActivity's pause
 * path cancels it. Results reach Unity as messages to the NativeMessageReceiver object, which also
 * gets PermissionsChecked from both checkApplicationPermissions and MainActivity's permission
 * callback.
 */
package net.melneria.unityandroidnative;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.melneria.player.MainActivity;

public class UnityAndroidBridge
{
    /**
     * Only ever set to true in this class; clearing it is left to whoever reads the public field.
     */
    public static boolean keyboardAboutToDisplay = false;
    /**
     * Assigned on the UI thread by the show runnables and nulled by the button and cancel
     * listeners, so it is non-null while a dialog is open.
     */
    private static AlertDialog currentDialogue = null;

    /**
     * cancel() fires the dialog's cancel listener, which clears the slot and, for confirmation and
     * rating dialogs, sends a neutral result to Unity.
     */
    public static void onApplicationPause()
    {
        if (currentDialogue != null)
            currentDialogue.cancel();
    }

    /**
     * Locale.toString gives language and country joined by an underscore, for example en_GB, or
     * only the language when no country is set.
     */
    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    /**
     * The check passes when no dialog is tracked or the tracked one is no longer showing, so a
     * request made while a dialog is open is dropped with no callback. The builder is made on the
     * calling thread; create and show are posted to the UI thread, where currentDialogue is
     * assigned.
     */
    public static void displayAlertDialogue(String title, String message,
            String confirm)
    {
        if (currentDialogue == null || currentDialogue != null && !currentDialogue.isShowing())
        {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(
                    MainActivity.getInstance())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            currentDialogue = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            currentDialogue = null;
                        }
                    });

            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    currentDialogue = dialog.create();
                    currentDialogue.show();
                }
            });
        }
    }

    /**
     * Reports through ConfirmationDialogueDismissed with positive or negative for the buttons, and
     * neutral when the dialog is cancelled, for example by back or by onApplicationPause.
     */
    public static void displayConfirmationDialogue(String title, String message,
            String confirm, String cancel)
    {
        if (currentDialogue == null || currentDialogue != null && !currentDialogue.isShowing())
        {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(
                    MainActivity.getInstance())
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            UnityPlayer.UnitySendMessage("NativeMessageReceiver",
                                    "ConfirmationDialogueDismissed", "negative");
                            currentDialogue = null;
                        }
                    })
                    .setPositiveButton(confirm, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            UnityPlayer.UnitySendMessage("NativeMessageReceiver",
                                    "ConfirmationDialogueDismissed", "positive");
                            currentDialogue = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            UnityPlayer.UnitySendMessage("NativeMessageReceiver",
                                    "ConfirmationDialogueDismissed", "neutral");
                            currentDialogue = null;
                        }
                    });

            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    currentDialogue = dialog.create();
                    currentDialogue.show();
                }
            });
        }
    }

    public static void displayRatingDialogue(final String application, String title,
            String message, String rate, String remind, String cancel)
    {
        if (currentDialogue == null || currentDialogue != null && !currentDialogue.isShowing())
        {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(
                    MainActivity.getInstance())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(rate, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                MainActivity.getInstance().startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id="
                                                        + application)));
                            }
                            catch (ActivityNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage("NativeMessageReceiver",
                                    "RatingDialogueDismissed", "positive");
                            currentDialogue = null;
                        }
                    })
                    .setNeutralButton(remind, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            UnityPlayer.UnitySendMessage("NativeMessageReceiver",
                                    "RatingDialogueDismissed", "neutral");
                            currentDialogue = null;
                        }
                    })
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            UnityPlayer.UnitySendMessage("NativeMessageReceiver",
                                    "RatingDialogueDismissed", "negative");
                            currentDialogue = null;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            UnityPlayer.UnitySendMessage("NativeMessageReceiver",
                                    "RatingDialogueDismissed", "neutral");
                            currentDialogue = null;
                        }
                    });

            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    currentDialogue = dialog.create();
                    currentDialogue.show();
                }
            });
        }
    }

    /**
     * Ensure M versions are run through the permissions system
     */
    public static void checkApplicationPermissions()
    {
        // Every requested permission is checked, so only those not yet granted are asked for.
        // Example: with three requested and one missing, only that one is requested and the answer
        // arrives later through MainActivity; with none missing, Unity gets true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // We check all our required permissions so we can cater for partial
            // authorization.
            String[] permissions = getApplicationPermissions();
            List<String> requiredPermissions = new ArrayList<String>();
            boolean permissionsGranted = true;

            for (int i = 0; i < permissions.length; i++)
            {
                if (ContextCompat.checkSelfPermission(MainActivity.getInstance(),
                        permissions[i]) != PackageManager.PERMISSION_GRANTED)
                {
                    requiredPermissions.add(permissions[i]);
                    permissionsGranted = false;
                }
            }

            if (!permissionsGranted)
            {
                // Request code 0 must match the case handled in
                // MainActivity.onRequestPermissionsResult.
                ActivityCompat.requestPermissions(MainActivity.getInstance(),
                        requiredPermissions.toArray(new String[0]), 0);
                return;
            }

            // All permissions already granted.
            applcationPermissionsCallback(true);
            return;
        }

        // Pre M all permissions are granted.
        applcationPermissionsCallback(true);
    }

    /**
     * Unity receives the result as the text true or false.
     */
    public static void applcationPermissionsCallback(boolean granted)
    {
        UnityPlayer.UnitySendMessage("NativeMessageReceiver", "PermissionsChecked", granted ? "true" : "false");
    }

    /**
     * Returns null if the package lookup fails; requestedPermissions is also null when the app
     * requests no permissions.
     */
    private static String[] getApplicationPermissions()
    {
        PackageManager pm = MainActivity.getInstance().getPackageManager();
        String[] permissions = null;

        try
        {
            permissions = pm.getPackageInfo(MainActivity.getInstance().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return permissions;
    }

    /**
     * finishActivity chooses finishAndRemoveTask or the relaunch-with-extra path by API level.
     */
    public static void closeApplication()
    {
        MainActivity.getInstance().finishActivity();
    }

    /**
     * System.out output goes to logcat on Android.
     */
    public static void setKeyboardAboutToDisplay()
    {
        System.out.println("Keyboard is about to display");
        keyboardAboutToDisplay = true;
    }

    /**
     * glGetIntegerv needs a current GL context on the calling thread; without one it has no effect
     * and the array's initial 0 is returned.
     */
    public static int getDeviceMaximumTextureSize()
    {
        int maxSize[] = new int[1];
        android.opengl.GLES10.glGetIntegerv(android.opengl.GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * True only on API levels 16 and 17.
     */
    public static boolean shouldUseTextField()
    {
        System.out.println("SDK_INT " + android.os.Build.VERSION.SDK_INT);
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN
                || android.os.Build.VERSION.SDK_INT
                == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Returns false for any model containing XT907 and true otherwise; contains is case-sensitive.
     */
    public static boolean canStopMic()
    {
        System.out.println("DEVICE MODEL " + android.os.Build.MODEL);
        System.out.println("Comparing model '" + android.os.Build.MODEL + "' to 'XT907'");
        return !android.os.Build.MODEL.contains("XT907");
    }

    public static String getBuildModel()
    {
        return android.os.Build.MODEL;
    }

    public static String getBuildManufacturer()
    {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * ACCELEROMETER_ROTATION is 1 when auto-rotate is on and 0 when it is off; any failure,
     * including a missing setting, leaves the default 0.
     */
    public static int getAutorotateSetting()
    {
        int result = 0;

        try
        {
            result = Settings.System.getInt(
                    MainActivity.getInstance().getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        }
        catch (Exception e)
        {
            Log.i("UnityAndrdoidBridge", "Failed to retrieve auto rotate setting: " + e.getMessage());
        }

        return result;
    }

    /**
     * Compares the model, ignoring case, against a fixed list of five names; the manufacturer is
     * not checked.
     */
    public static boolean isAmazonLowEnd()
    {
        String model = getBuildModel();
        return model.equalsIgnoreCase("Kindle Fire") || model.equalsIgnoreCase("KFOT") || model.equalsIgnoreCase("KFTT") || model.equalsIgnoreCase("KFJWA") || model.equalsIgnoreCase("KFJWI");
    }

    /**
     * Because && binds tighter than ||, this is false only when the manufacturer matches and the
     * model is one of the three listed names, all ignoring case. A matching manufacturer with any
     * other model returns true.
     */
    public static boolean canAmazonFireStartMic()
    {
        System.out.println("DEVICE MODEL " + android.os.Build.MODEL);
        return !android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon") || !android.os.Build.MODEL.equalsIgnoreCase("Kindle Fire") && !android.os.Build.MODEL.equalsIgnoreCase("KFOT") && !android.os.Build.MODEL.equalsIgnoreCase("KFSOWI");
    }

    /**
     * Usable space on the data partition must be strictly greater than bytesRequired: 1000
     * available against 1000 required returns false. The int parameter limits requests to about 2
     * GB.
     */
    public static boolean diskHasFreeSpace(int bytesRequired)
    {
        long bytesAvailable = Environment.getDataDirectory().getUsableSpace();

        if (bytesAvailable > bytesRequired)
            return true;

        return false;
    }

    /**
     * Deletes the direct children and then the folder. File.delete fails on a non-empty
     * subdirectory, so a nested directory is left behind and the folder delete then fails too,
     * with nothing reported. A path that is not a directory is left alone.
     */
    public static void deleteDirectory(String delete)
    {
        File folder = new File(delete);
        if (folder.isDirectory())
        {
            String[] children = folder.list();
            for (int i = 0; i < children.length; i++)
                new File(folder, children[i]).delete();

            folder.delete();
        }
    }

    /**
     * Detects only packages that have a launch intent, because the check relies on
     * getLaunchIntentForPackage returning non-null.
     */
    public static boolean checkPackageInstalled(String packageName)
    {
        Intent appCheck = MainActivity.getInstance().getPackageManager().getLaunchIntentForPackage(
                packageName);
        return appCheck != null;
    }

    /**
     * The file must lie under a path configured for the net.melneria.fileprovider authority, or
     * getUriForFile throws IllegalArgumentException. result is set before startActivity, so true
     * means the share intent was started, not that sharing finished. The read-URI grant lets the
     * receiving app open the content URI.
     */
    public static boolean shareViaInstagram(String path)
    {
        boolean result = false;
        if (checkPackageInstalled("com.instagram.android"))
        {
            File completePath = new File(path);
            Uri uri = FileProvider.getUriForFile(MainActivity.getInstance().getApplicationContext(), "net.melneria.fileprovider", completePath);
            if (uri != null)
            {
                result = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setPackage("com.instagram.android");
                MainActivity.getInstance().startActivity(shareIntent);
            }
        }

        return result;
    }
}
