package com.dorrovik.libavacast.cast;

/** Address and name of a connection's peer; null values become empty strings. */
public final class ConnInfo
{
    public final String ipAddress;
    public final String name;

    public ConnInfo(String ipAddress, String name)
    {
        // Null becomes "", so readers and toString never need a null check.
        this.ipAddress = ipAddress != null ? ipAddress : "";
        this.name      = name != null ? name : "";
    }

    @Override
    public String toString()
    {
        return "ConnInfo{ipAddress=" + ipAddress + ", name=" + name + "}";
    }
}
