package jp.ne.melriro.messenger.domain.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

/**
 * {@summary パーミッションユーティリティクラス }
 */
public class PermissionUtils {

    private PermissionUtils() {
        // ignore
    }

    // 定数宣言
    private static final String TAG = PermissionUtils.class.getSimpleName();

    // デバッグログ出力設定
    private static final boolean LOG = true;

    /**
     * パーミッションが許可されているかを判定する。
     *
     * @param context {@summary コンテキスト}
     * @param permission {@summary パーミッション取得したい対象の文字列 例)、Manifest.permission.READ_EXTERNAL_STORAGE}
     * @return パーミッション状態。true:許可が降りている状態。false:許可が降りていない状態
     */
    public static boolean check(Context context, String permission) {
        // Below M, permissions are granted at install time, so this always reports granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return PermissionChecker.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * {@summary パーミッション取得結果判定}
     *
     * @param grantResults {@summary パーミッション結果を入力}
     * @return パーミッション状態。true:全てのパーミッションが許可状態。false:いずれかが不可状態
     */
    public static boolean checkGrantResults(int... grantResults) {
        // An empty array is rejected with an exception rather than counted as all granted, so
        // callers must check for it before calling.
        if (grantResults.length == 0) {
            throw new IllegalArgumentException("grantResults is empty");
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * パーミッションが必要な理由説明の必要があるか
     *
     * @param activity {@summary アクティビティ}
     * @param permission {@summary パーミッション取得したい対象の文字列 例)、Manifest.permission.READ_EXTERNAL_STORAGE}
     * @return 判定結果 true:説明が必要 false:説明が不要
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }

        // Below M, no runtime request exists, so no rationale is needed.
        return false;
    }
}
