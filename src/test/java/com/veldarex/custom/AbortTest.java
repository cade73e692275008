/*
 * Checks that CopyAsset.Abort cuts short a copy already running from the expansion file. It then
 * checks that the copy is marked failed and that any later start, even of an APK asset, returns
 * false.
 */
package com.veldarex.custom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An Abort lasts for the whole process, so this class runs in a JVM of its own (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class AbortTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void abortStopsTheCopyAndEveryLaterStart() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // 16 << 20 gives 16,777,216 zero bytes, large enough that Abort, called at once, lands
        // before the copy can end, which the size check below relies on.
        CopyAssetTest.WriteExpansionFile(context, "big.bin", new byte[16 << 20]);

        assertTrue(CopyAsset.StartOBB(context, "big.bin", new File(tmp.getRoot(), "big.bin").getPath()));
        CopyAsset.Abort();
        CopyAssetTest.AwaitCopy();

        assertTrue(CopyAsset.HasFailed());
        assertTrue(CopyAsset.GetCopiedSize() < CopyAsset.GetFileSize());
        assertFalse(CopyAsset.StartAPK(context, "sample.txt", new File(tmp.getRoot(), "sample.txt").getPath()));
    }
}
