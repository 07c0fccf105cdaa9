/*
 * Drives MainActivity under Robolectric through its whole start and update cycle, checking files,
 * preferences, the WebView, dialogues and toasts. setUp makes AsyncTask work run inline, so
 * launch() followed by idling the main looper finishes install, version check, download and
 * extract before any assertion. Tests share two kinds of state with the activity: the app's files
 * directory (web/srv, web/rdy, web/download.zip, web/ready.zip) and the preference file named
 * MainActivity, which they seed before launching and read afterwards. serve() starts a local HTTP
 * server for the update requests, and tearDown stops it so the next test can bind the same port.
 */
package au.org.ralvemex.bigcampvic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Toast the activity shows once a newer package has been extracted into web/rdy.
     */
    private static final String NEW_VERSION_TOAST = "New version available, restart app to view";
    /**
     * Read once when the class loads, relative to the working directory; a missing file makes read
     * throw, so the whole test class fails to initialise.
     */
    private static final byte[] PACKAGE_1_0_1 = read(new File("stubs/www/app-1.0.1.zip"));

    /**
     * Gives each test a fresh empty folder, so versions and archives served by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder server_folder = new TemporaryFolder();
    /**
     * Stays null unless the test called serve, which is why tearDown checks it.
     */
    private HttpServer server;
    private Context context;
    private File files;

    @Before
    public void setUp() {
        // Makes AsyncTasks run on the calling thread, so their background work completes during
        // setup and idle, and the assertions never have to wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        files = context.getFilesDir();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs callbacks posted to the main thread, such as task results, dialogue dismissals and
        // toasts, so their effects are visible when launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Serves version and the package under that version's name from a fresh folder. */
    private void serve(String version, byte[] archive) throws IOException {
        // The test folder becomes the server root, so these files are served at /version.txt and
        // /app-<version>.zip; for example, serve("1.0.1", ...) writes app-1.0.1.zip.
        Files.write(new File(server_folder.getRoot(), "version.txt").toPath(), version.getBytes());
        Files.write(new File(server_folder.getRoot(), "app-" + version + ".zip").toPath(), archive);
        // Takes the port from the url_domain resource so the app's requests reach this server;
        // that URL must name a port explicitly, since getPort gives -1 otherwise and the socket
        // address rejects it.
        server = UpdateServer.serve(server_folder.getRoot(), new URL(context.getString(R.string.url_domain)).getPort());
    }

    private SharedPreferences preferences() {
        // The tests seed this preference file before launch and read back what the activity
        // stored; commit() is used when seeding so the values are written before the activity
        // reads them.
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private void writeFile(String path, String text) throws IOException {
        File file = new File(files, path);
        // Creates missing parents such as web/srv; its result is ignored, so a failure shows up as
        // an IOException from Files.write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private String readFile(String path) {
        // Decodes with the platform charset, which is enough for the ASCII text these tests
        // compare.
        return new String(read(new File(files, path)));
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // Wrapping the checked IOException lets read serve both the static field initialiser
            // and assertions without a throws clause.
            throw new AssertionError(e);
        }
    }

    private String indexUrl() {
        // Built the same way the activity's index URL is expected to be, since assertions compare
        // it exactly with the last loaded URL.
        return "file://" + new File(files, "web/srv/index.html").getAbsolutePath();
    }

    private static WebView webView(ActivityController<MainActivity> controller) {
        // Reaches package-private fields, which works because the test shares MainActivity's
        // package.
        return controller.get().web_manager.web_view;
    }

    @Test
    public void firstLaunchInstallsBundledPackageAndLoadsIndex() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        assertTrue(readFile("web/srv/index.html").contains("Version 1.0.0"));
        assertEquals("1.0.0", preferences().getString(MainActivity.KEY_ACTIVE_VERSION, null));
        assertEquals(1, preferences().getInt(MainActivity.KEY_APP_VERSION, -1));
        assertEquals(indexUrl(), shadowOf(webView(controller)).getLastLoadedUrl());
        assertTrue(webView(controller).getSettings().getUserAgentString().endsWith(" BigCampVic/1.0.0"));
        // The setup dialogue must have been shown at some point and then dismissed once setup
        // finished.
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.setup_dialogue));
        assertFalse(activity.setup_dialogue.isShowing());
    }

    @Test
    public void bundledPackageReplacesStaleServedPackage() throws IOException {
        // the app's versionCode rose above the stored AppVersion
        writeFile("web/srv/index.html", "stale");
        writeFile("web/srv/version.txt", "1.0.0");
        // Storing AppVersion 0 below the app's own value of 1 makes launch treat the served
        // package as stale even though its version matches.
        preferences().edit().putInt(MainActivity.KEY_APP_VERSION, 0).putString(MainActivity.KEY_ACTIVE_VERSION, "1.0.0").commit();
        launch();
        assertTrue(readFile("web/srv/index.html").contains("Version 1.0.0"));
        assertEquals(1, preferences().getInt(MainActivity.KEY_APP_VERSION, -1));

        // the served version is above the stored ActiveVersion
        writeFile("web/srv/index.html", "stale");
        writeFile("web/srv/version.txt", "2.0.0");
        preferences().edit().putString(MainActivity.KEY_ACTIVE_VERSION, "1.0.0").commit();
        launch();
        assertTrue(readFile("web/srv/index.html").contains("Version 1.0.0"));

        // neither: the served package stays
        writeFile("web/srv/index.html", "kept");
        // After the previous launch reinstalled the bundle, the stored values no longer trigger a
        // reinstall, so the text written here must survive.
        launch();
        assertEquals("kept", readFile("web/srv/index.html"));
    }

    @Test
    public void setupFailureShowsFatalDialogueWhoseExitFinishes() throws IOException {
        files.mkdirs();
        new File(files, "web").createNewFile();
        MainActivity activity = launch().get();

        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialogue must be the activity's fatal dialogue, and it must still be showing.
        assertTrue(dialogue == activity.fatal_dialogue && dialogue.isShowing());
        assertTrue(shadowOf(dialogue).getMessage().toString().contains("\"could not create temporary directory\""));
        // The negative button is the dialogue's exit; idling lets its handler finish the activity.
        dialogue.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // cancelling the setup dialogue finishes too
        MainActivity second = launch().get();
        second.setup_dialogue.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedIntoReady() throws IOException {
        // The server offers 1.0.1, above the bundled 1.0.0, so it is fetched and unpacked into
        // web/rdy while ActiveVersion stays 1.0.0 until the app is re-entered.
        serve("1.0.1", PACKAGE_1_0_1);
        launch();
        assertEquals("1.0.1", readFile("web/rdy/version.txt"));
        assertEquals("1.0.0", preferences().getString(MainActivity.KEY_ACTIVE_VERSION, null));
        assertEquals(NEW_VERSION_TOAST, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionDownloadsNothing() throws IOException {
        // The served version equals the installed one, so the archive is never fetched: no
        // ready.zip, no rdy folder and no toast.
        serve("1.0.0", PACKAGE_1_0_1);
        launch();
        assertFalse(new File(files, "web/ready.zip").exists());
        assertFalse(new File(files, "web/rdy").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void corruptPackageLeavesNoReadyFolder() throws IOException {
        // Serves only the first half of the archive, so the download completes but extraction
        // fails, and the error toast appears with no rdy folder left behind.
        serve("1.0.1", Arrays.copyOf(PACKAGE_1_0_1, PACKAGE_1_0_1.length / 2));
        launch();
        assertFalse(new File(files, "web/rdy").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: remote extract: "));
    }

    @Test
    public void serverDownIsToasted() {
        // Checks that failure toasts are enabled, otherwise the toast assertion below would fail
        // for an unrelated reason; no server is started, so the version request fails.
        assertTrue(context.getResources().getBoolean(R.bool.debug_failure_toast));
        launch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: remote version: "));
        assertFalse(new File(files, "web/rdy").exists());
    }

    @Test
    public void partialDownloadIsResumedWithRange() throws IOException {
        // Only a Range request gives the package: the served file's head is spoilt and the good
        // head is in the partial download.
        int head = 30;
        // The served copy has its first 30 bytes zeroed, while the partial download.zip holds the
        // correct first 30 bytes. Resuming with "Range: bytes=30-" fetches bytes 30 to the end and
        // joins them into the original archive; a fresh full download would copy the zeroed head
        // and fail the array comparison.
        byte[] served = PACKAGE_1_0_1.clone();
        Arrays.fill(served, 0, head, (byte) 0);
        serve("1.0.1", served);
        new File(files, "web").mkdirs();
        try (FileOutputStream partial = new FileOutputStream(new File(files, "web/download.zip"))) {
            partial.write(PACKAGE_1_0_1, 0, head);
        }
        // A download version matching the served 1.0.1 tells the activity the partial file belongs
        // to this version and can be resumed.
        preferences().edit().putString(MainActivity.KEY_DOWNLOAD_VERSION, "1.0.1").commit();

        launch();
        assertArrayEquals(PACKAGE_1_0_1, read(new File(files, "web/ready.zip")));
        assertEquals("1.0.1", readFile("web/rdy/version.txt"));
    }

    @Test
    public void returningToTheAppAppliesTheUpdate() throws IOException {
        serve("1.0.1", PACKAGE_1_0_1);
        ActivityController<MainActivity> controller = launch();
        // Loading a blank page first means the final assertion can only pass if re-entering the
        // app loads the index again.
        webView(controller).loadUrl("about:blank");

        // restart() runs onRestart, where the ready package is moved into web/srv and
        // ActiveVersion is updated.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(files, "web/rdy").exists());
        assertTrue(readFile("web/srv/index.html").contains("Version 1.0.1"));
        assertEquals("1.0.1", preferences().getString(MainActivity.KEY_ACTIVE_VERSION, null));
        assertEquals(indexUrl(), shadowOf(webView(controller)).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackInHistoryElseDefault() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // When the WebView can go back, the back key is consumed, calls goBack once and leaves the
        // activity running.
        shadowOf(webView(controller)).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView(controller)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(controller)).setCanGoBack(false);
        // The down and up events go through the activity's normal key handling, so with no history
        // the default back action finishes it and goBack is not called again.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView(controller)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityRestoresPageOrKeepsPendingRefresh() {
        ActivityController<MainActivity> controller = launch();
        // Gives the WebView a current URL that the recreated activity must restore from its saved
        // state.
        shadowOf(webView(controller)).pushEntryToHistory("file:///page.html");

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///page.html", webView(controller).getUrl());

        // Setting the flag before recreating makes the new instance load the index instead of the
        // saved page and then clear the flag.
        controller.get().webview_refresh = true;
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(indexUrl(), shadowOf(webView(controller)).getLastLoadedUrl());
        assertFalse(controller.get().webview_refresh);
    }

    @Test
    public void lifecycleReachesTheWebView() {
        ActivityController<MainActivity> controller = launch();
        WebView web_view = webView(controller);

        // Each activity lifecycle step must reach the WebView; after destroy it is detached from
        // its parent and destroyed.
        controller.pause();
        assertTrue(shadowOf(web_view).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web_view).wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertNull(web_view.getParent());
        assertTrue(shadowOf(web_view).wasDestroyCalled());
    }

    @Test
    public void fileLinksStayOthersOpenOutside() {
        ActivityController<MainActivity> controller = launch();
        WebView web_view = webView(controller);

        // A file link returns false, so the WebView loads it itself and no activity is started.
        assertFalse(shadowOf(web_view).getWebViewClient().shouldOverrideUrlLoading(web_view, "file:///page.html"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Any other link returns true and is handed to an ACTION_VIEW intent carrying the same
        // URL.
        assertTrue(shadowOf(web_view).getWebViewClient().shouldOverrideUrlLoading(web_view, "https://example.org/"));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());
    }

    @Test
    public void loadErrorBlanksPageAndOffersExit() {
        ActivityController<MainActivity> controller = launch();
        WebView web_view = webView(controller);

        // Calls the four-argument error callback directly, as the WebView would when a load fails.
        shadowOf(web_view).getWebViewClient().onReceivedError(web_view, -2, "offline", "file:///page.html");
        // The failed page is replaced with an empty document before the exit dialogue is offered.
        assertEquals("<html></html>", shadowOf(web_view).getLastLoadDataWithBaseURL().data);
        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to load content", shadowOf(dialogue).getTitle());
        dialogue.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Stays null until the page is answered; JUnit makes a new test instance per test, so each
     * test starts with null.
     */
    private Object[] invoked;
    /**
     * Records the origin, allow and retain arguments so a test can check exactly how the page was
     * answered.
     */
    private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> invoked = new Object[]{ origin, allow, retain };

    @Test
    public void geolocationAsksForPermissionThenAnswersThePage() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };

        // Without the permission, the prompt asks for it under the activity's request code and
        // holds back the answer until the result arrives.
        shadowOf(webView(controller)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_ACCESS_FINE_LOCATION, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        assertNull(invoked);

        // A granted result answers the held page with allow true and retain false, then clears the
        // stored origin and callback.
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(new Object[]{ "file://", true, false }, invoked);
        assertNull(activity.web_manager.location_origin);
        assertNull(activity.web_manager.location_callback);

        // denied: the page is not answered, and nothing is kept
        invoked = null;
        shadowOf(webView(controller)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
        // Reuses the request code from the first request; on denial the callback is dropped
        // without being called.
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[]{ PackageManager.PERMISSION_DENIED });
        assertNull(invoked);
        assertNull(activity.web_manager.location_origin);
        assertNull(activity.web_manager.location_callback);
    }

    @Test
    public void geolocationWithPermissionAnswersAtOnce() {
        // Granting the permission before launch lets the prompt answer immediately without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = launch();

        shadowOf(webView(controller)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
        assertArrayEquals(new Object[]{ "file://", true, false }, invoked);
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }
}
