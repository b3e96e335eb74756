/*
 * Declares what the start screen's activity presenter offers its fragments: logging in, changing
 * the access URL, and showing a list dialog with a preselected item; results of the first two come
 * back through LoginUseCase callbacks.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;

import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;

public interface StartActivityPresenter extends BaseFragmentPresenter.ActivityPresenter {

    void login(LoginInputInfo loginInputInfo, LoginUseCase.LoginCallback callback);

    void changeAccessUrl(String url, LoginUseCase.SendCallback callback);

    void showDialog(String title, String[] strItems, int selectedIndex, boolean isCancelable, DialogInterface.OnClickListener clickListener);
}
