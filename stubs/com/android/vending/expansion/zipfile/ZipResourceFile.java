/*
 * Stand-in for the expansion-file zip library (com.android.vending.expansion.zipfile), which no
 * registry serves: only the members that CopyAsset calls, written from those calls, over
 * commons-compress, which gives an entry's data offset.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile
{
    private static class Entry
    {
        final File file;
        final ZipFile zip;
        final ZipArchiveEntry entry;

        Entry(File file, ZipFile zip, ZipArchiveEntry entry)
        {
            this.file = file;
            this.zip = zip;
            this.entry = entry;
        }
    }

    private final Map<String, Entry> mEntries = new HashMap<>();

    /** Adds the entries of one zip; each stands over an entry of the same name added before. */
    void addPatchFile(File file) throws IOException
    {
        ZipFile zip = ZipFile.builder().setFile(file).get();
        for(ZipArchiveEntry entry : Collections.list(zip.getEntries()))
        {
            mEntries.put(entry.getName(), new Entry(file, zip, entry));
        }
    }

    /** The entry's bytes as they lie in its zip; null when there is no such entry or it is compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException
    {
        Entry e = mEntries.get(assetPath);
        if(e == null || e.entry.getMethod() != ZipArchiveEntry.STORED)
        {
            return null;
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, e.entry.getDataOffset(), e.entry.getSize());
    }

    /** The entry's bytes, or null when there is no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException
    {
        Entry e = mEntries.get(assetPath);
        return e == null ? null : e.zip.getInputStream(e.entry);
    }
}
