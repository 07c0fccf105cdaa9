package au.org.ralvemex.bigcampvic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=Start`. Android's part
 * only: it starts MainActivity, lets its tasks finish and prints what a user would see, then
 * leaves the app and returns to it (onRestart), where a downloaded update is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        show("started", controller.get());

        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        show("returned to the app", controller.get());
    }

    private static void show(String when, MainActivity activity) throws Exception {
        System.out.println("== " + when);
        System.out.println("loaded:  " + shadowOf(activity.web_manager.web_view).getLastLoadedUrl());
        System.out.println("version: " + activity.web_manager.getLocalVersion());
        System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogue != null && dialogue.isShowing()) {
            System.out.println("dialogue: " + shadowOf(dialogue).getTitle() + ": " + shadowOf(dialogue).getMessage());
        }
    }
}
