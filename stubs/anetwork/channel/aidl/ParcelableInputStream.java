// Replacement for the anet network library's response body stream.
package anetwork.channel.aidl;

import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ParcelableInputStream {
    private final ByteArrayInputStream in;
    private final int length;

    public ParcelableInputStream(byte[] body) {
        this.in = new ByteArrayInputStream(body);
        this.length = body.length;
    }

    public int length() {
        return length;
    }

    public int read(byte[] buffer) {
        return in.read(buffer, 0, buffer.length);
    }

    public void close() throws RemoteException {
        try {
            in.close();
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }
}
