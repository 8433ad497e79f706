// Replacement for the anet network library's finished connection: status code and body (status -1 and no
// body when the request failed).
package anetwork.channel.aidl;

import android.os.RemoteException;

public class Connection {
    private final int statusCode;
    private final byte[] body;

    public Connection(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() throws RemoteException {
        return statusCode;
    }

    public ParcelableInputStream getInputStream() throws RemoteException {
        return body == null ? null : new ParcelableInputStream(body);
    }
}
