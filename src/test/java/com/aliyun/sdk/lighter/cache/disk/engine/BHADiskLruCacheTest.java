/*
 * Tests the disk cache at two levels: the manager's string, stream and existence calls, and the
 * raw cache's edit and commit rules. Managers open under the name test with a size limit of 100,
 * so each reopen in a test sees what the last one wrote, and a third 40-character value forces an
 * eviction. Reads on closed or never-initialised managers run on a helper thread that fails the
 * test if the call still waits after five seconds.
 */
package com.aliyun.sdk.lighter.cache.disk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The disk cache the prefetch and offline-resource managers keep their entries in.
 */
@RunWith(RobolectricTestRunner.class)
public class BHADiskLruCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static BHADiskLruCacheManager open() {
        // Each call makes a new manager over the same name, so it reopens the earlier files.
        BHADiskLruCacheManager cache = new BHADiskLruCacheManager(RuntimeEnvironment.getApplication(), "test");
        cache.setDiskCacheSize(100);
        cache.init();
        return cache;
    }

    @Test
    public void keepsReturnsEvictsAndRemovesAcrossReopen() {
        // A key holding /, ? and * must still be stored and found: devicesABC/?*ABC/?*ABC/?*.
        String a = "devices" + "ABC/?*".repeat(3);
        BHADiskLruCacheManager cache = open();
        cache.putContentToDiskCache(a, "a".repeat(40));
        cache.putContentToDiskCache("b", "b".repeat(40));
        // A put for a key already present keeps the first value: after the reopen, b still reads
        // 40 b's.
        cache.putContentToDiskCache("b", "new");
        cache.close();

        cache = open();
        assertEquals("a".repeat(40), cache.getContentFromDisk(a));
        assertEquals("b".repeat(40), cache.getContentFromDisk("b"));
        // Reading a leaves b least recently used; adding c brings the total to 40 + 40 + 40 = 120,
        // over 100, so b is evicted.
        cache.getContentFromDisk(a);
        cache.putContentToDiskCache("c", "c".repeat(40));
        assertFalse(cache.checkExistFromDisk("b"));
        // The removal must persist: after the reopen, a is gone, b stays evicted and c remains.
        cache.removeOneItemFromDisk(a);
        cache.close();

        cache = open();
        assertFalse(cache.checkExistFromDisk(a));
        assertNull(cache.getContentFromDisk("b"));
        assertEquals("c".repeat(40), cache.getContentFromDisk("c"));
    }

    @Test
    public void listReaderGivesTheStoredBytesAndLeavesNoFileOpen() {
        BHADiskLruCacheManager cache = open();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write('x');
        // One byte x is stored, then read 50 times in one list call, giving 50 x's.
        cache.putContentOutputStreamToDiskCache("bytes", bytes);
        // Counts open descriptors through /proc/self/fd; fewer than 10 new ones after 50 reads
        // means each stream was closed.
        int openFiles = new File("/proc/self/fd").list().length;
        assertEquals("x".repeat(50), cache.getContentFromDisk(Collections.nCopies(50, "bytes")).toString());
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
        cache.close();
        // Once the cache is closed, a list read gives null.
        assertNull(cache.getContentFromDisk(Collections.singletonList("bytes")));
    }

    @Test
    public void readersStopWaitingWhenClearedClosedOrInterrupted() throws Exception {
        BHADiskLruCacheManager closed = open();
        closed.close();
        // A clear after close must not make the following read hang; that read returns null.
        closed.clear();
        assertNull(runOnThread(false, () -> closed.getContentFromDisk("k"))[0]);

        BHADiskLruCacheManager starting = new BHADiskLruCacheManager(RuntimeEnvironment.getApplication(), "test");
        // A manager never given init: each read, started on an already interrupted thread, must
        // return null and leave the interrupt flag set. A false from checkExistFromDisk is mapped
        // to null so the same check applies.
        List<Callable<Object>> reads = Arrays.asList(() -> starting.checkExistFromDisk("k") ? true : null,
                () -> starting.getContentFromDisk("k"), () -> starting.getContentFromDisk(Collections.singletonList("k")),
                () -> starting.getContentObjectFromDisk("k"));
        for (Callable<Object> read : reads) {
            Object[] done = runOnThread(true, read);
            assertNull(done[0]);
            assertEquals(true, done[1]);
        }
    }

    /**
     * Runs the call on a daemon thread, interrupted first when asked, and gives its result and
     * whether the thread is still interrupted; fails if the call still waits after 5 s.
     */
    private static Object[] runOnThread(boolean interrupt, Callable<Object> call) throws Exception {
        // done[0] gets the result or the thrown exception, done[1] the interrupt flag after the
        // call.
        Object[] done = new Object[2];
        Thread thread = new Thread(() -> {
            if (interrupt) {
                Thread.currentThread().interrupt();
            }
            try {
                done[0] = call.call();
            } catch (Exception e) {
                done[0] = e;
            }
            done[1] = Thread.currentThread().isInterrupted();
        });
        // Daemon, so a call that never returns does not keep the JVM alive after the assertion
        // fails.
        thread.setDaemon(true);
        thread.start();
        thread.join(5000);
        assertFalse("still waiting", thread.isAlive());
        return done;
    }

    @Test
    public void unfinishedEditsDoNotLockOrSurviveAKey() throws Exception {
        File dir = tmp.newFolder();
        BHADiskLruCache cache = BHADiskLruCache.open(dir, 1, 1, 1000);
        // An edit that is never committed stores nothing and does not block the next edit of the
        // same key.
        cache.edit("k").newOutputStream(0).write('x');
        assertNull(cache.get("k"));
        BHADiskLruCache.Editor editor = cache.edit("k");
        editor.newOutputStream(0).write('v');
        editor.commit();
        // Uncommitted edits over the committed k and the new n: after the reopen, k still reads v
        // and n does not exist.
        cache.edit("k").newOutputStream(0).write('y');
        cache.edit("n").newOutputStream(0).write('n');
        cache.close();

        cache = BHADiskLruCache.open(dir, 1, 1, 1000);
        try (InputStream in = cache.get("k").getInputStream(0)) {
            assertEquals('v', in.read());
        }
        assertFalse(cache.exist("n"));
        cache.close();
        // k outlives another reopen with the same arguments, but opening with 2 as the second
        // argument finds it gone.
        assertTrue(BHADiskLruCache.open(dir, 1, 1, 1000).exist("k"));
        assertFalse(BHADiskLruCache.open(dir, 2, 1, 1000).exist("k"));
    }
}
