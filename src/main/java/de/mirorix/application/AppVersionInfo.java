/*
 * Gathers version and device details once, in the constructor: app, package and version from the
 * PackageManager, device, model and OS name from Build, and language and locale from the current
 * configuration. The build date comes from the timestamp of classes.dex inside the installed APK.
 * The collected values are formatted either as a compact User-Agent header or as a multi-line text
 * for display. mContext is assigned first because getBuildDate, called at the end of the
 * constructor, reads it.
 */
package de.mirorix.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.DateParser;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppVersionInfo
{
    private int mVersionCode;
    private String mAppName;
    private String mPackageName;
    private String mVersionName;
    private String mModelName;
    private String mDeviceName;
    private String mOsVersion;
    private String mLanguage;
    private String mLocale;
    private String mBuildDate;
    private Context mContext;

    public AppVersionInfo(Context context)
    {
        mContext = context;

        mAppName = context.getString(R.string.app_name);

        try
        {
            // get app information
            ComponentName comp = new ComponentName(context, AppVersionInfo.class);
            // Looks up the package that contains this class. If the lookup fails, placeholder
            // strings and version code 0 are stored, so later formatting never sees nulls.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);

            mPackageName = pinfo.packageName;
            mVersionName = pinfo.versionName;
            mVersionCode = pinfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mPackageName = "unknown package";
            mVersionName = "unknown version";
            mVersionCode = 0;
            e.printStackTrace();
        }

        mDeviceName = Build.DEVICE;
        if (mDeviceName == null)
            mDeviceName = "unknown device";

        mModelName = Build.MODEL;
        if (mModelName == null)
            mModelName = "unknown model";

        // Only SDK levels 15 to 22 get a readable name; all other levels fall back to "unknown
        // OS". The readable string still shows the raw SDK level and release next to it.
        switch (Build.VERSION.SDK_INT)
        {
            case 15:
                mOsVersion = "Android 4.0.3 Ice Cream Sandwich";
                break;
            case 16:
                mOsVersion = "Android 4.1 Jelly Bean";
                break;
            case 17:
                mOsVersion = "Android 4.2 Jelly Bean";
                break;
            case 18:
                mOsVersion = "Android 4.3 Jelly Bean";
                break;
            case 19:
                mOsVersion = "Android 4.4 KitKat";
                break;
            case 20:
                mOsVersion = "Android 4.4W KitKat Watch";
                break;
            case 21:
                mOsVersion = "Android 5.0 Lollipop";
                break;
            case 22:
                mOsVersion = "Android 5.1 Lollipop";
                break;
            default:
                mOsVersion = "unknown OS";
        }

        mLanguage = context.getResources().getConfiguration().locale.getDisplayLanguage();
        mLocale = context.getResources().getConfiguration().locale.toString();

        mBuildDate = getBuildDate();
    }

    public String getUserAgentHeaderValue()
    {
        // Produces "<app> <version> (<device>-<model>; <os>; <locale>)". Only lowercase umlauts
        // are replaced afterwards; uppercase ones remain unchanged.
        String extraInfo = " (" + mDeviceName + "-" + mModelName + "; " + mOsVersion + "; " + mLocale + ")";
        String userAgentHeader = mAppName + " " + mVersionName + extraInfo;

        // replace umlauts in the user agent header
        userAgentHeader = userAgentHeader.replace("ä", "ae");
        userAgentHeader = userAgentHeader.replace("ü", "ue");
        userAgentHeader = userAgentHeader.replace("ö", "oe");

        return userAgentHeader;
    }

    public String getAsReadableString()
    {
        final StringBuilder builder = new StringBuilder();

        builder.append(String.format(Locale.GERMANY, "%s:\n%s\n%s\n", mContext.getString(R.string.App), mAppName, mPackageName));
        builder.append(String.format(Locale.GERMANY, "version %s (%d)", mVersionName, mVersionCode));

        // The build line is left out when the date could not be read from the APK.
        if (mBuildDate != null)
        {
            builder.append(String.format(Locale.GERMANY, "\nbuild %s", mBuildDate));
        }

        builder.append(String.format(Locale.GERMANY, "\n\n%s:\n%s (%s)", mContext.getString(R.string.Geraet), mModelName, mDeviceName));
        builder.append(String.format(Locale.GERMANY, "\n\n%s:\n%s \nsdk %d, release %s", mContext.getString(R.string.Betriebssystem), mOsVersion, Build.VERSION.SDK_INT, Build.VERSION.RELEASE));
        builder.append(String.format(Locale.GERMANY, "\n\n%s:\n%s (%s)", mContext.getString(R.string.Sprache), mLanguage, mLocale));

        return builder.toString();
    }

    /**
     * Uses the modification time of the classes.dex entry in the APK at sourceDir as the build
     * time. The entry is fetched before the file is closed in finally, and its time is read
     * afterwards. A failed package lookup, an unreadable file or a missing entry all yield null.
     */
    private String getBuildDate()
    {
        String result = null;
        ZipEntry zipEntry = null;

        try
        {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);

            // ZipFile constructor throws IOException if file not found
            ZipFile zipFile = null;
            if (appInfo != null)
            {
                zipFile = new ZipFile(appInfo.sourceDir);
            }

            if (zipFile != null)
            {
                try
                {
                    zipEntry = zipFile.getEntry("classes.dex");
                }
                finally
                {
                    zipFile.close();
                }
            }

            if (zipEntry != null)
            {
                result = DateParser.getReadableDateAndTimeString(zipEntry.getTime());
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
