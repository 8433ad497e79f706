// Replacement for the anet network library's response body stream.
package anetwork.channel.aidl;

import java.io.ByteArrayInputStream;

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
}
