// A stand-in for com.firebase:firebase-jobdispatcher (Job), which no registry serves here.
// Only the members the app calls.
package com.firebase.jobdispatcher;

public final class Job {

    private final String mTag;

    private Job(Builder builder) {
        mTag = builder.mTag;
    }

    public String getTag() {
        return mTag;
    }

    public static final class Builder {

        private String mTag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
