/*
 * Drives CopyAsset's two sources through size lookup, start, a bounded wait and the progress
 * getters, and checks the copied bytes. The sources are assets inside the APK and entries under
 * assets/ in the main expansion file. CopyAsset's state is static and shared, so each test reads
 * HasFailed, GetFileSize and GetCopiedSize only for the copy it just started. WriteExpansionFile
 * and AwaitCopy are also used by AbortTest.
 */
package com.veldarex.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CopyAssetTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes main.1.<package>.obb where Android keeps it, with data stored under assets/name. */
    static void WriteExpansionFile(Context context, String name, byte[] data) throws Exception
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/"+context.getPackageName());
        dir.mkdirs();
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "main.1."+context.getPackageName()+".obb"))))
        {
            ZipEntry entry = new ZipEntry("assets/"+name);
            CRC32 crc = new CRC32();
            crc.update(data);
            // Entries are written STORED because ZipResourceFile gives a file descriptor only for
            // uncompressed entries, and ZipOutputStream needs the size and CRC set before
            // putNextEntry for such an entry.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
    }

    static void AwaitCopy() throws InterruptedException
    {
        // Polls at most 500 times at 10 ms, about 5 s, then asserts the copy ended, so a copy that
        // hangs fails the test instead of blocking it.
        for(int i = 0; i < 500 && CopyAsset.IsInProgress(); i++)
        {
            Thread.sleep(10);
        }
        assertFalse(CopyAsset.IsInProgress());
    }

    @Test
    public void copiesAnAssetOutOfTheApk() throws Exception
    {
        byte[] asset;
        try(InputStream in = context.getAssets().open("sample.txt"))
        {
            asset = in.readAllBytes();
        }
        // The out/assets folders don't exist yet, so reading the file back shows that the copy
        // creates missing parent folders.
        File dest = new File(tmp.getRoot(), "out/assets/sample.txt");

        assertEquals(asset.length, CopyAsset.GetSizeAPK(context, "sample.txt"));
        assertTrue(CopyAsset.StartAPK(context, "sample.txt", dest.getPath()));
        AwaitCopy();

        assertFalse(CopyAsset.HasFailed());
        assertEquals(asset.length, CopyAsset.GetFileSize());
        assertEquals(CopyAsset.GetFileSize(), CopyAsset.GetCopiedSize());
        assertArrayEquals(asset, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void missingApkAssetFails()
    {
        assertEquals(-1, CopyAsset.GetSizeAPK(context, "missing.bin"));
        assertFalse(CopyAsset.StartAPK(context, "missing.bin", new File(tmp.getRoot(), "missing.bin").getPath()));
        // HasFailed is already set when StartAPK returns false, with no wait, and no copy is left
        // running.
        assertTrue(CopyAsset.HasFailed());
        assertFalse(CopyAsset.IsInProgress());
    }

    @Test
    public void copiesAnAssetOutOfTheExpansionFile() throws Exception
    {
        File dest = new File(tmp.getRoot(), "data.bin");
        // No expansion file exists yet, so both the size lookup and the start fail.
        assertEquals(-1, CopyAsset.GetSizeOBB(context, "data.bin"));
        assertFalse(CopyAsset.StartOBB(context, "data.bin", dest.getPath()));
        assertTrue(CopyAsset.HasFailed());

        byte[] data = new byte[70000];
        for(int i = 0; i < data.length; i++)
        {
            // Multiplying by 31 makes neighbouring bytes differ, so a copy taken from the wrong
            // offset in the zip would not match.
            data[i] = (byte)(i * 31);
        }
        WriteExpansionFile(context, "data.bin", data);

        assertEquals(data.length, CopyAsset.GetSizeOBB(context, "data.bin"));
        // An existing expansion file without the named entry still gives -1.
        assertEquals(-1, CopyAsset.GetSizeOBB(context, "other.bin"));
        assertTrue(CopyAsset.StartOBB(context, "data.bin", dest.getPath()));
        AwaitCopy();

        assertFalse(CopyAsset.HasFailed());
        assertEquals(data.length, CopyAsset.GetCopiedSize());
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }
}
