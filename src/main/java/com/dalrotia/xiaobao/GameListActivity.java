package com.dalrotia.xiaobao;

import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.TabGameFragment;

/**
 * The app hall on its own screen: TabGameFragment with the money column. The fragment shows its
 * own back button when its host is not MainActivity.
 */
public class GameListActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_list);

		// after a re-creation the fragment manager has put the fragment back already
		if (savedInstanceState == null) {
			TabGameFragment fragment = new TabGameFragment();
			Bundle args = new Bundle();
			// ShowMoney turns on the money column.
			args.putBoolean("ShowMoney", true);
			fragment.setArguments(args);
			// commitAllowingStateLoss does not throw if the state has already been saved.
			getSupportFragmentManager().beginTransaction().replace(R.id.pnlBody, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics needs onResume and onPause paired in every activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
