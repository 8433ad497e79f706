// Replacement for the anet network library's request.
package anetwork.channel;

import anetwork.channel.entity.BasicHeader;

public interface Request {
    void setHeader(BasicHeader header);

    void setMethod(String method);
}
