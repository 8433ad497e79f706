/*
 * Keeps an access-ordered LinkedHashMap of entries, mirrored on disk by value files and an
 * append-only journal. open replays the journal, or writes a fresh one when it is missing or
 * foreign, and then evicts down to maxSize. get, edit, remove and commit each change the map and
 * append a journal line. log rewrites the journal once redundant lines pile up. A write lands in
 * .tmp files and becomes visible only when commit renames them over the clean files. get, edit,
 * remove and flush throw IllegalStateException after close.
 */
package com.aliyun.sdk.lighter.cache.disk.engine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A disk cache bounded by bytes that drops the least recently used entries first. Each entry has
 * valueCount value files named after the MD5 of its key (so any key string is safe), and a journal
 * records every change, so the cache survives a reopen:
 * "CLEAN name len..." (committed), "DIRTY name" (edit begun), "REMOVE name", "READ name".
 */
public final class BHADiskLruCache {

    private static final String JOURNAL = "journal";
    private static final String MAGIC = "BHADiskLruCache";

    private final File directory;
    /**
     * Written into the journal header. A journal carrying another appVersion is treated as foreign
     * on open, and the directory is wiped.
     */
    private final int appVersion;
    private final int valueCount;
    /**
     * Limit in bytes on the summed value lengths. Eviction to this limit runs in open, after each
     * commit, in flush and in close.
     */
    private final long maxSize;
    /**
     * Entries by file name, least recently used first.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long size;
    /**
     * Counts journal lines beyond one per live entry; log uses it to decide when to rewrite the
     * journal.
     */
    private int redundantOps;
    private Writer journal;

    private BHADiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static BHADiskLruCache open(File dir, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be > 0");
        }
        BHADiskLruCache cache = new BHADiskLruCache(dir, appVersion, valueCount, maxSize);
        dir.mkdirs();
        File journalFile = new File(dir, JOURNAL);
        if (journalFile.exists()) {
            if (cache.readJournal(journalFile)) {
                // Appending (rather than rewriting) keeps the journal whole when another cache
                // object works on the same directory.
                cache.journal = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), StandardCharsets.UTF_8));
            } else {
                // A foreign journal deletes everything in the directory, subdirectories included,
                // not only the files this cache wrote.
                cache.entries.clear();
                deleteContents(dir);
            }
        }
        if (cache.journal == null) {
            cache.rebuildJournal();
        }
        // Evicts at once if the replayed sizes exceed maxSize, for example after a reopen with a
        // smaller limit.
        cache.trimToSize();
        return cache;
    }

    /**
     * False when the journal belongs to another format, app version or value count.
     */
    private boolean readJournal(File journalFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journalFile), StandardCharsets.UTF_8))) {
            // The header must match exactly, for example "BHADiskLruCache 3 2" for appVersion 3
            // with two values. An empty file also fails, because readLine returns null.
            if (!(MAGIC + " " + appVersion + " " + valueCount).equals(reader.readLine())) {
                return false;
            }
            String line;
            while ((line = reader.readLine()) != null) {
                redundantOps++;
                String[] parts = line.split(" ");
                // Lines without a name, such as a blank line or a truncated final line, are
                // skipped instead of failing the whole read.
                if (parts.length < 2) {
                    continue;
                }
                Entry entry = entries.get(parts[1]);
                if ("REMOVE".equals(parts[0])) {
                    entries.remove(parts[1]);
                } else if ("DIRTY".equals(parts[0]) && entry == null) {
                    entries.put(parts[1], new Entry(parts[1]));
                } else if ("CLEAN".equals(parts[0]) && parts.length == 2 + valueCount) {
                    if (entry == null) {
                        entries.put(parts[1], entry = new Entry(parts[1]));
                    }
                    for (int i = 0; i < valueCount; i++) {
                        entry.lengths[i] = Long.parseLong(parts[2 + i]);
                    }
                    entry.readable = true;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric length makes the whole journal count as foreign, so open wipes the
            // directory.
            return false;
        }
        // Entries never committed, or whose files are gone, are dropped.
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            // Only the first value file is checked on disk; the lengths still come from the
            // journal, not from the files.
            if (!entry.readable || !entry.cleanFile(0).exists()) {
                it.remove();
            } else {
                for (long length : entry.lengths) {
                    size += length;
                }
            }
        }
        // For example, 10 replayed lines that leave 3 live entries give 7 redundant operations.
        redundantOps -= entries.size();
        return true;
    }

    private synchronized void rebuildJournal() throws IOException {
        if (journal != null) {
            journal.close();
        }
        // The journal is written to a temp file and then renamed over the old one, so an
        // interrupted write leaves the current journal whole.
        File tmp = new File(directory, JOURNAL + ".tmp");
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {
            writer.write(MAGIC + " " + appVersion + " " + valueCount + "\n");
            for (Entry entry : entries.values()) {
                // A committed entry that is being edited gets both its CLEAN line and a DIRTY
                // line. An uncommitted entry gets only the DIRTY line.
                writer.write((entry.readable ? entry.cleanLine() : "") + (entry.editor != null ? "DIRTY " + entry.name + "\n" : ""));
            }
        }
        if (!tmp.renameTo(new File(directory, JOURNAL))) {
            throw new IOException("cannot write journal in " + directory);
        }
        journal = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(directory, JOURNAL), true), StandardCharsets.UTF_8));
        redundantOps = 0;
    }

    private void log(String line) throws IOException {
        journal.write(line);
        journal.flush();
        // DIRTY lines are neither counted nor able to trigger a rewrite, because of the
        // short-circuit. A rewrite needs at least 2000 redundant lines and no fewer than the
        // number of live entries. For example, 2500 redundant lines with 3000 entries still waits.
        if (!line.startsWith("DIRTY") && ++redundantOps >= 2000 && redundantOps >= entries.size()) {
            rebuildJournal();
        }
    }

    /**
     * The committed values of the key, or null.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        Entry entry = entries.get(fileName(key));
        // A key being written for the first time is already in the map but stays unreadable until
        // it is committed.
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.cleanFile(i));
            }
        } catch (IOException e) {
            // If any value file fails to open, the streams opened so far are closed and the lookup
            // reads as a miss. The entry itself is kept.
            for (InputStream in : ins) {
                if (in != null) {
                    in.close();
                }
            }
            return null;
        }
        // The READ line only records the access in the journal. The access-ordered map lookup
        // above has already made the entry the most recently used.
        log("READ " + entry.name + "\n");
        // The caller owns the streams and must close them. The lengths are copied, so later
        // commits do not change them.
        return new Snapshot(ins, entry.lengths.clone());
    }

    /**
     * An editor for the key. An earlier editor of the same key that was never committed is
     * dropped, so a failed write cannot lock the key.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        String name = fileName(key);
        Entry entry = entries.get(name);
        if (entry == null) {
            entries.put(name, entry = new Entry(name));
        }
        // Replacing the editor makes any older Editor of this entry throw on its next
        // newOutputStream or commit.
        entry.editor = new Editor(entry);
        log("DIRTY " + name + "\n");
        return entry.editor;
    }

    private synchronized void completeEdit(Editor editor) throws IOException {
        Entry entry = editor.entry;
        if (entry.editor != editor) {
            throw new IllegalStateException("edit was replaced or closed");
        }
        entry.editor = null;
        boolean complete = true;
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.dirtyFile(i);
            // Only values written in this edit replace their clean file; indices left unwritten
            // keep their old file and length.
            if (dirty.exists()) {
                File clean = entry.cleanFile(i);
                clean.delete();
                dirty.renameTo(clean);
                // size changes by the difference. For example, a 100-byte value rewritten as 40
                // bytes lowers size by 60.
                size += clean.length() - entry.lengths[i];
                entry.lengths[i] = clean.length();
            }
            // Every index needs a clean file after the swap. A first edit that writes only some
            // indices therefore removes the whole entry.
            complete &= entry.cleanFile(i).exists();
        }
        if (complete) {
            entry.readable = true;
            log(entry.cleanLine());
        } else {
            removeEntry(entry);
        }
        // Eviction goes least recently used first, so it can remove the entry just committed if
        // that entry alone still exceeds maxSize.
        trimToSize();
    }

    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Entry entry = entries.get(fileName(key));
        // An entry with an open editor is not removed, and the call returns false.
        if (entry == null || entry.editor != null) {
            return false;
        }
        removeEntry(entry);
        return true;
    }

    /**
     * Subtracts the recorded lengths whether or not the files were still present, which keeps size
     * consistent with the map.
     */
    private void removeEntry(Entry entry) throws IOException {
        for (int i = 0; i < valueCount; i++) {
            entry.cleanFile(i).delete();
            entry.dirtyFile(i).delete();
            size -= entry.lengths[i];
        }
        entries.remove(entry.name);
        log("REMOVE " + entry.name + "\n");
    }

    /**
     * Whether the key has committed values; throws nothing.
     */
    public synchronized boolean exist(String key) {
        Entry entry = journal == null ? null : entries.get(fileName(key));
        // The map lookup marks the entry as recently used, just as get does, but no READ line is
        // logged. Only the first value file is checked on disk.
        return entry != null && entry.readable && entry.cleanFile(0).exists();
    }

    private void trimToSize() throws IOException {
        // Iterates over a copy because removeEntry changes the map; the least recently used
        // entries come first.
        Iterator<Entry> it = new ArrayList<>(entries.values()).iterator();
        // Entries under edit are skipped, so size can stay above maxSize when only edited entries
        // remain.
        while (size > maxSize && it.hasNext()) {
            Entry entry = it.next();
            if (entry.editor == null) {
                removeEntry(entry);
            }
        }
    }

    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
        journal.flush();
    }

    public synchronized boolean isClosed() {
        return journal == null;
    }

    public synchronized void close() throws IOException {
        if (journal == null) {
            return;
        }
        for (Entry entry : new ArrayList<>(entries.values())) {
            // An edit still open at close is abandoned. A committed entry keeps its old values,
            // while a never-committed entry is removed.
            if (entry.editor != null) {
                entry.editor = null;
                if (entry.readable) {
                    entry.dirtyFile(0).delete();
                } else {
                    removeEntry(entry);
                }
            }
        }
        trimToSize();
        journal.close();
        journal = null;
    }

    public void delete() throws IOException {
        close();
        deleteContents(directory);
    }

    private void checkNotClosed() {
        if (journal == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Always 32 lowercase hex characters, so keys containing spaces or slashes still give
     * single-token journal names and flat file names.
     */
    private static String fileName(String key) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Entry {
        final String name;
        final long[] lengths = new long[valueCount];
        boolean readable;
        Editor editor;

        Entry(String name) {
            this.name = name;
        }

        /**
         * For an entry named "ab", value 0 is the file "ab.0", and the file "ab.0.tmp" while it is
         * being written.
         */
        File cleanFile(int i) {
            return new File(directory, name + "." + i);
        }

        File dirtyFile(int i) {
            return new File(directory, name + "." + i + ".tmp");
        }

        String cleanLine() {
            StringBuilder sb = new StringBuilder("CLEAN ").append(name);
            for (long length : lengths) {
                sb.append(' ').append(length);
            }
            return sb.append('\n').toString();
        }
    }

    /**
     * The values of an entry as they were when get was called.
     */
    public static final class Snapshot {
        private final InputStream[] ins;
        private final long[] lengths;

        private Snapshot(InputStream[] ins, long[] lengths) {
            this.ins = ins;
            this.lengths = lengths;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public long getLength(int index) {
            return lengths[index];
        }
    }

    /**
     * Writes new values of an entry; they replace the old ones on commit.
     */
    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (BHADiskLruCache.this) {
                // Checked under the cache lock, so a concurrent edit or close cannot interleave
                // between the check and the file open.
                if (entry.editor != this) {
                    throw new IllegalStateException("edit was replaced or closed");
                }
                directory.mkdirs();
                // Each call truncates the dirty file, so writing the same index twice keeps only
                // the bytes from the last stream.
                return new FileOutputStream(entry.dirtyFile(index));
            }
        }

        public void commit() throws IOException {
            completeEdit(this);
        }
    }
}
