/*
 * Stores strings, byte arrays, buffered byte streams and serialized objects in a size-bounded disk
 * cache, one value per key, and reads them back as strings, objects or concatenated bytes. Every
 * operation runs under one monitor, mDiskCacheLock, so the cache handle and the startup flag are
 * seen consistently across threads. init() must run once, off the main thread, before reads return
 * data. Read methods block until init() has finished, while writes that arrive earlier are skipped
 * because the handle is still null. clear() deletes the files and re-runs init(), and close()
 * drops the handle so a later init() can reopen it.
 */
package com.aliyun.sdk.lighter.cache.disk.engine;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.utils.BHALogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.List;

public class BHADiskLruCacheManager implements IBHADiskCache {

    private static final String TAG = "BHADiskLruCacheManager";

    /**
     * The default budget in bytes: 10 * 1024 * 1024 = 10,485,760. It is also the free-space
     * threshold that init() checks before opening the cache.
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
    /**
     * The only value slot used. Every write goes to slot 0, and every read and length query looks
     * at slot 0.
     */
    private static final int DISK_CACHE_INDEX = 0;

    /**
     * Stays null until init() succeeds, and goes back to null after clear() or close(). Each
     * operation checks for null first and does nothing when it finds it.
     */
    private BHADiskLruCache mDiskLruCache;

    private DiskCacheParams mCacheParams;
    /**
     * Guards mDiskLruCache and mDiskCacheStarting, and serves as the wait/notify monitor that lets
     * readers block until init() has finished.
     */
    private final Object mDiskCacheLock = new Object();
    /**
     * Starts true so that readers arriving before the first init() wait rather than treating the
     * cache as empty. init() is the only place that sets it back to false.
     */
    private boolean mDiskCacheStarting = true;

    /**
     * Creates a disk cache manager for the given cache directory name.
     */
    public BHADiskLruCacheManager(Context context, String uniqueName) {
        // Only the target directory and the size are fixed here. No disk access happens until
        // init() is called.
        mCacheParams = new DiskCacheParams(context, uniqueName);
    }

    /**
     * Sets disk cache size.
     */
    public void setDiskCacheSize(int size) {
        // The new size takes effect only at the next open in init(). A cache that is already open
        // keeps the size it was opened with.
        if (mCacheParams != null) {
            mCacheParams.setDiskCacheSize(size);
        }
    }

    /**
     * Initializes the disk cache.  Note that this includes disk access so this should not be
     * executed on the main/UI thread.
     */
    @Override
    public void init() {
        synchronized (mDiskCacheLock) {
            // Reopens only when there is no handle or the existing handle is closed, so calling
            // init() again on a live cache does nothing.
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                File diskCacheDir = mCacheParams.diskCacheDir;
                // diskCacheDir is set to null after a failed open. That makes every later init()
                // skip opening, and the handle stays null.
                if (diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    // Opens only if the partition has more free bytes than the budget. With the 10
                    // MB default, 10,485,760 free bytes or fewer leaves the handle null and turns
                    // every later put and get into a no-op.
                    if (getUsableSpace(diskCacheDir) > mCacheParams.diskCacheSize) {
                        try {
                            mDiskLruCache = BHADiskLruCache.open(diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
                            ALog.i(TAG, "Disk cache initialized");
                        } catch (final IOException e) {
                            mCacheParams.diskCacheDir = null;
                            ALog.i(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            // This runs whether or not the open succeeded, so waiting readers are released even
            // when no cache is available. They then see a null handle and return null or false.
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    @Override
    public void removeOneItemFromDisk(String key) {
        // Takes the lock but does not wait for startup. Before init() the handle is null and the
        // call returns silently. An IOException from the removal is printed, not rethrown.
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.remove(key);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds a String value to the disk cache.
     */
    @Override
    public void putContentToDiskCache(final String key, final String data) {
        if (data == null || key == null) {
            return;
        }

        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                OutputStream out = null;
                try {
                    BHADiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    // First write wins: a non-null snapshot counts as an existing entry, so the
                    // new data is dropped and the stored value stays unchanged.
                    if (snapshot == null) {
                        final BHADiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            // Uses the platform default charset. getContentFromDisk(String)
                            // decodes with the same default through InputStreamReader, so text
                            // round-trips on the same device.
                            OutputStreamWriter writer = new OutputStreamWriter(out);

                            writer.write(data);
                            writer.flush();
                            // The commit happens after flush, so the writer's buffered characters
                            // reach the entry's stream before it is finalized. If write or flush
                            // throws, commit is skipped.
                            editor.commit();
                            writer.close();
                            out.close();
                        }
                    } else {
                        //尝试去读,没有会自动走exception
                        InputStream inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        //假如能走到这里,说明是存进去过的,先把可读流关闭
                        inputStream.close();
                    }
                } catch (final IOException e) {
                    ALog.i(TAG, "addBitmapToCache - " + e);
                } catch (Exception e) {
                    // A broad catch, so any failure during the write is only logged and never
                    // reaches the caller.
                    ALog.i(TAG, "addBitmapToCache - " + e);
                } finally {
                    // A second close of out after the normal path is harmless for Java streams.
                    // The close matters when an exception skipped the normal one.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public void putContentToDiskCache(final String key, final byte[] data) {
        if (data == null || key == null) {
            return;
        }

        synchronized (mDiskCacheLock) {

            if (mDiskLruCache != null) {
                OutputStream out = null;
                try {
                    BHADiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    // Same first-write-wins rule as the String variant: an existing key keeps its
                    // old bytes.
                    if (snapshot == null) {
                        final BHADiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            out.write(data);

                            out.flush();
                            // The raw bytes are written and flushed before the commit, so an empty
                            // array still commits an entry of length zero.
                            editor.commit();
                            out.close();
                        }
                    } else {
                        //尝试去读,没有会自动走exception
                        InputStream inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        //假如能走到这里,说明是存进去过的,先把可读流关闭
                        inputStream.close();
                    }
                } catch (final IOException e) {
                    ALog.i(TAG, "addBitmapToCache - " + e);
                } catch (Exception e) {
                    ALog.i(TAG, "addBitmapToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public void putContentOutputStreamToDiskCache(String key, ByteArrayOutputStream out) {
        if (out == null || key == null) {
            return;
        }

        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                OutputStream objectOutputStream = null;
                try {
                    BHADiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot == null) {
                        final BHADiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            objectOutputStream = editor.newOutputStream(DISK_CACHE_INDEX);
                            // Copies the stream's whole buffer at this moment, so bytes written to
                            // the stream after this call are not cached.
                            objectOutputStream.write(out.toByteArray());
                            // The stream is closed before the commit here, while the byte[]
                            // variant commits first and closes afterwards.
                            objectOutputStream.close();
                            editor.commit();
                        }
                    } else {
                        //尝试去读,没有会自动走exception
                        InputStream inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        //假如能走到这里,说明是存进去过的,先把可读流关闭
                        inputStream.close();
                    }
                } catch (final IOException e) {
                    ALog.i(TAG, "Add Bytes Out Cache " + e);
                } catch (Exception e) {
                    ALog.i(TAG, "Add Bytes Out Cache " + e);
                } finally {
                    try {
                        if (objectOutputStream != null) {
                            objectOutputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public void putContentObjectToDiskCache(final String key, final Object data) {
        if (data == null || key == null) {
            return;
        }

        synchronized (mDiskCacheLock) {

            if (mDiskLruCache != null) {
                OutputStream out = null;
                try {
                    BHADiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot == null) {
                        final BHADiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            // Java serialization: data must implement Serializable. Otherwise
                            // writeObject throws NotSerializableException, an IOException that is
                            // logged, and the commit is skipped.
                            ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
                            objectOutputStream.writeObject(data);
                            objectOutputStream.close();
                            editor.commit();
                        }
                    } else {
                        //尝试去读,没有会自动走exception
                        InputStream inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        //假如能走到这里,说明是存进去过的,先把可读流关闭
                        inputStream.close();
                    }
                } catch (final IOException e) {
                    ALog.i(TAG, "addBitmapToCache - " + e);
                } catch (Exception e) {
                    ALog.i(TAG, "addBitmapToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public boolean checkExistFromDisk(final String key) {
        // Wait for disk cache to initialize
        synchronized (mDiskCacheLock) {
            // Loops instead of waiting once, so a spurious wakeup does not let the check run
            // before init() has cleared the flag.
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting. If init() has not finished,
                    // the handle is usually still null and the method returns false.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (mDiskLruCache != null) {
                // A null or empty key is answered with false without touching the cache.
                if (!TextUtils.isEmpty(key)) {
                    return mDiskLruCache.exist(key);
                }
            }
        }
        return false;
    }

    /**
     * Get an Object from the disk cache.
     *
     * @param key The unique identifier for the object
     * @return The object or null if not found
     */
    @Override
    public Object getContentObjectFromDisk(final String key) {
        synchronized (mDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (mDiskLruCache != null) {
                Object object = null;
                InputStream input = null;
                ObjectInputStream innerStream = null;
                try {

                    // A null key is passed straight to the cache here, unlike in
                    // checkExistFromDisk. Any IOException this raises is logged and the method
                    // returns null.
                    final BHADiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        ALog.i(TAG, "Disk cache hit");
                        input = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (input != null) {
                            innerStream = new ObjectInputStream(input);
                            // Reads exactly one serialized object. A class missing on this side
                            // raises ClassNotFoundException, which is printed, and the method
                            // returns null.
                            object = innerStream.readObject();
                        }
                    }
                } catch (final IOException e) {
                    ALog.i(TAG, "getBitmapFromDiskCache - " + e);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closes the object stream first and then the raw input. Closing an
                        // already closed stream again is allowed.
                        if (innerStream != null) {
                            innerStream.close();
                        }

                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                    }
                }
                return object;
            }
            return null;
        }
    }

    /**
     * Reads the entries for all given keys from the disk cache, one after another.
     *
     * @param keys The unique identifiers of the entries
     * @return The concatenated content, or null if any key is missing or reading fails
     */
    public ByteArrayOutputStream getContentFromDisk(final List<String> keys) {
        synchronized (mDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Set by a missing key or by any read error. Either one turns the whole result into
            // null, so callers never get part of the list's data.
            boolean notFoundAny = false;
            if (mDiskLruCache != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream input = null;

                try {
                    // An empty list runs no iterations and returns an empty but non-null stream.
                    for (String key : keys) {
                        ALog.i(TAG, "Disk cache get snapshot start");
                        final BHADiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                        ALog.i(TAG, "Disk cache get snapshot end");
                        if (snapshot == null) {
                            ALog.i(TAG, "Disk cache not hit");
                            notFoundAny = true;
                            // Stops at the first missing key. Entries before it were already
                            // copied into out, but that data is discarded because null is
                            // returned.
                            break;
                        }

                        ALog.i(TAG, "Disk cache hit");
                        input = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (input != null) {
                            // Sizes the buffer to the entry's stored length, so a typical entry is
                            // read in one pass: a 4096-byte entry gets a 4096-byte buffer. The
                            // value is cast to int.
                            int length = (int) snapshot.getLength(DISK_CACHE_INDEX);
                            //假如长度有问题,就随便给个
                            if (length <= 0) {
                                // A non-positive length, such as an empty entry, falls back to a
                                // 1024-byte buffer. The loop below still reads until end of
                                // stream, so only the number of passes changes.
                                length = 1024;
                            }
                            byte[] buffer = new byte[length];
                            int pos = 0;
                            ALog.i(TAG, "Disk cache read start");
                            // Appends each entry in list order. For keys [a, b] holding 3 and 5
                            // bytes, out ends up with 8 bytes: a's 3 bytes followed by b's 5.
                            while ((pos = input.read(buffer)) != -1) {
                                out.write(buffer, 0, pos);
                            }
                            input.close();
                            ALog.i(TAG, "Disk cache read end");
                        }
                    }
                } catch (final IOException e) {
                    ALog.i(TAG, "getBitmapFromDiskCache - " + e);
                    notFoundAny = true;
                } finally {
                    try {
                        if (input != null) {
                            // Closes the last stream opened if an exception cut the loop short.
                            // After a normal pass it is already closed.
                            input.close();
                        }
                    } catch (IOException e) {
                    }
                }
                // The stream is returned without being closed, and calling toByteArray() on it
                // gives the concatenated bytes.
                return notFoundAny ? null : out;
            }
            return null;
        }
    }

    @Override
    public String getContentFromDisk(final String key) {
        synchronized (mDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Besides restoring the interrupt flag as the other readers do, this variant
                    // also prints and logs the interruption.
                    BHALogUtils.loge(TAG, e.getLocalizedMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            String text = null;
            if (mDiskLruCache != null) {
                InputStream input = null;
                StringWriter out = null;
                InputStreamReader in = null;

                try {
                    final BHADiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        ALog.i(TAG, "Disk cache hit");
                        input = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (input != null) {
                            in = new InputStreamReader(input);
                            out = new StringWriter();
                            int pos = 0;
                            // The entry's byte length is used as the char buffer size. Decoding
                            // never yields more chars than bytes, so a single read can normally
                            // hold the whole entry.
                            int length = (int) snapshot.getLength(DISK_CACHE_INDEX);
                            //假如长度有问题,就随便给个
                            if (length <= 0) {
                                length = 1024;
                            }
                            char[] buffer = new char[length];
                            while ((pos = in.read(buffer)) != -1) {
                                out.write(buffer, 0, pos);
                            }
                            in.close();

                            // Set only after a full read, so a failure part-way through leaves
                            // text null instead of a truncated string.
                            text = out.toString();
                        }
                    }
                } catch (final IOException e) {
                    ALog.i(TAG, "getBitmapFromDiskCache - " + e);
                } finally {
                    try {
                        if (input != null) {
                            // Closes the raw input before the reader. A second close on either
                            // stream is allowed.
                            input.close();
                        }

                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // Returns null when the key is absent, when the snapshot has no stream, or when an
                // IOException occurs.
                return text;
            }
            return null;
        }
    }

    /**
     * Clears the disk cache.
     */
    @Override
    public void clear() {
        synchronized (mDiskCacheLock) {
            // Only an open cache is cleared. A null or closed handle is left alone, and init() is
            // not called.
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                // Setting the flag while still holding the lock means no reader can run until the
                // nested init() clears it again. Monitors are re-entrant, so the synchronized
                // block inside init() does not deadlock.
                mDiskCacheStarting = true;
                try {
                    mDiskLruCache.delete();
                    ALog.i(TAG, "Disk cache cleared");
                } catch (IOException e) {
                    ALog.i(TAG, "clearCache - " + e);
                }
                // The handle is dropped even when delete failed, so init() opens a new cache over
                // the same directory with the current size.
                mDiskLruCache = null;
                init();
            }
        }
    }

    /**
     * Flushes the disk cache. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    public void flush() {
        // Does not wait for startup. Before init() finishes the handle is null and nothing is
        // flushed.
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                    ALog.i(TAG, "Disk cache flushed");
                } catch (IOException e) {
                    ALog.i(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    // The handle is set to null only after a successful close. If close throws,
                    // the reference stays, and init() reopens only once isClosed() reports true.
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                        mDiskLruCache = null;
                        ALog.i(TAG, "Disk cache closed");
                    }
                } catch (IOException e) {
                    ALog.i(TAG, "close - " + e);
                }
            }
        }
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class DiskCacheParams {
        /**
         * A public field: init() sets it to null after a failed open, which turns off any later
         * attempt to open.
         */
        public File diskCacheDir;
        /**
         * Starts at DEFAULT_DISK_CACHE_SIZE and is changed only through setDiskCacheSize with a
         * positive value.
         */
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;

        //硬盘缓存
        public DiskCacheParams(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /**
         * Sets disk cache size.
         */
        public void setDiskCacheSize(int size) {
            // Zero and negative sizes are ignored, so the previous budget, 10 MB by default, stays
            // in force.
            if (size > 0) {
                diskCacheSize = size;
            }
        }

        /**
         * Prefers external storage when it is mounted or cannot be removed, and uses the app's
         * internal cache directory otherwise. A uniqueName of "img" gives <cachePath>/img.
         */
        File getDiskCacheDir(Context context, String uniqueName) {
            // Check if media is mounted or storage is built-in, if so, try and use external cache dir
            // otherwise use internal cache dir
            final String cachePath =
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                            !isExternalStorageRemovable() ? getExternalCacheDir(context).getPath() :
                            context.getCacheDir().getPath();

            return new File(cachePath + File.separator + uniqueName);
        }

        /**
         * Get the app's external cache directory, falling back to a path built on external storage.
         *
         * @param context The context to use
         * @return The cache dir
         */
        File getExternalCacheDir(Context context) {
            // The platform returns null when external storage cannot be used. The fallback then
            // builds the conventional per-package cache path under the external storage root.
            File dir = context.getExternalCacheDir();
            if (dir == null) {
                String packageName = context.getPackageName();
                dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + packageName + "/cache/");
            }
            return dir;
        }

        boolean isExternalStorageRemovable() {
            // Thin wrapper around the platform query, used in getDiskCacheDir to choose between
            // external and internal storage.
            return Environment.isExternalStorageRemovable();
        }
    }

    private long getUsableSpace(File path) {
        // Bytes available to this process on the partition that holds the path. init() compares
        // this against the cache budget.
        return path.getUsableSpace();
    }
}
