/*
 * Runs a repeating callback on the Handler of the thread that calls start: after each interval
 * UpdateRunnable calls onUpdate and posts a new copy of itself, so ticks continue until stop. The
 * status field is the shared switch: start sets STATUS_UPDATING, stop sets STATUS_STOP and clears
 * the handler queue, and each queued task checks it before doing anything. State changes are
 * reported through onStateChanged, beginning with STATUS_STOP in the constructor.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.os.Handler;
import android.os.Looper;

import jp.ne.melriro.messenger.Logger;

/**
 * 自動同期呼び出しクラス
 * 一定間隔で自動同期呼び出しを行う
 */
public class UpdateUseCase {
    private static final String TAG = UpdateUseCase.class.getSimpleName();
    private static final boolean LOG = true;

    // 更新間隔
    private static final int UPDATE_INTERVAL = 30000;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_STOP = 1;
    public static final int STATUS_UPDATING = 2;

    // ステータス
    private int status = STATUS_NONE;

    // 設定インターバル
    private int     interval = UPDATE_INTERVAL;

    /**
     * Created in start from the calling thread's Looper, so all ticks run on that thread; it stays
     * null until start runs on a thread that has a Looper.
     */
    private Handler handler;

    // フラグメントリスナ
    private UpdateProcessListener listener;

    /**
     * コールバックリスナインターフェース
     */
    public interface UpdateProcessListener {
        void onUpdate();                // 更新処理
        void onStateChanged(int state); // 状態の変化
    }

    /**
     * コンストラクタ
     * @param listener : UpdateProcessListener
     */
    public UpdateUseCase(UpdateProcessListener listener) {
        this.listener = listener;

        // The instance leaves STATUS_NONE at once, and nothing sets it back, so getStatus never
        // returns STATUS_NONE after construction.
        status = STATUS_STOP;
        if (listener != null) {
            listener.onStateChanged(status);
        }
    }

    /**
     * 設定したインターバルでsync呼び出し処理をする
     */
    private class UpdateRunnable implements Runnable {
        public void run() {
            // 起動していないとき
            if (status != STATUS_UPDATING) {
                // A task that runs after status left STATUS_UPDATING reports the current state and
                // posts nothing more, which ends the chain.
                if (LOG) Logger.d(TAG, "自動更新呼ばれたけど STATUS_UPDATING じゃないから return");
                if (listener != null) {
                    listener.onStateChanged(status);
                }
                return;
            }

            if (LOG) Logger.d(TAG, "自動更新 sync実行");

            if (listener != null) {
                // onUpdate runs before the next task is posted, so the gap is measured from the
                // end of onUpdate, and interval is read at that moment, letting setInterval take
                // effect from the following tick.
                listener.onUpdate();
            }

            // handlerにRunnableを登録
            handler.postDelayed(new UpdateRunnable(), interval);
        }
    }

    /**
     * 自動更新を開始する
     */
    public void start () {
        if (LOG) Logger.d(TAG, ">>>>>>> start() <<<<<<<");

        // A second start while running is ignored, which keeps a second chain of ticks from being
        // posted.
        if (status == STATUS_UPDATING) {
            if (LOG) Logger.d(TAG, "start() 既にThread起動中");
            return;
        }

        status = STATUS_UPDATING;
        if (listener != null) {
            listener.onStateChanged(status);
        }

        // Without a Looper on the calling thread no handler is made and nothing is posted,
        // although status is already STATUS_UPDATING.
        Looper myLooper = Looper.myLooper();
        if(myLooper != null) {
            handler = new Handler(myLooper);

            // 初回もインターバル経過後に実行する
            handler.postDelayed(() -> {

                // 停止済みなら実行しない
                if(status != STATUS_UPDATING) return;

                // The first tick therefore comes one interval after start, 30000 ms by default.
                new UpdateRunnable().run();
            }, interval) ;
        }
    }

    /**
     * 稼働停止
     */
    public void stop () {
        if (LOG) Logger.d(TAG, ">>>>>>> stop() <<<<<<<<");

        status = STATUS_STOP;

        // removeCallbacksAndMessages(null) drops every pending task on this handler.
        // onStateChanged fires only once a handler exists, so a stop before any start that created
        // one reports nothing.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);

            if (listener != null) {
                listener.onStateChanged(status);
            }
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * 自動更新のインターバルを設定する
     * @param interval : インターバル(秒)
     */
    public void setInterval (int interval) {
        if (LOG) Logger.d(TAG, "update interval " + interval);
        // Seconds are turned to milliseconds and checked after multiplying: 10 gives 10000; 45
        // gives 45000, which is above 30000, so 30000 is kept; 0 or a negative value also gives
        // 30000. Because the check is on the product, the stored interval always lies between 1
        // and 30000 ms.
        interval *= 1000;
        if(interval <= 0 || UPDATE_INTERVAL < interval)  {
            this.interval = UPDATE_INTERVAL;
        } else {
            this.interval = interval;
        }
    }

    /**
     * UpdateProcessListenerをset
     * @param listener : UpdateProcessListener
     */
    public void setUpdateProcessListener(UpdateProcessListener listener) {
        // Tasks read this field when they run, so a replacement receives the next tick, and null
        // silences callbacks without stopping the ticks.
        this.listener = listener;
    }
}
