// A stand-in for com.firebase:firebase-jobdispatcher (FirebaseJobDispatcher), which no registry serves here.
// Only the members the app calls. No job scheduler runs here: schedule() only logs.
package com.firebase.jobdispatcher;

import android.util.Log;

public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        Log.d("FirebaseJobDispatcher", "schedule (not run here): " + job.getTag());
        return SCHEDULE_RESULT_SUCCESS;
    }
}
