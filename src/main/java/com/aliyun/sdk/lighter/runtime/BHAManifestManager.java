/*
 * Turns a page address into its manifest address, requests manifests through the global network
 * handler, and keeps loaded manifests in a map keyed by each manifest's hash code. fetchManifest
 * and loadManifest both use parseManifestUri, which derives .../offlineapp/<appId>/manifest.json
 * from a page path. loadManifest prefers valid content from the manifest cache over the text it is
 * given. Callers keep the int key that loadManifest returns and pass it to getManifest, and later
 * to onDestroy, which removes the entry and destroys the manifest. The map is a plain HashMap
 * shared by all callers of the singleton.
 */
package com.aliyun.sdk.lighter.runtime;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;

import java.util.HashMap;
import java.util.Map;

public class BHAManifestManager {

    private static final String TAG = "BHAManifestManager";
    /**
     * Created lazily by getInstance; volatile so that the double-checked lock publishes a fully
     * built instance.
     */
    private static volatile BHAManifestManager instance;
    /**
     * Keyed by BHAManifest.hashCode(), the same value loadManifest returns to the caller.
     */
    private final Map<Integer, BHAManifest> manifestMap;
    /**
     * Main-looper handler that is passed to every manifest this manager creates.
     */
    private final Handler mainHandler;


    //请求manifest文件，并记录manifest请求
    public static String fetchManifest(Uri uri) {
        if (uri == null) {
            return null;
        }
        String url = uri.toString();

        if (BHAGlobal.instance() != null) {
            IBHALoggerHandler loggerHandler = BHAGlobal.instance().loggerHandler();
            if (loggerHandler != null) {
                JSONObject arg = new JSONObject();
                arg.put("url", url);
                loggerHandler.reportAlarmSuccess("BHA", "manifestRequest", arg.toJSONString());
            }
        }
        // A page outside the offlineapp/<version>/source layout is taken as the manifest address.
        Uri manifestUri = parseManifestUri(uri);
        JSONObject param = new JSONObject();
        // The "url" entry holds the Uri object itself rather than its string form; the response
        // text of the synchronous request is returned as is.
        param.put("url", manifestUri != null ? manifestUri : uri);
        return BHAGlobal.instance().networkHandler().syncRequest(param);
    }


    public static Uri parseManifestUri(Uri uri) {
        String url = uri.toString();
        String path = uri.getPath();
        String manifestUrl = null;
        // 比如：.../tfm/offlineapp/4.7.2.14/source/main/____main____/index.html
        if (path.contains("offlineapp") && path.contains("source")) {
            path = path.replaceFirst("offlineapp", "#############");
            path = path.replaceFirst("source", "#############");
            String[] pageUriArray = path.split("#############");
            if (pageUriArray.length == 3) {
                String[] appIdArr = pageUriArray[1].split("\\/");
                if (appIdArr.length > 1) {
                    String appId = appIdArr[1];
                    int pos = url.indexOf(appId);
                    manifestUrl = url.substring(0, pos + appId.length()).concat("/manifest.json");
                }
            }
        }

        // Null means the path did not match the layout, and callers fall back to the address they
        // were given.
        if (manifestUrl != null) {
            return Uri.parse(manifestUrl);
        }
        return null;
    }

    public BHAManifestManager() {
        manifestMap = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static BHAManifestManager getInstance() {
        if (instance == null) {
            synchronized (BHAManifestManager.class) {
                if (instance == null) {
                    instance = new BHAManifestManager();
                }
            }
        }
        return instance;
    }

    /**
     * 取得指定key对应的manifest
     */
    public BHAManifest getManifest(int manifestKey) {
        return manifestMap.get(manifestKey);
    }

    public int loadManifest(Uri requestUrl, String strContent) {
        return loadManifest(requestUrl, strContent, false);
    }

    /**
     * 加载manifest
     *
     * @param requestUrl manifest请求地址，一般为manifest地址
     * @param strContent manifest读取到的文件内容
     * @param update 当前未使用
     * @return 加载成功后返回当前manifest的key
     */
    public int loadManifest(Uri requestUrl, String strContent, boolean update) {
        // Without a request address nothing is stored and 0 is returned.
        if(requestUrl == null){
            return 0;
        }
        //判断下，如果有缓存，就直接用缓存的
        BHAManifestCacheManager cacheManager = BHAManifestCacheManager.getInstance();
        if (cacheManager != null) {
            // The cache is looked up by the derived manifest address, which is null for pages
            // outside the offlineapp/source layout.
            Uri manifestUrl = parseManifestUri(requestUrl);
            String cacheContent = cacheManager.getValidCachedContent(manifestUrl);
            if (cacheContent != null) {
                // A valid cached copy wins: strContent is ignored and the manifest is built from
                // the cached text.
                BHAManifest manifest = new BHAManifest(mainHandler, requestUrl);
                manifest.setup(requestUrl, cacheContent);
                int id = manifest.hashCode();
                manifestMap.put(id, manifest);
                return id;
            }
        }

        // With no cached content the manifest is built from the supplied text; every call creates
        // a new object and therefore a new key.
        BHAManifest manifest = new BHAManifest(requestUrl, strContent,false,mainHandler,false);
        int id = manifest.hashCode();
        manifestMap.put(id, manifest);
        return id;
    }

    public void onDestroy(int manifestId) {
        // The entry is removed first, so a second call with the same id finds nothing and does
        // nothing.
        BHAManifest manifest = manifestMap.remove(manifestId);
        if (manifest != null) {
            manifest.onDestroy();
        }
    }
}
