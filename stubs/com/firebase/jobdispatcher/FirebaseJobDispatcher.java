// A stand-in for com.firebase:firebase-jobdispatcher (FirebaseJobDispatcher), which no registry serves here.
// Only the members the app calls. No job scheduler runs here: schedule() only logs.
package com.firebase.jobdispatcher;

import android.util.Log;

public final class FirebaseJobDispatcher {

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        Log.d("FirebaseJobDispatcher", "schedule (not run here): " + job.getTag());
    }
}
