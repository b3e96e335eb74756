/*
 * Job handler for Firebase JobDispatcher that only logs when a job starts; returning false from
 * onStartJob reports the work as already finished, and false from onStopJob asks that an
 * interrupted job not be retried.
 */
package jp.ne.melriro.messenger.data.notification;

import com.firebase.jobdispatcher.JobParameters;

import jp.ne.melriro.messenger.Logger;

/**
 * Firebase JobDispatcher のサービスクラス
 */
public class JobService extends com.firebase.jobdispatcher.JobService {

    private static final String	TAG		= JobService.class.getSimpleName();
    private static final boolean LOG 	= true;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // jobが開始された際の処理
        if(LOG) { Logger.d(TAG, "Performing long running task in scheduled job"); }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // jobが終了した際の処理
        return false;
    }
}
