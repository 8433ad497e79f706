// Replacement for the anet network library's request: URL, method and headers.
package anetwork.channel.entity;

import anetwork.channel.Request;

import java.util.ArrayList;
import java.util.List;

public class RequestImpl implements Request {
    private final String url;
    private String method = "GET";
    private final List<BasicHeader> headers = new ArrayList<>();

    public RequestImpl(String url) {
        this.url = url;
    }

    @Override
    public void setHeader(BasicHeader header) {
        headers.add(header);
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public List<BasicHeader> getHeaders() {
        return headers;
    }
}
