// A stand-in for com.firebase:firebase-jobdispatcher (JobParameters), which no registry serves here.
// The app only names the type.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
