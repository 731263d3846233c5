package app.garvodex.sink;

/**
 * A host, a port and a type, as one immutable value.
 */
public final class ServiceEndpoint {

    public final String host;
    public final int port;
    public final int type;

    public ServiceEndpoint(String host, int port, int type) {
        this.host = host;
        this.port = port;
        this.type = type;
    }

    @Override
    public String toString() {
        return host + ":" + port + " (" + type + ")";
    }
}
