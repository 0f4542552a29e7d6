/*
 * Shows two fragment pages, nearby articles and nearby users, in a ViewPager, with a RadioGroup of
 * tabs kept in step with it in both directions. A tab's child index in the RadioGroup is used as
 * the page index, so the radio buttons must be in the same order as the pages added in bindView.
 * When a page becomes selected, its fragment is notified through OnTabChangeListener after a post
 * to the pager. The "Type" intent extra picks the starting page, and setHeaderWaiting and
 * selectTabPage are public so other code can toggle the header spinner or switch pages.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.MyFragmentPagerAdapter;
import com.dalrotia.xiaobao.Fragment.NearArticleListFragment;
import com.dalrotia.xiaobao.Fragment.NearUserListFragment;

import java.util.ArrayList;

/**
 * 附近的结伴
 */
public class NearUserActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Implemented by a page fragment that wants a call each time its tab becomes the selected one.
     */
    public interface OnTabChangeListener {
        public void onTabSelected(int position);
    }

    /**
     * Page indices, matching the order in which bindView adds the fragments.
     */
    public static final int TAB_NEAR_ARTICLE = 0;
    public static final int TAB_NEAR_USER = 1;

    private ProgressBar progHeader;
    private RadioGroup pnlTabs;
    private ViewPager viewPager1;

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_near_user);

        // A missing extra opens the article page.
        type = getIntent().getIntExtra("Type", TAB_NEAR_ARTICLE);

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        progHeader = (ProgressBar) findViewById(R.id.progHeader);

        pnlTabs = (RadioGroup) findViewById(R.id.pnlTabs);
        pnlTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < pnlTabs.getChildCount(); i++) {
                    if (pnlTabs.getChildAt(i).getId() == checkedId) { // 判断当前点击的ID对于容器中的哪一页
                        // The resulting onPageSelected calls checkRadio on the already-checked
                        // button, which changes nothing, so the two listeners do not loop.
                        viewPager1.setCurrentItem(i, true);
                        break;
                    }
                }
            }
        });

        viewPager1 = (ViewPager) findViewById(R.id.viewPager1);

        bindView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void setHeaderWaiting(boolean show) {
        if (show) {
            progHeader.setVisibility(View.VISIBLE);
        }
        else {
            progHeader.setVisibility(View.GONE);
        }
    }

    private void bindView() {
        ArrayList<Fragment> tabPages = new ArrayList<Fragment>();
        tabPages.add(new NearArticleListFragment());
        tabPages.add(new NearUserListFragment());

        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), tabPages);
        viewPager1.setAdapter(adapter);
        viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                checkRadio(position);
                selectedTab(position);
            }
        });
        // Only a change of item reports onPageSelected; starting on page 1 therefore notifies that
        // page through the listener, while page 0, already current, has to be notified explicitly
        // below.
        viewPager1.setCurrentItem(type);
        if (type == TAB_NEAR_ARTICLE) {
            selectedTab(TAB_NEAR_ARTICLE);
        }
    }

    private void selectedTab(final int position) {
        // Posting defers the lookup until the pager has processed its pending work, and the
        // adapter is then asked for the fragment at this position.
        viewPager1.post(new Runnable() {
            @Override
            public void run() {
                Fragment frament = (Fragment) viewPager1.getAdapter().instantiateItem(viewPager1, position);
                if (frament instanceof OnTabChangeListener) {
                    ((OnTabChangeListener) frament).onTabSelected(position);
                }
            }
        });
    }

    private void checkRadio(int position) {
        // A position outside the range of tabs checks nothing.
        for (int i = 0; i < pnlTabs.getChildCount(); i++) {
            if (i == position) {
                ((RadioButton) pnlTabs.getChildAt(i)).setChecked(true);
                break;
            }
        }
    }

    /**
     * Switches page only when the position matches an existing tab, so for example 2 with two tabs
     * is ignored; the page listener then updates the radio buttons.
     */
    public void selectTabPage(int position) {
        for (int i = 0; i < pnlTabs.getChildCount(); i++) {
            if (i == position) {
                viewPager1.setCurrentItem(i, true);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
