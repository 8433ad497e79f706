/*
 * Declares a disk cache addressed by string keys that stores text, bytes, stream contents or
 * objects, and can check, read, remove one entry or clear every entry.
 */
package com.aliyun.sdk.lighter.cache.disk.engine;

import java.io.ByteArrayOutputStream;

public interface IBHADiskCache {

    void init();

    void removeOneItemFromDisk(String key);

    void putContentToDiskCache(String key, String data);

    void putContentToDiskCache(String key, byte[] data);

    void putContentOutputStreamToDiskCache(String key, ByteArrayOutputStream out);

    void putContentObjectToDiskCache(String key, Object data);

    boolean checkExistFromDisk(String key);

    Object getContentObjectFromDisk(String key);

    String getContentFromDisk(String key);

    void clear();
}
