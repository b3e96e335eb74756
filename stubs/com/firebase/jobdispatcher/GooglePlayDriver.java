// A stand-in for com.firebase:firebase-jobdispatcher (GooglePlayDriver), which no registry serves here.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {

    public GooglePlayDriver(Context context) {
    }
}
