// Replacement for the anet network library's request header.
package anetwork.channel.entity;

public class BasicHeader {
    private final String name;
    private final String value;

    public BasicHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
