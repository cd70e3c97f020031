/*
 * Application subclass that stores the application context in a static field during onCreate and
 * offers static helpers for resources, storage directories, HTTP client setup and API URLs. Every
 * helper that reads the static context works only after onCreate has run. On startup the class
 * compares the installed version code with the stored one; after an update it deletes cached files
 * in the background and only then records the new code. Host names switch from fixed defaults to a
 * configured testing server when AppProperties supplies testing server data.
 */
package de.mirorix.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.saveoffline.FileDescription;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;

import java.io.File;
import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyApplication extends Application {

	private static Context context; 

	@Override
	public void onCreate() {
		super.onCreate();
		
		// This must run before any static helper below is used, because they dereference this
		// field.
		context = getApplicationContext();
		
		checkIfUpdated();
	}


	private void checkIfUpdated() {
		try {
			final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			final int versionCode = packageInfo.versionCode;
			
			// Only a strictly greater installed code triggers the cleanup. An equal code (no
			// update) or a lower one leaves the files untouched.
			if (versionCode > Setting.app().getVersionCode()) {
				Log.d("MyApplication", "app was updated, clearing update-data to use new assets instead");
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Runs on the AsyncTask background thread, so the file deletion does not
						// block application startup.
						FileDescription file = new FileDescription(getFilesDir());
						if (!Setting.favorites().convertedToNewFavorites()) {
							file.addToBlacklist("oids-merkzettel");
						}
						// The prefixes are registered with addToBlacklist before deleteFiles runs.
						// The oids-merkzettel prefix is added only while favorites are not yet
						// converted.
						file.addToBlacklist("details-", "dynamicmenus-", "fav-");
						file.deleteFiles();
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						UsageTracing.instance().trackAspect(AspectX.APP_UPDATED);
						// Runs on the main thread after the deletion. Because the version is
						// stored last, a process that ends before this point sees the old code on
						// its next start and repeats the cleanup.
						Setting.app().setVersionCode(versionCode);
						Log.d("MyApplication", "cleared update-data and stored new version code: " + versionCode);
					}
					
				}.execute();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static Context getAppContext() {
		return MyApplication.context;
	}

        public static Resources getAppResources() {
                return MyApplication.context.getResources();
        }

        public static String getStringValue(int resId) {
                return MyApplication.context.getString(resId);
        }

        public static int getIntValue(int resId) {
                return MyApplication.context.getResources().getInteger(resId);
        }

        public static boolean appIsRunning() {
                // Looks through the running tasks for one whose base activity is the main activity
                // class. It returns true on the first match and false if none match.
                final ActivityManager activityManager = (ActivityManager) MyApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
                final List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(Integer.MAX_VALUE);

                for (ActivityManager.RunningTaskInfo taskInfo : services) {
                        if ("de.mirorix.activities.MainActivity".equals(taskInfo.baseActivity.getClassName()))
                                return true;
                }

                return false;
        }


  public static File getTracksDirectory() {
    final String saveDirectoryName = context.getResources().getString(R.string.save_directory_name);
    // A save_directory_name of X yields "X Tracks" at the root of external storage. Unlike the
    // prepare-based getters, this does not create the directory or check the mount state.
    return new File(Environment.getExternalStorageDirectory(), saveDirectoryName + " Tracks" );
  }

  public static File getCacheDirectory(Context context) {
    // Prefers the external AlpRegio directory. When external storage is not mounted it falls back
    // to the context's internal cache dir. If both are unavailable, or the context is null, it
    // returns null.
    File cacheDir = getAlpRegioCacheDirectory();
    if (cacheDir == null && context != null) {
      cacheDir = context.getCacheDir();
      if (!cacheDir.exists()) {
        cacheDir.mkdirs();
      }
    }
    return cacheDir;
  }

  public static File getAlpRegioCacheDirectory() {
    return prepare(new File(Environment.getExternalStorageDirectory(), "AlpRegio"));
  }

  public static File getAppFilesDirectory() {
    // getExternalFilesDir may return null, and prepare passes a null through unchanged.
    return prepare(getAppContext().getExternalFilesDir(null));
  }


  public static DefaultHttpClient getHttpClient(){
    DefaultHttpClient httpClient = new DefaultHttpClient();

    // Testing data is expected in the form host/user/password. The user and password become
    // credentials for any host and port, so at least three slash-separated parts are needed.
    if(AppProperties.getTestingServerData() != null){
      // testing server data has the form host/user/password
      String[] dataArray = AppProperties.getTestingServerData().split("/");
      httpClient.getCredentialsProvider().setCredentials(
              new AuthScope(null, AuthScope.ANY_PORT),
              new UsernamePasswordCredentials(dataArray[1], dataArray[2]));
    }

    return httpClient;
  }

  public static String getProjectHostUrl() {
    return getApiHostUrl() + "project/";
  }

  public static String getRegionHostUrl() {
    return getApiHostUrl() + "region/";
  }

  /**
   * Plain http. getSecureApiHostUrl builds the same path over https.
   */
  public static String getApiHostUrl() {
    return "http://" + getApiBaseHost() + "/api/";
  }

  public static String getSecureApiHostUrl(){
    return "https://" + getApiBaseHost() + "/api/";
  }

  public static String getPdfHostUrl(){
    return "http://" + getApiBaseHost() + "/itextpdf2/";
  }

  public static String getImageUrl(){

    // Without testing data, images come from a fixed image host. With testing data, they come from
    // the testing host under /img/.
    if(AppProperties.getTestingServerData() == null)
      return "http://img.tour-static.example/img/";

    else
      return "http://" + getApiBaseHost() + "/img/";
  }


  public static String getApiBaseHost(){
    // With testing data "a/b/c", the base host is "a".
    if(AppProperties.getTestingServerData() == null)
      return "www.tour-portal.example";

    else
      return AppProperties.getTestingServerData().split("/")[0];
  }


  private static File prepare(File requestedDirectory) {
    // Returns null when external storage is not mounted, so callers such as getCacheDirectory must
    // handle null.
    File directory = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? requestedDirectory : null;
    if (directory != null && !directory.exists()) {
      directory.mkdirs();
    }
    return directory;
  }

}
