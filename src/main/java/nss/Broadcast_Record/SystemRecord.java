/*
 * Recording entry points taking PIPRecordParams; init and stop have empty bodies and start just
 * returns true.
 */
package nss.Broadcast_Record;

import android.content.Context;

public class SystemRecord {
    private static final String TAG = "SystemRecord";

    public void init(Context context, final PIPRecordParams params) {

    }

    public boolean start() {
        return true;
    }

    public void stop() {

    }
}
