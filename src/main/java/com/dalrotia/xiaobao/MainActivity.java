/*
 * Hosts four tab fragments in one container, plus a left drawer of user shortcuts. Checking a
 * button in rdoTabs drives showTab, which adds or reveals the fragment tagged "tab" plus its index
 * and hides the rest. currentTab is saved under "Tab" and read back on the next onCreate. Article
 * list fragments report through ArticlePageStatusListener: their scroll state goes into
 * fragmentCaches by category, and their loading state is shown on the home tab. The drawer header
 * is rebound from MyApp's login ticket on every resume.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.ArticlePageStatusListener;
import com.dalrotia.xiaobao.Fragment.ConfirmDialog;
import com.dalrotia.xiaobao.Fragment.TabArticleBaseFragment;
import com.dalrotia.xiaobao.Fragment.TabDiscoverFragment;
import com.dalrotia.xiaobao.Fragment.TabMessageFragment;
import com.dalrotia.xiaobao.Fragment.TabMoreFragment;
import com.dalrotia.xiaobao.Fragment.TabXBFragment;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.FragmentCache;
import com.dalrotia.xiaobao.entity.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面：首页、发现、消息、更多四个标签，和侧滑的用户菜单
 */
public class MainActivity extends BaseFragmentActivity implements ArticlePageStatusListener, View.OnClickListener {

	/**
	 * 标签页显示时回调
	 */
	public interface OnPageListener {
		/**
		 * showTab calls this each time the fragment is added or shown again, after the pending
		 * transaction has run.
		 */
		void onPageShowed();
	}

	/**
	 * The position in this array is the tab index: showTab maps 0 to TabXBFragment, 1 to discover,
	 * 2 to message and 3 to more. The saved "Tab" value also indexes here, so reordering the array
	 * changes which fragment each button opens.
	 */
	private static final int[] TAB_IDS = { R.id.rdoTabHome, R.id.rdoTabDiscover, R.id.rdoTabMessage, R.id.rdoTabMore };

	/** 首页是否显示霸友秀和专题活动频道 */
	public boolean showSubject = true;
	/**
	 * Width in pixels, read once in onCreate; a configuration change that recreates the activity
	 * reads it again.
	 */
	public int screenWidth;

	/**
	 * Last list state per category, written by onPageStateSaveing and read back through
	 * getFragmentCache. It lives only as long as this activity instance.
	 */
	private Map<Integer, FragmentCache> fragmentCaches = new HashMap<Integer, FragmentCache>();
	private DrawerLayout drawerMenu;
	private RadioGroup rdoTabs;
	private ImageView imgMenuIcon;
	private TextView labMenuNick;
	/**
	 * Index of the visible tab. showTab keeps it current and onSaveInstanceState writes it out, so
	 * a recreated activity returns to the same tab.
	 */
	private int currentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		drawerMenu = (DrawerLayout) findViewById(R.id.drawerMenu);
		imgMenuIcon = (ImageView) findViewById(R.id.imgMenuIcon);
		labMenuNick = (TextView) findViewById(R.id.labMenuNick);
		findViewById(R.id.pnlMenuUser).setOnClickListener(this);
		findViewById(R.id.btnMenuPosts).setOnClickListener(this);
		findViewById(R.id.btnMenuFans).setOnClickListener(this);
		findViewById(R.id.btnMenuVip).setOnClickListener(this);
		findViewById(R.id.btnMenuTask).setOnClickListener(this);
		findViewById(R.id.btnMenuMessageSetting).setOnClickListener(this);
		findViewById(R.id.btnMenuSetting).setOnClickListener(this);
		if (MyApp.getUserCenterBg() != null) {
			ImageLoader.getInstance().displayImage(MyApp.getUserCenterBg(), (ImageView) findViewById(R.id.imgMenuBg),
					MyApp.imageLoadingListener);
		}

		rdoTabs = (RadioGroup) findViewById(R.id.rdoTabs);
		// The listener is registered before the check call below, so the initial check already
		// runs showTab; the loop maps the checked view id back to its index.
		rdoTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TAB_IDS.length; i++) {
					if (TAB_IDS[i] == checkedId) {
						showTab(i);
					}
				}
			}
		});
		// A fresh start checks tab 0; after recreation the saved index is used. For example, a
		// saved 2 checks rdoTabMessage and shows TabMessageFragment.
		rdoTabs.check(TAB_IDS[savedInstanceState == null ? 0 : savedInstanceState.getInt("Tab")]);

		// 启动页点击的广告，和广告链接一样打开
		AdItem homeAd = (AdItem) getIntent().getSerializableExtra("HomeAd");
		// Only on a fresh start, so recreating the activity does not open the launch-page ad a
		// second time. The whole ad item travels along as the "item" extra.
		if (homeAd != null && homeAd.Url != null && savedInstanceState == null) {
			Intent intent = new Intent(this, NorviVexAdActivity.class);
			intent.setData(Uri.parse(homeAd.Url));
			intent.putExtra("item", homeAd);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Rebinding on every resume makes a login or logout done in another screen appear in the
		// drawer on return.
		bindMenuUser();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Tab", currentTab);
	}

	/**
	 * Every other tab is hidden first, so one tab fragment at most is visible. Fragments are
	 * created once and later only hidden or shown, which keeps their state across tab switches.
	 */
	private void showTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TAB_IDS.length; i++) {
			Fragment other = fm.findFragmentByTag("tab" + i);
			if (i != index && other != null) {
				ft.hide(other);
			}
		}
		Fragment fragment = fm.findFragmentByTag("tab" + index);
		if (fragment == null) {
			// Reached only the first time an index is shown; later visits find the fragment by its
			// tag.
			fragment = index == 0 ? TabXBFragment.newInstance() : index == 1 ? new TabDiscoverFragment()
					: index == 2 ? new TabMessageFragment() : new TabMoreFragment();
			ft.add(R.id.pnlTabContent, fragment, "tab" + index);
		} else {
			ft.show(fragment);
		}
		ft.commitAllowingStateLoss();
		// RadioGroup.check reports the change twice; the second call must find the tab just added
		fm.executePendingTransactions();
		currentTab = index;
		// This runs after the transaction has executed, so the fragment is already attached when
		// it is told it is showing.
		if (fragment instanceof OnPageListener) {
			((OnPageListener) fragment).onPageShowed();
		}
	}

	private void bindMenuUser() {
		UserInfo user = MyApp.getTicket();
		// Without a ticket the header shows the login prompt and the default icon instead of a
		// nickname and avatar.
		if (user == null) {
			labMenuNick.setText(R.string.main_menu_login);
			imgMenuIcon.setImageResource(R.drawable.icon_user_default);
		} else {
			labMenuNick.setText(user.UserNick);
			ImageLoader.getInstance().displayImage(user.UserIcon, imgMenuIcon, MyApp.userIconOptions,
					MyApp.imageLoadingListener);
		}
	}

	/**
	 * 打开侧滑菜单
	 */
	public void showMenu() {
		drawerMenu.openDrawer(Gravity.LEFT);
	}

	/**
	 * 1 可以滑动打开菜单，0 不可以
	 */
	public void setTouchModeAbove(int mode) {
		// Any value other than 0 unlocks; for example, 1 and 2 both allow opening by swipe, while
		// 0 locks the drawer closed.
		drawerMenu.setDrawerLockMode(mode == 0 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * 提示还有更多内容：首页标签弹跳一下
	 */
	public void playPopAnim() {
		// Scales from 100% to 130% around the view's center. With one reversed repeat, the tab
		// grows for 300 ms and then shrinks back for 300 ms.
		ScaleAnimation pop = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		pop.setDuration(300);
		pop.setRepeatCount(1);
		pop.setRepeatMode(ScaleAnimation.REVERSE);
		findViewById(TAB_IDS[0]).startAnimation(pop);
	}

	/**
	 * 提示登录，并记下提示的时间
	 */
	public void showLoginDialog() {
		// The time is stored before the dialog appears, whether or not the user goes on to log in.
		MyApp.setLastAlertLoginTime(System.currentTimeMillis());
		new ConfirmDialog(this, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
			}
		}, null, R.style.MyDialog, R.layout.dialog_alert_login).show();
	}

	public FragmentCache getFragmentCache(int categoryId) {
		// Returns null for a category that has not saved state in this activity instance.
		return fragmentCaches.get(categoryId);
	}

	@Override
	public void onRefreshed(int type, long cid) {
		// A finished refresh only hides the waiting view on the home tab; type and cid are not
		// used.
		onPageLoading(type, false);
	}

	@Override
	public void onPlayPopAnim() {
		playPopAnim();
	}

	@Override
	public void onPageStateSaveing(int type, List<Article> articles, int index, int top) {
		// Each save replaces the category's previous entry entirely rather than merging with it.
		FragmentCache cache = new FragmentCache();
		cache.categoryId = type;
		cache.articleList = articles;
		cache.position = index;
		cache.top = top;
		fragmentCaches.put(type, cache);
	}

	@Override
	public void onPageLoading(int type, boolean isBusying) {
		// Only the home tab shows the waiting view, and only when it is an article list fragment;
		// the type argument does not choose a fragment.
		Fragment home = getSupportFragmentManager().findFragmentByTag("tab0");
		if (home instanceof TabArticleBaseFragment) {
			((TabArticleBaseFragment) home).showWaitingView(isBusying);
		}
	}

	@Override
	public void onPageLoading(String page, boolean isBusying) {
		// The page name is ignored; this is handled the same way as the numeric overload.
		onPageLoading(0, isBusying);
	}

	@Override
	public void onPageRequestLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	public void onShowLoginDialog() {
		showLoginDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open drawer and consumes the key, so the activity stays; otherwise
		// default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && drawerMenu.isDrawerOpen(Gravity.LEFT)) {
			drawerMenu.closeDrawers();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Profile, posts and fans need a ticket and send a logged-out user to LoginActivity
		// instead; the other entries open regardless of login.
		boolean login = MyApp.getTicket() != null;
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.pnlMenuUser:
			target = login ? UserEditActivity.class : LoginActivity.class;
			break;
		case R.id.btnMenuPosts:
			target = login ? UserPostListActivity.class : LoginActivity.class;
			break;
		case R.id.btnMenuFans:
			target = login ? FansManagerActivity.class : LoginActivity.class;
			break;
		case R.id.btnMenuVip:
			target = VipCenterActivity.class;
			break;
		case R.id.btnMenuTask:
			target = DayTaskActivity.class;
			break;
		case R.id.btnMenuMessageSetting:
			target = BXSettingActivity.class;
			break;
		case R.id.btnMenuSetting:
			target = TabMoreActivity.class;
			break;
		}
		// The drawer is closed before the new screen starts, so it is shut when the user comes
		// back.
		drawerMenu.closeDrawers();
		startActivity(new Intent(this, target));
	}
}
