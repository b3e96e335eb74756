/*
 * Hands the user off to an external conferencing app by building custom-scheme URIs from the login
 * details. enterConfRoom first queries the server through SendUseCase, and only when the result
 * code is 1 builds a collabo-scheme URI from the reply's COMPANYID and CLASSID and passes it to
 * onSuccess for the caller to use. showConfRoomList and showSchedule skip the server, launch an
 * ACTION_VIEW intent with the app scheme themselves, and call back only when the launch fails,
 * with -6005; onSuccess is never called by them. The login URL, ID, password and name are all
 * placed into the URIs.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.utils.LiveOnUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;

public class LiveOnLinkageUseCase {
	private static final String TAG = LiveOnLinkageUseCase.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * コラボ接続結果コールバック
     */
    public interface AccessResponse {
        public void onSuccess(Uri uri);
        public void onError(int error);
    }

    public LiveOnLinkageUseCase(){
    };

    /**
     * 会議室に接続する
     * @param loginInfo ログイン情報
     * @param classId クラスID
     * @param response 結果コールバック
     */
    public void enterConfRoom(final LoginInfo loginInfo, int classId, final AccessResponse response){
        // The request URL combines the login URL, ID and name with the class ID; "enter_room" is
        // the type tag that comes back in the callbacks.
        String presence_uri = RequestUtils.makeEnterConfRequest(loginInfo.getUrl(), loginInfo.getId(), loginInfo.getName(), classId);
        new SendUseCase().sendHttpRequest(AppModule.getContext(), presence_uri, "enter_room", new SendUseCase.LoadResponse() {
            @Override
            public void onData(String type, String data) {
                // Any code other than 1 is passed unchanged to onError, so callers see the same
                // codes the analysis returns.
                int resCode = PresenceUtils.analyzeAcquireInfoResult(type, data);
                if(resCode == 1) {
                    HashMap<String, String> info = PresenceUtils.convertInfoToMap(data);
                    // If the reply lacks COMPANYID or CLASSID, HashMap.get yields null for that
                    // argument.
                    Uri uri = LiveOnUtils.makeEnterRequest(AppModule.getStr(R.string.collabo_scheme), loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getName(), info.get("COMPANYID"), info.get("CLASSID"));
                    if(response != null){
                        response.onSuccess(uri);
                    }
                } else {
                    if(response != null){
                        response.onError(resCode);
                    }
                }
            }
            @Override
            public void onError(String type, int resCode, String data) {
                // Transport errors are only logged at debug level here; the code is forwarded as
                // is.
                Logger.d(TAG, "enterConfRoom onError " + resCode);
                if(response != null){
                    response.onError(resCode);
                }
            }
        });
    }

    /**
     * 会議一覧へ接続する
     * @param loginInfo ログイン情報
     * @param response 結果コールバック
     */
    public void showConfRoomList(LoginInfo loginInfo, AccessResponse response) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_membership_room_list), false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK opens the target app in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = LiveOnUtils.makeLoginRequest(AppModule.getStr(R.string.app_scheme), loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getName());
        intent.setData(uri);
        // A false return from activate is the only failure signal; a successful launch produces no
        // callback at all.
        if(!AppModule.activate(intent)){
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_launch_app), false);
            if(response != null){
                response.onError(-6005);
            }
        }
    }

    /**
     * スケジュールを表示する
     * @param loginInfo ログイン情報
     * @param response 結果コールバック
     */
    public void showSchedule(LoginInfo loginInfo, AccessResponse response){
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_enter_schedule), false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = LiveOnUtils.makeScheduleRequest(AppModule.getStr(R.string.app_scheme), loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getName());
        intent.setData(uri);
        // Same launch-and-report path as showConfRoomList, differing only in the schedule URI and
        // the log message.
        if(!AppModule.activate(intent)){
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_launch_app), false);
            if(response != null){
                response.onError(-6005);
            }
        }
    }
}
