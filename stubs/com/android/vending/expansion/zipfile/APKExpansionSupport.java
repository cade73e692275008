/*
 * Stand-in for the expansion-file zip library (com.android.vending.expansion.zipfile), which no
 * registry serves: only the member that CopyAsset calls, written from that call.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport
{
    /**
     * Opens main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb from
     * Android/obb/<package> on external storage; a patch entry stands over a main one of the same
     * name. Returns null when neither file exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException
    {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/"+packageName);
        ZipResourceFile zipFile = null;

        for(String prefix : new String[] { "main."+mainVersion, "patch."+patchVersion })
        {
            File obb = new File(obbDir, prefix+"."+packageName+".obb");
            if(obb.isFile())
            {
                if(zipFile == null)
                {
                    zipFile = new ZipResourceFile();
                }
                zipFile.addPatchFile(obb);
            }
        }

        return zipFile;
    }
}
