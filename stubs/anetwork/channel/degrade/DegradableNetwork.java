// Replacement for the anet network library's network: runs the request at once through OkHttp.
package anetwork.channel.degrade;

import android.content.Context;
import android.util.Log;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.aidl.Connection;
import anetwork.channel.entity.BasicHeader;
import anetwork.channel.entity.RequestImpl;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class DegradableNetwork implements Network {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * The context is ignored; each request runs at once, on the calling thread, through one shared
     * OkHttp client.
     */
    public DegradableNetwork(Context context) {
    }

    @Override
    public Connection getConnection(Request request, Object context) {
        RequestImpl r = (RequestImpl) request;
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(r.getUrl()).method(r.getMethod(), null);
        for (BasicHeader h : r.getHeaders()) {
            builder.addHeader(h.getName(), h.getValue());
        }
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            return new Connection(response.code(), response.body() == null ? null : response.body().bytes());
        } catch (Exception e) {
            Log.e("DegradableNetwork", "request " + r.getUrl() + " failed: " + e);
            return new Connection(-1, null);
        }
    }
}
