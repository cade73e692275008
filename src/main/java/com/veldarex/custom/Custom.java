/*
 * Static helpers that write diagnostics to the Android log under one tag: a recursive directory
 * listing with per-directory counts, the platform API level, the app's requested permissions as a
 * comma-joined string, and the power-save state. DumpInfo logs the last three in one call and
 * needs a Context for the package and power queries.
 */
package com.veldarex.custom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

public class Custom
{
    private static final String TAG = "Custom";

    public static boolean DumpDirectory(String path, String logText)
    {
        Log.i(TAG, "DumpDirectory '"+logText+"' ("+path+")");
        // The listing starts with a one-space prefix, which grows by one space per directory
        // level.
        return DumpDirectoryRecursive(new File(path), " ");
    }

    public static boolean DumpDirectory(File path, String logText)
    {
        // Only this overload checks for null; the String overload passes its path straight to new
        // File.
        if(path == null)
        {
            Log.i(TAG, "DumpDirectory '"+logText+"' ** FAILED ** (null path?)");
            return false;
        }

        Log.i(TAG, "DumpDirectory '"+logText+"' ("+path.getPath()+")");
        return DumpDirectoryRecursive(path, " ");
    }

    /**
     * Returns false only when listing fails somewhere in the subtree; counts are for direct
     * children only, so a directory holding 2 files and 1 subdirectory logs "2 file(s), 1
     * directories." whatever the subdirectory contains.
     */
    private static boolean DumpDirectoryRecursive(File path, String prefix)
    {
        int totalFiles = 0;
        int totalDirectories = 0;

        try
        {
            // A plain file is logged with a "-" marker and zero counts and is treated as success.
            if(!path.isDirectory())
            {
                Log.i(TAG, prefix+"-"+path.getName());
                Log.i(TAG, prefix+"0 file(s), 0 directories.");
                return true;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "DumpDirectoryRecursive '"+path.getPath()+"' path.isDirectory() ** FAILED **");
            e.printStackTrace();
            // Returning true here lets the parent continue with its remaining entries.
            return true;
        }

        try
        {
            String dirName;
            File [] files = path.listFiles();
            // listFiles gives null for unreadable directories; this case logs "0 file(s), 0
            // directories." instead of failing.
            if(files != null)
            {
                for(File file : files)
                {
                    dirName = file.getName();

                    if(file.isFile())
                    {
                        Log.i(TAG, prefix+" "+file.getPath());
                        totalFiles += 1;
                    }
                    else if(file.isDirectory())
                    {
                        totalDirectories += 1;
                        Log.i(TAG, prefix+"+"+file.getName());

                        if((dirName != ".") && (dirName != "..") && (DumpDirectoryRecursive(file, prefix+" ") == false))
                        {
                            // A failure in a child stops the whole walk, so false propagates up
                            // through every enclosing level.
                            return false;
                        }
                    }
                    else
                    {
                        // Entries that are neither a file nor a directory are logged with "?" but
                        // not counted.
                        Log.i(TAG, prefix+"?"+file.getName());
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "DumpDirectoryRecursive '"+path.getPath()+"' ** FAILED **");
            e.printStackTrace();
            return false;
        }

        Log.i(TAG, prefix+totalFiles+" file(s), "+totalDirectories+" directories.");
        return true;
    }

    public static int GetAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public static String GetUserPermissions(Context context)
    {
        String commaList = "";

        try
        {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled; if the package
            // lookup fails, the empty string is returned.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String [] permissions = null;

            if(info != null)
            {
                permissions = info.requestedPermissions;
            }

            if(permissions != null && permissions.length > 0)
            {
                for(String permission : permissions)
                {
                    if (permission != null && permission != "")
                    {
                        if (commaList != "")
                        {
                            commaList += ",";
                        }

                        commaList += permission;
                    }
                }
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return commaList;
    }

    public static boolean IsPowerSaveMode(Context context)
    {
        boolean powerSaveMode = false;

        try
        {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // Any exception, including a missing service, leaves the result false.
            powerSaveMode = pm.isPowerSaveMode();
        }
        catch(Exception me)
        {
        }

        return powerSaveMode;
    }

    public static boolean DumpInfo(Context context)
    {
        Log.i(TAG, "DumpInfo AndroidVersion="+GetAndroidVersion());
        Log.i(TAG, "DumpInfo UserPermissions='"+GetUserPermissions(context)+"'");
        Log.i(TAG, "DumpInfo PowerSaveMode="+IsPowerSaveMode(context));
        // Always returns true; the values are only logged.
        return true;
    }
}
