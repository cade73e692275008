/*
 * Checks Custom's logging and device queries under Robolectric. DumpDirectory walks a two-level
 * tree and logs under the tag Custom, while the version, permission and power-save getters read
 * the emulated device. Logged collects the messages for one tag so tests can assert on exact
 * lines.
 */
package com.veldarex.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    static List<String> Logged(String tag)
    {
        List<String> messages = new ArrayList<>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void dumpDirectoryLogsEachLevelWithCounts() throws Exception
    {
        File root = tmp.newFolder("root");
        File top = new File(root, "top.txt");
        top.createNewFile();
        File sub = new File(root, "sub");
        sub.mkdir();
        File deep = new File(sub, "deep.txt");
        deep.createNewFile();

        assertTrue(Custom.DumpDirectory(root.getPath(), "tree"));

        List<String> logged = Logged("Custom");
        // The header line comes first. Each entry then gets one more space of indent per level,
        // subfolders get a plus sign, and each folder ends with its own file and directory counts,
        // the root's counts coming last.
        assertEquals("DumpDirectory 'tree' ("+root.getPath()+")", logged.get(0));
        assertTrue(logged.contains("  "+top.getPath()));
        assertTrue(logged.contains(" +sub"));
        assertTrue(logged.contains("   "+deep.getPath()));
        assertTrue(logged.contains("  1 file(s), 0 directories."));
        assertEquals(" 1 file(s), 1 directories.", logged.get(logged.size() - 1));

        // A null directory returns false instead of throwing; the cast picks the File overload
        // over the String one.
        assertFalse(Custom.DumpDirectory((File)null, "none"));
    }

    @Test
    public void reportsVersionPermissionsAndPowerSave()
    {
        // 35 is the SDK level Robolectric emulates for this run.
        assertEquals(35, Custom.GetAndroidVersion());
        assertEquals("android.permission.WAKE_LOCK", Custom.GetUserPermissions(context));

        assertFalse(Custom.IsPowerSaveMode(context));
        // Setting the shadow PowerManager's flag turns the result to true, so the value is not
        // kept from the first call.
        shadowOf((PowerManager)context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertTrue(Custom.IsPowerSaveMode(context));
    }

    @Test
    public void dumpInfoLogsVersionPermissionsAndPowerSave()
    {
        assertTrue(Custom.DumpInfo(context));

        List<String> logged = Logged("Custom");
        assertTrue(logged.contains("DumpInfo AndroidVersion=35"));
        assertTrue(logged.contains("DumpInfo UserPermissions='android.permission.WAKE_LOCK'"));
        assertTrue(logged.contains("DumpInfo PowerSaveMode=false"));
    }
}
