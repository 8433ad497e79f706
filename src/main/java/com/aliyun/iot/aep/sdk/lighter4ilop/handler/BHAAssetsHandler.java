/*
 * Fetches a text asset by URL with a blocking GET over the anetwork DegradableNetwork and returns
 * the body as a UTF-8 string, or null on any failure. setContext must run first to create the
 * network. getAsset then checks for the network, builds the request with the caller's headers,
 * rejects any status other than 200 and reads the body stream in chunks.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.ParcelableInputStream;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.entity.BasicHeader;
import anetwork.channel.entity.RequestImpl;

import com.aliyun.sdk.lighter.protocol.IBHAAssetsHandler;
import com.aliyun.sdk.lighter.utils.BHALogUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

public class BHAAssetsHandler implements IBHAAssetsHandler {
    private static final String TAG = "BHAAssetsHandler";

    /**
     * Null until setContext is called; getAsset returns null while it is null.
     */
    private Network mNetwork = null;

    @Override
    public void setContext(Context ctx) {
        mNetwork = new DegradableNetwork(ctx);

    }

    @Override
    public String getAsset(String url, Map<String,String> header) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (mNetwork == null) {
            BHALogUtils.loge(TAG, "mNetwork not inited.");
            return null;
        }

        Request r = new RequestImpl(url);
        // Each header entry is copied onto the request as it is; a null or empty map adds none.
        if (header != null && header.size() > 0) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                r.setHeader(new BasicHeader(key, value));
            }
        }
        r.setMethod("GET");

        Connection conn = mNetwork.getConnection(r, null);
        String result = null;
        ParcelableInputStream in = null;
        try {
            int status = conn.getStatusCode();
            if (status != HttpURLConnection.HTTP_OK) {
                BHALogUtils.logw(TAG, "Request " + url + " not successfully loaded");
                return null;
            }

            in = conn.getInputStream();
            if (in != null) {
                // The output buffer is presized from the stream's reported length and grows as
                // needed. Each read appends a chunk of up to 2048 bytes, and reading stops when
                // read returns -1.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length());
                byte[] buffer = new byte[2 * 1024];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return bos.toString("UTF-8");
            }
        } catch (RemoteException e) {
            BHALogUtils.loge(TAG, "Fail with RemoteException " + e);
            return null;
        } catch (UnsupportedEncodingException e) {
            BHALogUtils.loge(TAG, "Fail with decoding URL " + url);
            return null;
        } catch (Throwable t) {
            BHALogUtils.loge(TAG, "Fail unknown error:  " + t);
            return null;
        } finally {
            // The body stream is closed whether or not it was read to the end.
            if (in != null) {
                try {
                    in.close();
                } catch (RemoteException e) {
                    BHALogUtils.loge(TAG, "Fail with RemoteException " + e);
                }
            }
        }
        // Reached only when the body stream is null; result is never assigned, so this returns
        // null.
        return result;
    }
}
