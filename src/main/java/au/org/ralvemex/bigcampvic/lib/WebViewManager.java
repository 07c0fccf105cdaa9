/*
 * Configures the activity's WebView to display locally stored web content and manages that
 * content's lifecycle. A downloaded package is written to a download file that can be resumed, and
 * its length is capped. It is then renamed to a ready file. Extraction unpacks an archive into
 * web/tmp, and moveWebArchive renames the result into its final directory. Version files are read
 * from the local copy and from the configured server, and the active version is recorded in the
 * activity's shared preferences. The WebView clients keep file URLs inside the view and hand every
 * other URL to external apps. They also show an exit dialogue on load errors and route geolocation
 * prompts through the Android runtime permission request.
 */
package au.org.ralvemex.bigcampvic.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.org.ralvemex.bigcampvic.MainActivity;
import au.org.ralvemex.bigcampvic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class WebViewManager {

    /**
     * Used for resources, preferences, dialogues and permission requests; every method relies on
     * it.
     */
    private MainActivity activity;
    public WebView web_view;
    /**
     * Origin and callback of a geolocation prompt that is waiting on the runtime permission
     * request; both stay null until a prompt arrives while the permission is not granted.
     */
    public GeolocationPermissions.Callback location_callback;
    public String location_origin;

    public WebViewManager(MainActivity activity, WebView web_view) {
        this.activity = activity;
        this.web_view = web_view;
        this.location_origin = null;
        this.location_callback = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        WebSettings settings = web_view.getSettings();

        String app_version;
        try {
            app_version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // The fallback keeps the user agent suffix present even when the package lookup fails.
            app_version = "???";
        }

        web_view.setWebViewClient(new CustomWebViewClient());
        web_view.setWebChromeClient(new CustomWebChromeClient());

        web_view.setVerticalScrollbarOverlay(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Appends the app name with spaces removed and the version, so an app named "My App" at
        // version 1.0 adds "MyApp/1.0" to the default agent.
        settings.setUserAgentString(String.format("%s %s/%s", settings.getUserAgentString(), activity.getString(R.string.app_name).replace(" ", ""), app_version));
    }

    /**
     * A saved instance state takes priority, so the page is reloaded from disk only on a fresh
     * start.
     */
    public void loadWebView(Bundle state) {
        if (state != null) {
            web_view.restoreState(state);
        } else {
            Context context = activity.getApplicationContext();
            // The index lives under files/web/srv, the same tree from which getLocalVersion reads
            // the version file.
            web_view.loadUrl("file://" + new File(context.getFilesDir(), "web/srv" + activity.getString(R.string.url_index)).getAbsolutePath());
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load file URLs itself; any other scheme is sent to an
         * external ACTION_VIEW activity.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri parsed = Uri.parse(url);
            if (parsed.getScheme().toLowerCase().equals("file")) {
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {}

            // True is returned even when no app can handle the URL, so the WebView never navigates
            // to it.
            return true;
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replacing the page with an empty document hides the WebView's built-in error page
            // behind the dialogue.
            view.loadDataWithBaseURL(null, "<html></html>","text/html","utf-8",null);

            // The setup dialogue is closed first so the error dialogue is not stacked beneath it.
            if (activity.setup_dialogue.isShowing()) {
                activity.setup_dialogue.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Unable to load content")
                    .setMessage("Check your internet connection")
                    .setNegativeButton("Exit", activity.exit_dialogue_click);
            AlertDialog dialogue = builder.create();
            // Back may cancel the dialogue but touches outside it may not; both the button and
            // cancel go to the activity's exit handlers.
            dialogue.setCancelable(true);
            dialogue.setCanceledOnTouchOutside(false);
            dialogue.setOnCancelListener(activity.exit_dialogue_cancel);
            dialogue.show();
        }

    }

    private class CustomWebChromeClient extends WebChromeClient {

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Without the permission, the prompt is parked in the fields and a request is made
            // with the activity's request code, leaving the callback unanswered here.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                location_origin = origin;
                location_callback = callback;
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, MainActivity.PERMISSION_ACCESS_FINE_LOCATION);
            } else {
                // Before Android M the permission is granted at install time, so this branch shows
                // the activity's location toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    activity.location_toast.show();
                }
                // Grants the origin access without asking the WebView to remember the decision.
                callback.invoke(origin, true, false);
            }
        }

    }

    public class NullHostNameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            Log.e("RestUtilImpl", "Verifying certificate for " + hostname);
            // Logs the host, then defers entirely to the platform's default verifier, so its
            // result matches a connection without this verifier.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }


    /* Archives */

    public String getLocalVersion() throws IOException {
        // Reads up to 1024 bytes of the version file inside the extracted web/srv tree, returning
        // the text without trimming.
        Context context = activity.getApplicationContext();
        File version_path = new File(context.getFilesDir(), "web/srv" + activity.getString(R.string.url_version));

        // The existence check gives a clear message before the open is attempted.
        if (!version_path.exists()) {
            throw new IOException("missing local version file");
        }

        FileInputStream stream;
        try {
            stream = new FileInputStream(version_path);
        } catch (java.io.FileNotFoundException error) {
            throw new IOException("missing local version file");
        }

        try {
            return Archive.readStream(stream, 1024);
        } catch (java.io.IOException error) {
            throw new IOException("error reading local version: " + error.getMessage());
        }
    }

    /**
     * Fetches the version text from the configured domain, capped at 1024 bytes and trimmed of
     * surrounding whitespace.
     */
    public String getRemoteVersion() throws IOException {
        URL url = new URL(activity.getString(R.string.url_domain) + activity.getString(R.string.url_version));
        HttpURLConnection connexion = (HttpURLConnection)url.openConnection();
        // Only the connect timeout is set, so a slow response can still block the caller during
        // the read.
        connexion.setConnectTimeout(10000);

        // When the debug flag is set and the URL is HTTPS, the connection is given the logging
        // verifier.
        if (activity.getResources().getBoolean(R.bool.debug_ssl_unverified)) {
            if (connexion.getURL().getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection secure_connexion = (HttpsURLConnection)connexion;
                secure_connexion.setHostnameVerifier(new NullHostNameVerifier());
            }
        }

        return Archive.readStream(connexion.getInputStream(), 1024).trim();
    }

    /**
     * Records the locally installed version as active, and also stores the app version code when
     * one is given.
     */
    public void updateActiveVersion(Integer app_version) throws IOException {
        SharedPreferences.Editor editor = activity.preferences.edit();
        // getLocalVersion runs before anything is committed, so a missing version file leaves
        // preferences unchanged.
        editor.putString(MainActivity.KEY_ACTIVE_VERSION, getLocalVersion());
        editor.commit();
        if (app_version != null) {
            editor.putInt(MainActivity.KEY_APP_VERSION, app_version);
            editor.commit();
        }
    }

    /**
     * Accepts either a file path string or an input stream and returns the web/tmp directory
     * holding the extracted tree.
     */
    public File extractWebArchive(Object archive) throws IOException {
        Context context = activity.getApplicationContext();
        File path_tmp = null;

        try {
            path_tmp = new File(context.getFilesDir(), "web/tmp");
            // A leftover temporary tree from an earlier run is cleared first, and failing to clear
            // it aborts the extraction.
            if (path_tmp.exists() && !Archive.rmdirs(path_tmp)) {
                throw new java.io.IOException("could not remove temporary directory");
            }

            path_tmp.mkdirs();
            if (!path_tmp.exists()) {
                throw new java.io.IOException("could not create temporary directory");
            }

            try {
                // Any other argument type fails, and the temporary directory is then removed by
                // the handler below.
                if (archive instanceof String) {
                    Archive.unzip((String)archive, path_tmp.toString());
                } else if (archive instanceof InputStream) {
                    Archive.unzip((InputStream)archive, path_tmp.toString());
                } else {
                    throw new java.io.IOException("unsupported parameter type");
                }
            } catch (Archive.ArchiveException e) {
                throw new java.io.IOException("error extracting: " + e.getMessage());
            }
        } catch (Exception e) {
            // On any failure the partial extraction is deleted before the exception is rethrown
            // unchanged.
            if (path_tmp != null) {
                Archive.rmdirs(path_tmp);
            }
            throw e;
        }

        return path_tmp;
    }

    /**
     * Replaces the named directory under the files directory with source by deleting the old one
     * first and then renaming.
     */
    public void moveWebArchive(File source, String destination) throws IOException {
        Context context = activity.getApplicationContext();
        File dest = new File(context.getFilesDir(), destination);

        if (dest.exists() && !Archive.rmdirs(dest)) {
            throw new IOException("could not remove old destination");
        }

        // renameTo is a single move, so the source and destination must be on the same file system
        // for it to succeed.
        if (!source.renameTo(dest)) {
            throw new IOException("could not move into final location");
        }
    }

    /**
     * Downloads the package for the given version into the download file, resuming a partial file
     * when possible, then renames it to the ready path.
     */
    public void downloadWebArchive(String download_version) throws IOException {
        Context context = activity.getApplicationContext();
        // The resource path is appended directly to the files directory string, without any
        // separator being added.
        File download_path = new File(context.getFilesDir() + activity.getString(R.string.package_download));
        String parent_dir = download_path.getParent();
        if (parent_dir != null) {
            new File(parent_dir).mkdirs();
        }

        // The package URL resource is a format string that receives the version, and it is
        // resolved against the same domain as the version file.
        String package_url = String.format(activity.getString(R.string.url_package), download_version);

        URL url = new URL(activity.getString(R.string.url_domain) + package_url);
        HttpURLConnection connexion = (HttpURLConnection)url.openConnection();
        connexion.setConnectTimeout(10000);

        if (activity.getResources().getBoolean(R.bool.debug_ssl_unverified)) {
            if (connexion.getURL().getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection secure_connexion = (HttpsURLConnection)connexion;
                secure_connexion.setHostnameVerifier(new NullHostNameVerifier());
            }
        }

        long download_file_length = 0;
        if (download_path.exists()) {
            download_file_length = download_path.length();
        }

        FileOutputStream download_file = null;
        // A resume requires that the stored download version matches and that a non-empty partial
        // file exists; otherwise the file is truncated and rewritten.
        boolean resume = download_version.equals(activity.preferences.getString(MainActivity.KEY_DOWNLOAD_VERSION, "")) && download_path.exists() && download_file_length > 0;
        if (resume) {
            download_file = new FileOutputStream(download_path, true);
            // Requests only the bytes after those already on disk, so a 3 MB partial file asks
            // from offset 3145728 onward.
            connexion.setRequestProperty("Range", "bytes=" + download_file_length + "-");
        } else {
            download_file = new FileOutputStream(download_path);
        }

        connexion.setDoInput(true);
        InputStream source;
        try {
            source = connexion.getInputStream();
            if (resume && connexion.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                // the server ignored the range and sends the whole package: write it from the start
                download_file.close();
                download_file = new FileOutputStream(download_path);
                download_file_length = 0;
            }
        } catch (IOException e) {
            // The output file is closed before the connection error propagates, so the partial
            // data remains on disk for a later resume.
            download_file.close();
            throw e;
        }

        SharedPreferences.Editor editor = activity.preferences.edit();
        // The version is stored before the copy so that an interrupted transfer can be resumed by
        // a later call with the same version.
        editor.putString(MainActivity.KEY_DOWNLOAD_VERSION, download_version);
        editor.commit();

        // The byte cap is the configured package size minus what is already on disk, so a 50 MB
        // limit with 10 MB present allows 40 MB more.
        Archive.copyStream(source, download_file, activity.getResources().getInteger(R.integer.package_size_MB) * 1024L * 1024L - download_file_length);

        // Only a completed copy reaches this rename, so the ready path never holds a partial
        // download.
        File ready_path = new File(context.getFilesDir() + activity.getString(R.string.package_ready));
        if (!download_path.renameTo(ready_path)) {
            throw new IOException("ERROR: unable to move download");
        }
    }

}
