package au.org.ralvemex.bigcampvic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import au.org.ralvemex.bigcampvic.lib.Archive;
import au.org.ralvemex.bigcampvic.lib.WebViewManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

public class MainActivity extends Activity
{
    public static final String KEY_ACTIVE_VERSION = "ActiveVersion";
    public static final String KEY_DOWNLOAD_VERSION = "DownloadVersion";
    public static final String KEY_APP_VERSION = "AppVersion";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 1;

    public Toast general_toast;         // a toast for all non-failure messages
    public Toast failure_toast;         // a toast for all failure messages
    public Toast progress_toast;        // a toast for loading process warning
    public Toast location_toast;        // a toast for location search warning
    protected WebViewManager web_manager;   // an object to do tasks with web stuff
    protected LoadInitial initial_loader;   // task to load first time setup
    protected LoadLatest latest_loader;     // task to download latest web package
    protected Bundle saved_state;           // used for quick reloading
    protected Activity activity;        // global reference to the current activity
    public ProgressDialog setup_dialogue;   // dialogue box to show loading warning
    public AlertDialog fatal_dialogue;      // dialogue box to show failure information
    public SharedPreferences preferences;   // shared preferences (stores app and web pack version)
    public boolean webview_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // set the content of the activity
        setContentView(R.layout.activity_main);

        // load saved state
        if (savedInstanceState == null)
        {
            this.webview_refresh = false;
        }
        else
        {
            this.webview_refresh = savedInstanceState.getBoolean("bigcamp_webview_refresh");
        }

        // save state for later use
        activity = this;
        saved_state = savedInstanceState;

        // create the loading dialog and button
        setup_dialogue = new ProgressDialog(this);
        // Stores the app version under KEY_APP_VERSION as an int and the web package version under
        // KEY_ACTIVE_VERSION as a string.
        preferences = getPreferences(Context.MODE_PRIVATE);

        // create the web manager object
        web_manager = new WebViewManager(this, (WebView) findViewById(R.id.webview));

        // set the properties of the loading dialog
        setup_dialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setup_dialogue.setIndeterminate(false);
        setup_dialogue.setTitle("Setting up");
        setup_dialogue.setCancelable(true);
        setup_dialogue.setCanceledOnTouchOutside(false);
        setup_dialogue.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", exit_dialogue_click);
        setup_dialogue.setOnCancelListener(exit_dialogue_cancel);

        // create a dialogue box to show failure information
        AlertDialog.Builder dialogue_builder = new AlertDialog.Builder(activity);
        dialogue_builder.setTitle("Something went very wrong")
            .setNegativeButton("Exit", exit_dialogue_click);
        fatal_dialogue = dialogue_builder.create();
        fatal_dialogue.setCancelable(true);
        fatal_dialogue.setCanceledOnTouchOutside(false);
        fatal_dialogue.setOnCancelListener(exit_dialogue_cancel);

        // create the toast notifications
        general_toast = Toast.makeText(this, "Something happened", Toast.LENGTH_LONG);
        // Each toast is shown 80 pixels below the top edge. The toasts are reused by changing
        // their text.
        general_toast.setGravity(Gravity.TOP, 0, 80);
        failure_toast = Toast.makeText(this, "Unknown failure", Toast.LENGTH_LONG);
        failure_toast.setGravity(Gravity.TOP, 0, 80);
        progress_toast = Toast.makeText(this, "App offline, some features missing", Toast.LENGTH_LONG);
        progress_toast.setGravity(Gravity.TOP, 0, 80);
        location_toast = Toast.makeText(this, "Finding your location", Toast.LENGTH_SHORT);
        location_toast.setGravity(Gravity.TOP, 0, 80);

        // setup the web view
        web_manager.setupWebView();

        // start the loading procedure
        initial_loader = new LoadInitial();
        // false marks a first load rather than a resume.
        initial_loader.execute(false);
    }

    /**
     * Callback function from Android. Basically a global onActivityResult(). See
     * the documentation for more information. The only requests we have made
     * are for location stuff.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, String permissions[], int[] result)
    {
        switch (request_code)
        {
            case PERMISSION_ACCESS_FINE_LOCATION:
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED)) 
                {
                    if ((web_manager.location_origin != null)
                            && (web_manager.location_callback != null))
                    {
                        // The arguments are the origin, then true, then false.
                        web_manager.location_callback.invoke(web_manager.location_origin, true, false);
                    }
                }
                // Origin and callback are cleared whether the permission was granted or denied, so
                // a later result cannot reuse them.
                web_manager.location_origin = null;
                web_manager.location_callback = null;
                break;
        }
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event)
    {
        boolean handled;

        // consume the event if back button with a supported webpage
        if ((code == KeyEvent.KEYCODE_BACK) && web_manager.web_view.canGoBack())
        {
            web_manager.web_view.goBack();
            handled = true;
        }
        else
        {
            handled = super.onKeyDown(code, event);
        }

        return handled;
    }
    
    /**
     * Record the activity state and webview location before app pauses.
     */
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        web_manager.web_view.saveState(state);
        // The pending refresh flag is kept across recreation, so an install finished before a
        // rotation still forces a fresh load.
        state.putBoolean("bigcamp_webview_refresh", webview_refresh);
    }

    /**
     * Delete the webview and deallocate memory before app is killed.
     */
    @Override
    protected void onDestroy()
    {
        if (web_manager.web_view != null)
        {
            ((ViewGroup) web_manager.web_view.getParent()).removeView(web_manager.web_view);
            web_manager.web_view.destroy();
        }
        super.onDestroy();
    }
    
    /**
     * Try to pause the webview before app pauses.
     */
    @Override
    public void onPause() 
    {
        super.onPause();
        if (web_manager.web_view != null) 
        {
            pauseWebView(web_manager.web_view);
            // pauseTimers acts on every WebView in the process, not just this one. onResume undoes
            // it in reverse order.
            web_manager.web_view.pauseTimers();
        }

    }

    /**
     * Try to resume the webview before app is resumed.
     */    
    @Override
    public void onResume() 
    {
        super.onResume();
        if (web_manager.web_view != null) 
        {
            web_manager.web_view.resumeTimers();
            resumeWebView(web_manager.web_view);
        }
    }

    /**
     * Before the app is fully visible, check if an update has occured that must
     * be loaded.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // onStart also runs straight after onCreate, while the loader started there is still
        // running, so this check keeps a second loader from starting. On a restart, onRestart runs
        // first and starts the loader, and this check then skips it.
        if (initial_loader.getStatus() == AsyncTask.Status.FINISHED)
        {
            initial_loader = new LoadInitial();
            initial_loader.execute(true);
        } 
    }

    /**
     * Before the app is fully visible again, check if an update has occured
     * that must be loaded.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
        if (initial_loader.getStatus() == AsyncTask.Status.FINISHED)
        {
            initial_loader = new LoadInitial();
            initial_loader.execute(true);
        }
    }
    
    /**
     * Android API < 11 compatible WebView pause.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pauseWebView(WebView web_view) 
    {
        // WebView.onPause is public from Honeycomb onward. Older versions reach it through
        // reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            web_view.onPause();
        } 
        else 
        {
            invokeHidden(web_view, "onPause");
        }
    }

    /**
     * Android API < 11 compatible WebView resume.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resumeWebView(WebView web_view) 
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            web_view.onResume();
        } 
        else 
        {
            invokeHidden(web_view, "onResume");
        }
    }

    /**
     * Invoke the given method, assuming it has no arguments. Protected against
     * some exceptions.
     */
    private void invokeHidden(Object instance, String name)
    {
        try
        {
            // getMethod only finds public no-argument methods. Any lookup or invocation failure is
            // ignored, leaving the webview running.
            instance.getClass().getMethod(name).invoke(instance);
        }
        catch(NoSuchMethodException nsme)
        {
        }
        catch (IllegalAccessException iae) 
        {
        }
        catch (InvocationTargetException ite) 
        {
        }
    }

    /**
     * A dialog listener to exit the app.
     */
    public DialogInterface.OnClickListener exit_dialogue_click = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Only the negative "Exit" button closes the app.
            if (which == DialogInterface.BUTTON_NEGATIVE)
            {
                dialog.dismiss();
                activity.finish();
            }
        }
    };

    /**
     * A dialog cancel listener to exit the app.
     */
    public DialogInterface.OnCancelListener exit_dialogue_cancel = new DialogInterface.OnCancelListener()
    {
        public void onCancel(DialogInterface dialog)
        {
            // Cancel comes from the back key, since touching outside is disabled. Cancelling any
            // of these dialogues exits the app.
            dialog.dismiss();
            activity.finish();
        }
    };

    /**
     * Initial unpack and first time preparation of the web package.
     */
    private class LoadInitial extends AsyncTask<Boolean, Integer, String>
    {
        /**
         * True when the loader was started by onStart or onRestart. The current page is then left
         * as it is unless a refresh is pending.
         */
        private boolean resume;

        public LoadInitial()
        {
            // initialize the resume state
            resume = false;
        }

        /**
         * The branches are checked in order. A package already downloaded into web/rdy is promoted
         * first. Otherwise the bundled archive is installed if nothing is served yet, if the app
         * version rose, or if the served version is above the stored active one. Returns null on
         * success, otherwise a message for the fatal dialogue.
         */
        @Override
        protected String doInBackground(Boolean...states)
        {
            boolean install = false;
            String failure = null;
            Context context = getApplicationContext();

            // so we don't reload the web view on a resume
            if (states.length > 0)
            {
                // Only onStart and onRestart pass true. onCreate passes false, so the saved
                // webview state is loaded on a fresh create.
                if (states[0].booleanValue() == true) resume = true;
            }

            // check if the application has changed
            Integer app_version = null;
            try
            {
                // This stays null if the package lookup fails. The app version check is then
                // skipped, and null is passed on to updateActiveVersion.
                app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
            catch  (PackageManager.NameNotFoundException e)
            {
            }

            // check to see what version of the web package we have currently
            String old_web_version = null;
            try
            {
                old_web_version = web_manager.getLocalVersion();
            }
            catch (IOException ioe)
            {
                old_web_version = null;  // no web set yet doesn't count as failure
            }

            // find the locations of the ready and serve folders
            File served = new File(context.getFilesDir(), "web/srv");
            File ready = new File(context.getFilesDir(), "web/rdy");

            // check if a new packages has previously been downloaded
            if (ready.exists())
            {
                // make sure the user knows something is happening
                this.publishProgress(1);

                try
                {
                    // The ready folder is promoted instead of the bundled archive, so a downloaded
                    // update replaces the served package on the next start or return to the app.
                    web_manager.moveWebArchive(ready, "web/srv");
                    web_manager.updateActiveVersion(app_version);
                }
                catch (IOException ioe)
                {
                    return ioe.getMessage();
                }

                // success, signal to the UI thread to show the latest version
                webview_refresh = true;
            }
            else if (!served.exists())
            {
                // no web package, we need to use the default package
                install = true;
            }
            else if ((app_version != null) && (app_version.intValue() > preferences.getInt(KEY_APP_VERSION, -1)))
            {
                // the app has changed so we need to reinstall web package
                install = true;
            }
            else if ((old_web_version != null) 
                && (Archive.versionCompare(old_web_version, preferences.getString(KEY_ACTIVE_VERSION,"0.0.0")) > 0))
            {
                // app hasn't changed but web has
                install = true;
            }
            
            // check if we need to install the static web package
            if (install)
            {
                // make sure the user knows something is happening
                this.publishProgress(1);

                // load the archive from assets and unzip it
                InputStream archive_zip;
                try 
                {
                    archive_zip = getAssets().open("app.zip");
                }
                catch (IOException ioe)
                {
                    return "problem opening static archive";
                }

                // unpack the archive to a temporary location
                try
                {
                    File temp_folder = web_manager.extractWebArchive(archive_zip);
                    web_manager.moveWebArchive(temp_folder, "web/srv");
                    web_manager.updateActiveVersion(app_version);
                }
                catch (IOException ioe)
                {
                    return ioe.getMessage();
                }
                                
                // the webview needs to refresh
                webview_refresh = true;
            }

            // simple sanity check
            if (!served.exists())
            {
                // Runs after every path, so a promote or install that left no served folder still
                // reports failure.
                failure = "web directory missing";
            }

            return failure;
        }

        protected void onProgressUpdate(Integer...request)
        {
            // Only request 1 shows the setup dialogue. Other values are ignored.
            switch (request[0])
            {
                case 1:
                    setup_dialogue.show();
                    break;
                default:
                    break;
            }
        }

        protected void onPostExecute(String failure)
        {
            if (failure == null)
            {
                // an update has occured so we need to load the website
                if (webview_refresh)
                {
                    // A null bundle makes the new package load from scratch instead of restoring
                    // an outdated page. Clearing the flag keeps later resumes from reloading
                    // again.
                    web_manager.loadWebView(null);
                    webview_refresh = false;
                }

                // a resume is not a refresh or a reload
                else if (!resume)
                {
                    // saved_state is null on a first launch, so this loads the start page. After a
                    // recreate it restores the page saved in onSaveInstanceState.
                    web_manager.loadWebView(saved_state);
                }

                // hide the progress dialogue
                setup_dialogue.dismiss();

                // start up the updater
                latest_loader = new LoadLatest();
                latest_loader.execute();
            }
            else
            {
                // show the fatal error to the user
                fatal_dialogue.setMessage("Something went wrong, if restarting the app doesn't help please contact the developers with the following error:\n\n\"" + failure + "\"");
                fatal_dialogue.show();
            }
        }
    }

    /**
     * Download the latest package from the remote server and update the archive
     * accordingly.
     */
    private class LoadLatest extends AsyncTask<Void, String, Boolean>
    {
        /**
         * Returns true only when a new package has been extracted into web/rdy. It is served once
         * the next LoadInitial moves it into web/srv.
         */
        protected Boolean doInBackground(Void...voids)
        {
            Context context = getApplicationContext();
            boolean updated = false;
            String remote_version;

            // get the newest version
            try
            {
                remote_version = web_manager.getRemoteVersion();
            }
            catch (IOException ioe)
            {
                publishProgress("ERROR: remote version: " + ioe.getMessage());
                return false;
            }

            // check if it is newer
            if (remote_version.equals("")
                || remote_version.equals(preferences.getString(KEY_ACTIVE_VERSION, "")))
            {
                return false;  // there is no new version available
            }
            else if ((remote_version != null) && (Archive.versionCompare(remote_version,
                    preferences.getString(KEY_ACTIVE_VERSION, "0.0.0")) <= 0))
            {
                return false;  // no new version available
            }

            // download the latest version and extract it
            File temp_folder = null;
            try
            {
                web_manager.downloadWebArchive(remote_version);
            }
            catch (IOException ioe)
            {
                publishProgress("ERROR: remote download: " + ioe.getMessage());
                return false;
            }
            try
            {
                // unpack the latest web version
                temp_folder = web_manager.extractWebArchive(context.getFilesDir()
                    + getString(R.string.package_ready));

                // move to the ready web folder
                web_manager.moveWebArchive(temp_folder, "web/rdy");

                // we have something new
                updated = true;
            }
            catch (IOException ioe)
            {
                publishProgress("ERROR: remote extract: " + ioe.getMessage());
                // The partly written ready folder is removed so the next LoadInitial never
                // promotes an incomplete package.
                Archive.rmdirs(new File(context.getFilesDir(), "web/rdy"));
            }
            finally
            {
                if (temp_folder != null)
                {
                    temp_folder.delete();
                }
            }

            return updated;
        }

        protected void onProgressUpdate(String...msg)
        {
            // are we in debug mode?
            if (activity.getResources().getBoolean(R.bool.debug_failure_toast))
            {
                failure_toast.setText(msg[0]);
                failure_toast.show();
            }
            else
            {
                Log.e("LATEST", msg[0]);
            }
        }

        protected void onPostExecute(Boolean new_version)
        {
            // do we have a new version?
            if (new_version)
            {
                general_toast.setText("New version available, restart app to view");
                general_toast.show();
            }
        }
    }
}
