/*
 * Checks MainActivity's bottom tabs and its side drawer menu under Robolectric. One test clicks
 * each tab and checks that the fragment tagged for it, tab0 to tab3, is the only visible page and
 * has the expected class. The other opens the drawer and follows each menu entry, before and after
 * a login, to the activity it starts. The open helper drains the main looper after each click and
 * reads the next started intent.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import java.time.Duration;

import com.dalrotia.xiaobao.Fragment.TabDiscoverFragment;
import com.dalrotia.xiaobao.Fragment.TabMessageFragment;
import com.dalrotia.xiaobao.Fragment.TabMoreFragment;
import com.dalrotia.xiaobao.Fragment.TabXBFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuTest extends AppTest {

	private MainActivity main;

	private String open(int id) {
		main.findViewById(id).performClick();
		// Idling runs the click handling posted to the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachTabShowsItsPageAlone() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Class<?>[] pages = { TabXBFragment.class, TabDiscoverFragment.class, TabMessageFragment.class, TabMoreFragment.class };
		int[] tabs = { R.id.rdoTabHome, R.id.rdoTabDiscover, R.id.rdoTabMessage, R.id.rdoTabMore };
		// Tabs are clicked from last to first, so each click after the first moves off a tab that
		// was just shown.
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int j = 0; j < tabs.length; j++) {
				Fragment page = main.getSupportFragmentManager().findFragmentByTag("tab" + j);
				// A page never created is null and counts as hidden.
				assertEquals(i == j, page != null && page.isVisible());
				assertTrue(page == null || pages[j].isInstance(page));
			}
		}
	}

	@Test
	public void theUserButtonOpensTheMenuAndEachEntryItsScreen() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.btnUser).performClick();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerMenu);
		for (int i = 0; i < 50; i++) {
			// the drawer slides as it is drawn
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

		// Without a login both the user panel and the fans entry lead to LoginActivity.
		assertEquals(LoginActivity.class.getName(), open(R.id.pnlMenuUser));
		assertEquals(LoginActivity.class.getName(), open(R.id.btnMenuFans));

		login("qq3", "阿三");
		assertEquals(UserEditActivity.class.getName(), open(R.id.pnlMenuUser));
		assertEquals(UserPostListActivity.class.getName(), open(R.id.btnMenuPosts));
		assertEquals(FansManagerActivity.class.getName(), open(R.id.btnMenuFans));
		assertEquals(VipCenterActivity.class.getName(), open(R.id.btnMenuVip));
		assertEquals(DayTaskActivity.class.getName(), open(R.id.btnMenuTask));
		assertEquals(BXSettingActivity.class.getName(), open(R.id.btnMenuMessageSetting));
		assertEquals(TabMoreActivity.class.getName(), open(R.id.btnMenuSetting));
	}
}
