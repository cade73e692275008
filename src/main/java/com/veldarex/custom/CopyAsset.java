/*
 * Copies one file from the APK's assets or from the APK expansion (OBB) zip to a path on disk, on
 * a background thread, and lets callers poll its progress. Start (or StartAPK/StartOBB) resets the
 * shared static state, opens the source through OpenFromAPK or OpenFromOBB, opens the destination,
 * then hands both streams to a worker thread that copies in chunks and closes them. Callers then
 * poll IsInProgress, HasFailed, GetCopiedSize and GetFileSize, and may call Abort to stop the
 * loop. Only one copy can run at a time because every piece of state is static. GetSizeAPK and
 * GetSizeOBB look up a size without touching the copy state, except for the cached version code.
 */
package com.veldarex.custom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CopyAsset
{
    private static final String TAG = "CopyAsset";

    /**
     * Set by Start and read by the open helpers; a later Start replaces it.
     */
    private static Context m_context;
    /**
     * Only Abort sets this and nothing in the class clears it, so after an Abort every later Start
     * returns false at its first check.
     */
    private static AtomicBoolean m_abort = new AtomicBoolean(false);
    /**
     * True from the moment Start accepts a request until the worker thread has closed both
     * streams, or until Start fails before launching the thread.
     */
    private static AtomicBoolean m_inProgress = new AtomicBoolean(false);
    private static AtomicBoolean m_failed = new AtomicBoolean(false);
    /**
     * Atomic because the worker thread writes it while callers read it from another thread.
     */
    private static AtomicInteger m_copiedSize = new AtomicInteger(0);
    /**
     * Set by the open helpers before the worker thread starts, so it is fixed while the copy runs;
     * it stays 0 if opening fails before the size is read.
     */
    private static int m_fileSize = 0;
    private static InputStream m_inputStream = null;
    private static OutputStream m_outputStream = null;
    private static String m_sourceFileName = null;
    private static String m_destFileName = null;
    /**
     * Cached package version code; 0 means not yet fetched or the last fetch failed.
     */
    private static int m_versionCode = 0;

    public static void Abort()
    {
        m_abort.set(true);
    }

    public static boolean IsInProgress()
    {
        return m_inProgress.get();
    }

    public static boolean HasFailed()
    {
        return m_failed.get();
    }

    public static int GetCopiedSize()
    {
        return m_copiedSize.get();
    }

    public static int GetFileSize()
    {
        return m_fileSize;
    }

    /**
     * Used on every failure path and at the end of the worker thread; because a null stream is
     * skipped, calling it when opening never succeeded does nothing.
     */
    private static void CloseInputStream()
    {
        if(m_inputStream != null)
        {
            try
            {
                m_inputStream.close();
            }
            catch(Exception e)
            {
                Log.e(TAG, "CloseInputStream "+m_sourceFileName+" ** FAILED **");
                e.printStackTrace();
            }

            m_inputStream = null;
        }
    }

    /**
     * Flushes before closing so buffered bytes reach the file; the field is nulled even if close
     * throws.
     */
    private static void CloseOutputStream()
    {
        if(m_outputStream != null)
        {
            try
            {
                m_outputStream.flush();
                m_outputStream.close();
            }
            catch(Exception e)
            {
                Log.e(TAG, "CloseOutputStream "+m_destFileName+" ** FAILED **");
                e.printStackTrace();
            }

            m_outputStream = null;
        }
    }

    /**
     * Only a value of 1 or more is cached. A failed lookup or a code below 1 leaves the cache at 0
     * and returns 0, which both callers treat as failure, and the next call tries the package
     * manager again.
     */
    private static int GetVersionCode(Context context)
    {
        if(m_versionCode == 0)
        {
            String packageName = context.getPackageName();

            try
            {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);

                Log.i(TAG, "GetVersionCode versionName = "+pInfo.versionName+", versionCode = "+pInfo.versionCode);

                if(pInfo.versionCode < 1)
                {
                    Log.e(TAG, "GetVersionCode invalid versionCode = "+pInfo.versionCode);
                }
                else
                {
                    m_versionCode = pInfo.versionCode;
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "GetVersionCode ** FAILED ** getting package information");
                e.printStackTrace();
            }
        }

        return m_versionCode;
    }

    /**
     * Reads the asset's length through a file descriptor, then opens a separate stream for the
     * data. openFd works only on assets stored uncompressed in the APK, so a compressed asset
     * throws here and the open fails.
     */
    private static boolean OpenFromAPK()
    {
        AssetFileDescriptor afd = null;
        String failPrefix = "OpenFromAPK: '"+m_sourceFileName+"' => '"+m_destFileName+"'";

        try
        {
            AssetManager am = m_context.getAssets();
            afd = am.openFd(m_sourceFileName);
            if(afd == null)
            {
                Log.e(TAG, failPrefix+" ** FAILED ** getting file descriptor");
                return false;
            }

            m_fileSize = (int)afd.getLength();
            // The descriptor is only needed for its length; the data is read through the stream
            // opened below.
            afd.close();

            Log.i(TAG, failPrefix+", size="+m_fileSize);

            m_inputStream = am.open(m_sourceFileName);

            if(m_inputStream == null)
            {
                Log.e(TAG, failPrefix+" ** FAILED ** to open source stream - null?");
                return false;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, failPrefix+" ** FAILED ** to open source stream");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Opens the expansion zip matching the app's version code, then reads the entry's length and
     * opens its stream. Each step that fails returns false and leaves m_inputStream for Start to
     * close.
     */
    private static boolean OpenFromOBB()
    {
        ZipResourceFile expansionFile = null;
        String failPrefix = "OpenFromOBB: '"+m_sourceFileName+"' => '"+m_destFileName+"'";

        int versionCode = GetVersionCode(m_context);
        if(versionCode < 1)
        {
            Log.e(TAG, failPrefix+" ** FAILED ** getting version code");
            return false;
        }

        try
        {
            // The same version code is passed for both the main and the patch expansion files, so
            // both must match the installed version to be found.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(m_context, versionCode, versionCode);
            if(expansionFile == null)
            {
                Log.i(TAG, failPrefix+" - no expansion files");
                return false;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, failPrefix+" ** FAILED ** getting expansion zip file");
            e.printStackTrace();
            return false;
        }

        failPrefix = "OpenFromOBB: (assets/)'"+m_sourceFileName+"' => '"+m_destFileName+"'";

        try
        {
            // Entries are looked up under an "assets/" prefix, so a source name of "a.bin" reads
            // the zip entry "assets/a.bin".
            String assetName = "assets/"+m_sourceFileName;
            AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(assetName);
            if(afd == null)
            {
                Log.e(TAG, failPrefix+" ** FAILED ** getting file descriptor - null?");
                return false;
            }

            m_fileSize = (int)afd.getLength();
            afd.close();
            Log.i(TAG, failPrefix+", size="+m_fileSize);
        }
        catch(Exception e)
        {
            Log.e(TAG, failPrefix+" ** FAILED ** getting file size");
            e.printStackTrace();
            return false;
        }

        try
        {
            String assetName = "assets/"+m_sourceFileName;
            m_inputStream = expansionFile.getInputStream(assetName);

            if(m_inputStream == null)
            {
                Log.e(TAG, failPrefix+" ** FAILED ** to open source stream - null?");
                return false;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, failPrefix+" ** FAILED ** to open source stream");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returning true means only that both streams opened and the thread started; the result of the
     * copy is known once IsInProgress turns false, by reading HasFailed. A call made while another
     * copy runs is refused without changing any state.
     */
    public static boolean Start(Context context, String sourceFileName, String destFileName, boolean fromAPK)
    {
        Log.i(TAG, "Start: "+sourceFileName+" => "+destFileName);

        if(m_abort.get())
        {
            Log.e(TAG, "Start: "+sourceFileName+" => "+destFileName+"** FAILED ** aborted before started");
            return false;
        }

        if(m_inProgress.get())
        {
            Log.e(TAG, "Start: "+sourceFileName+" => "+destFileName+"** FAILED ** already in progress "+ m_sourceFileName+" => "+m_destFileName);
            return false;
        }

        m_context = context;
        // Marked in progress before anything is opened, so a second concurrent Start is turned
        // away during the opening steps too.
        m_inProgress.set(true);
        m_failed.set(false);
        m_copiedSize.set(0);
        m_fileSize = 0;
        m_inputStream = null;
        m_outputStream = null;
        m_sourceFileName = sourceFileName;
        m_destFileName = destFileName;

        if(fromAPK)
        {
            // Open the source file.
            if(!OpenFromAPK())
            {
                CloseInputStream();
                m_failed.set(true);
                m_inProgress.set(false);
                return false;
            }
        }
        else
        {
            if(!OpenFromOBB())
            {
                CloseInputStream();
                m_failed.set(true);
                m_inProgress.set(false);
                return false;
            }
        }

        // Open the destination stream.
        try
        {
            File destFile = new File(destFileName);
            // mkdirs creates any missing parent folders and is harmless when they exist; a path
            // with no parent folder makes getParentFile return null, and the exception lands in
            // the catch below.
            destFile.getParentFile().mkdirs();
            m_outputStream = new FileOutputStream(destFile);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Start: "+sourceFileName+" => "+destFileName+" ** FAILED ** to create the output stream");
            e.printStackTrace();
            CloseInputStream();
            CloseOutputStream();
            m_failed.set(true);
            m_inProgress.set(false);
            return false;
        }

        // Create and start a thread to do the copy.
        Thread copyThread = new Thread()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "Start: (thread) "+m_sourceFileName+" => "+m_destFileName);

                // Reads up to 32768 bytes at a time. For a 100000-byte file, three full reads give
                // a copied size of 98304, the rest follows in one or more smaller reads, and a
                // read returning -1 ends the loop.
                int readBytes, totalReadBytes = 0, bufferSize = 32768;
                byte[] buffer = new byte[bufferSize];

                while(true)
                {
                    // Abort is checked before each read, so a copy stops within one chunk of the
                    // request and is recorded as failed.
                    if(m_abort.get())
                    {
                        Log.e(TAG, "Start: (thread) '"+m_sourceFileName+"' => '"+m_destFileName+"' ** FAILED ** aborted after "+m_copiedSize.get()+" out of "+m_fileSize);
                        m_failed.set(true);
                        break;
                    }

                    try
                    {
                        readBytes = m_inputStream.read(buffer);

                        if(readBytes != -1)
                        {
                            m_outputStream.write(buffer, 0, readBytes);
                            totalReadBytes += readBytes;
                            // Stores the running total rather than adding to the atomic, since
                            // only this thread writes it during the copy.
                            m_copiedSize.set(totalReadBytes);
                        }
                        else
                        {
                            Log.i(TAG, "Start (thread): '"+m_sourceFileName+"' => '"+m_destFileName+"' finished, "+m_copiedSize.get()+" out of "+m_fileSize);
                            break;
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "Start (thread): '"+m_sourceFileName+"' => '"+m_destFileName+"' ** FAILED ** after "+m_copiedSize.get()+" out of "+m_fileSize);
                        e.printStackTrace();

                        m_failed.set(true);
                        break;
                    }
                }

                // The streams are closed before the in-progress flag is cleared, so a caller that
                // sees IsInProgress false also sees the final HasFailed value and closed files.
                CloseInputStream();
                CloseOutputStream();
                m_inProgress.set(false);
            }
        };

        copyThread.start();
        return true;
    }

    public static boolean StartAPK(Context context, String sourceFileName, String destFileName)
    {
        return Start(context, sourceFileName, destFileName, true);
    }

    public static boolean StartOBB(Context context, String sourceFileName, String destFileName)
    {
        return Start(context, sourceFileName, destFileName, false);
    }

    /**
     * Returns the asset's length, or -1 if it is missing, unreadable or stored compressed. This
     * works independently of any running copy.
     */
    public static int GetSizeAPK(Context context, String fileName)
    {
        try
        {
            AssetManager am = context.getAssets();
            AssetFileDescriptor afd = am.openFd(fileName);
            if(afd == null)
            {
                Log.e(TAG, "GetSizeAPK: '"+fileName+"' ** FAILED ** getting file descriptor");
                return -1;
            }

            int size = (int)afd.getLength();
            afd.close();
            return size;
        }
        catch(FileNotFoundException e)
        {
            Log.e(TAG, "GetSizeAPK: '"+fileName+"' ** FAILED **  file not found.");
            return -1;
        }
        catch(Exception e)
        {
            Log.e(TAG, "GetSizeAPK: '"+fileName+"' ** FAILED ** getting file descriptor");
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the length of "assets/"+fileName inside the expansion zip for the current version
     * code, or -1 at any failed step. It shares the cached version code with OpenFromOBB.
     */
    public static int GetSizeOBB(Context context, String fileName)
    {
        ZipResourceFile expansionFile = null;

        int versionCode = GetVersionCode(context);
        if(versionCode < 1)
        {
            Log.e(TAG, "GetSizeOBB: '"+fileName+"' ** FAILED ** getting version code");
            return -1;
        }

        try
        {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, versionCode, versionCode);
            if(expansionFile == null)
            {
                Log.i(TAG, "GetSizeOBB: '"+fileName+"' - no expansion files");
                return -1;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "GetSizeOBB: '"+fileName+"' ** FAILED ** getting expansion zip file");
            e.printStackTrace();
            return -1;
        }

        try
        {
            String assetName = "assets/"+fileName;
            AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(assetName);
            if(afd == null)
            {
                Log.e(TAG, "GetSizeOBB: '(assets/)"+fileName+"' ** FAILED ** getting file descriptor - null?");
                return -1;
            }

            int size = (int)afd.getLength();
            afd.close();
            return size;
        }
        catch(Exception e)
        {
            Log.e(TAG, "GetSizeOBB: '"+fileName+"' ** FAILED ** getting file descriptor");
            e.printStackTrace();
            return -1;
        }
    }
}
