/*
 * Package-private class with only an empty constructor and no state.
 */
package nss.utils;

class PMSyncEventMonitor {
    public PMSyncEventMonitor(){}
}
