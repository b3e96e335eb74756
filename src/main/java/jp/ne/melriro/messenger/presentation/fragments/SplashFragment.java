/*
 * Inflates the splash layout and does nothing else: it has no presenter, no listeners and no saved
 * state.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.ne.melriro.messenger.R;

/*
 *	スプラッシュ画面Fragmentクラス
 */
public class SplashFragment extends Fragment {
	/*
	 *	定数
	 */
	private static final String	TAG							= "SplashFragment";
	private static final boolean LOG						= true;							// ログ出力．falseにするとログを出力しない


	// Public Method ----------------------------------------------------------

	/**
	 *	生成
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		// attachToRoot is false, so the fragment framework, not this method, adds the view to the
		// container.
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}

}
