package nss.Vendor.sdkwrapper;

public final class R {
    private R() {
    }
}
