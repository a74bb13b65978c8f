// Stands in for the JPush Android client's JCommonService (the JPush client is not served from a
// registry): the service that keeps the client's connection to the push cloud. There is no push
// cloud here, so it holds no connection and binds to nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
