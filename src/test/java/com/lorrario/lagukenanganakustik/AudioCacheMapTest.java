/*
 * Checks AudioCacheMap under Robolectric through its public calls: eviction past the capacity
 * given to the constructor, with file deletion reported to the constructor's callback, then status
 * notifications and mergeFrom.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pastItsSizeTheLeastRecentlyUsedUnpinnedItemGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<String>();
        // Room for two items; the callback records each removal as the URI and whether its file
        // was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, ok) -> deleted.add(fromUri + " " + ok));
        File pinnedFile = folder.newFile("pinned.mp3");
        File oldFile = folder.newFile("old.mp3");
        map.setPath("pinned", pinnedFile.getPath());
        map.setPinned("pinned", true);
        map.setPath("old", oldFile.getPath());

        // A third item exceeds the capacity of 2. "pinned" must stay, so "old", the least recently
        // used unpinned item, leaves the map and its file is deleted.
        map.setStatus("new", CacheItem.CacheStatus.QUEUED);

        assertTrue(map.contains("pinned"));
        assertFalse(map.contains("old"));
        assertTrue(map.contains("new"));
        assertFalse(oldFile.exists());
        assertTrue(pinnedFile.exists());
        assertEquals(List.of("old true"), deleted);
    }

    @Test
    public void everyStatusChangeTellsTheListenerAndAMergeTakesTheOtherItems() {
        List<String> changes = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.statusListener = (fromUri, status) -> changes.add(fromUri + " " + status);
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        // The same status set twice notifies only once, so two changes are recorded in all.
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setSizeAndStatus("a", 10, CacheItem.CacheStatus.DOWNLOADING);

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setSizeAndStatus("a", 20, CacheItem.CacheStatus.DOWNLOADED);
        other.setPinned("b", true);
        // The assertion below shows the merge adds no listener call, while "a" takes the other
        // map's size of 20.
        map.mergeFrom(other);

        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), changes);
        assertEquals(20, map.getItem("a").size);
        // "b" was only pinned in the other map, yet it counts as downloaded once merged.
        assertTrue(map.isDownloaded("b"));
    }
}
