// A stand-in for com.google.firebase.iid.FirebaseInstanceIdService (removed from firebase-iid;
// in no version that a registry serves here). Only the members the app calls.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
