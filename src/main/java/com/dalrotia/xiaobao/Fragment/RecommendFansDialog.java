/*
 * Pages a list of recommended users in a dialog, six per page in a two-row, three-column grid
 * inside a ViewPager. Radio-button dots in a RadioGroup mark the current page. onCreate runs
 * initView then bindData, and bindData splits the list into pages for FansPagerAdapter. The follow
 * button sends an add_attention request and, on success, raises the shown fan count.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Fans;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.List;

public class RecommendFansDialog extends Dialog
{
    /**
     * Six matches the 2 rows by 3 columns that getView builds for each page.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * Split into pages in bindData; Fans objects are updated in place when a follow succeeds.
     */
    private List<Fans> fans;
    private ViewPager viewPager1;
    private RadioGroup pnlPagerPoint;

    public RecommendFansDialog(Context context, List<Fans> fans, int theme)
    {
        super(context, theme);
        this.fans = fans;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recommend_fans);
        initView();
        bindData();
    }


    private void initView(){
        viewPager1 = (ViewPager)findViewById(R.id.viewPager1);
        // The listener is set before pnlPagerPoint is assigned; that works because it only runs
        // later, on a page change.
        viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Dot j stands for page j; only visible dots are updated, and bindData has hidden
                // the dots past the last page.
                for (int j = 0; j < pnlPagerPoint.getChildCount(); j++) {
                    if (pnlPagerPoint.getChildAt(j).getVisibility() == View.VISIBLE) {
                        RadioButton rdo = (RadioButton) pnlPagerPoint.getChildAt(j);
                        if (j == position) {
                            rdo.setChecked(true);
                        } else {
                            rdo.setChecked(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        pnlPagerPoint = (RadioGroup)findViewById(R.id.pnlPagerPoint);
    }

    private void bindData(){
        // Ceiling division: 13 fans give 12 / 6 + 1 = 3 pages, 12 fans give 11 / 6 + 1 = 2.
        int pageCount = (fans.size() - 1) / PAGE_SIZE + 1;
        // Hides the surplus dots, so the layout needs at least as many dots as there are pages.
        for (int i = pageCount; i < pnlPagerPoint.getChildCount(); i++)
        {
            pnlPagerPoint.getChildAt(i).setVisibility(View.GONE);
        }
        int k = 0;
        List<List<Fans>> pageData = new ArrayList<>();
        // k runs across the whole list; the break stops a page early once the list is used up, so
        // for 13 fans the pages hold 6, 6 and 1.
        for (int i = 0; i < pageCount; i++) {
            List<Fans> list = new ArrayList<>();
            for (int j = 0; j < PAGE_SIZE; j++) {
                list.add(fans.get(k));
                k++;
                if (k >= fans.size())
                    break;
            }
            pageData.add(list);
        }
        FansPagerAdapter adapter = new FansPagerAdapter(pageData);
        viewPager1.setAdapter(adapter);
        viewPager1.setCurrentItem(0);
    }

    public class FansPagerAdapter extends PagerAdapter
    {
        private List<List<Fans>> pageData = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private LayoutInflater inflater;

        /**
         * One listener serves every follow button; each button carries its Fans item as its tag.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Fans item = (Fans) v.getTag();
                requestAttention(v, item);
            }
        };

        public FansPagerAdapter(List<List<Fans>> pageData)
        {
            this.pageData = pageData;
            // The dialog's own inflater is used for the grid items.
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount(){
            return pageData.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // Each page is built fresh from its data, and destroyItem removes it again.
            View v = getView(container, pageData.get(position));
            container.addView(v);
            return v;
        }

        private View getView(ViewGroup container, final List<Fans> data){
            LinearLayout parent = new LinearLayout(getContext());
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setGravity(Gravity.CENTER);

            // Cell index is r * 3 + c; on a one-item page, only cell 0 is filled and the other
            // five are INVISIBLE, so they keep their space and the one item keeps a third of the
            // row's width.
            for (int r = 0; r < 2; r++) {
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);

                for (int c = 0; c < 3; c++) {
                    View subv = inflater.inflate(R.layout.list_item_fans1, null);

                    int index = r * 3 + c;
                    if (index < data.size()) {
                        final Fans item = data.get(index);
                        ImageView imgIcon = (ImageView) subv.findViewById(R.id.imgIcon);
                        TextView labName = (TextView) subv.findViewById(R.id.labName);
                        TextView labFans = (TextView) subv.findViewById(R.id.labFans);
                        final Button btnAttention = (Button)subv.findViewById(R.id.btnAttention);

                        if (item.UserIcon != null) {
                            // Clears the old picture before the async load, so nothing stale shows
                            // while it loads.
                            imgIcon.setImageDrawable(null);
                            imageLoader.displayImage(item.UserIcon,imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
                        }
                        else
                            imgIcon.setImageResource(R.drawable.icon_user_default);
                        labName.setText(item.UserNick);
                        labFans.setText(getContext().getString(R.string.fans_fans, item.Fans));
                        btnAttention.setTag(item);
                        btnAttention.setOnClickListener(onClickListener);
                    }
                    else
                        subv.setVisibility(View.INVISIBLE);
                    row.addView(subv);

                    ((LinearLayout.LayoutParams)subv.getLayoutParams()).weight = 1;
                }

                parent.addView(row);
            }
            return parent;
        }

        /**
         * POSITION_NONE makes the pager rebuild every page when the data changes.
         */
        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object view){
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View v, Object o)
        {
            return v == (View)o;
        }

        /**
         * The button is disabled before the request, so repeated taps cannot send it twice.
         */
        private void requestAttention(final View btnAttention, final Fans fans)
        {
            btnAttention.setEnabled(false);
            AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getContext());
            RequestPacket request = new RequestPacket();
            request.api = "/?json=gender/add_attention";
            // Needs a signed-in ticket.
            request.addArgument("userId", MyApp.getTicket().UserId);
            request.addArgument("targetId", fans.UserId);

            taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
                @Override
                public void OnPostExecute(ResponsePacket response)
                {
                    // If the dialog was closed before the reply arrived, the reply is ignored.
                    if (RecommendFansDialog.this.isShowing())
                    {
                        if (response.Error != null)
                            Toast.makeText(getContext(), response.Error.Message, Toast.LENGTH_LONG).show();
                        else if (response.ResponseHTML.length() > 50)
                            Toast.makeText(getContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG).show();
                        else
                        {
                            // Updates the shared Fans object, so the new count stays with the list
                            // item.
                            fans.Fans++;
                            // labFans is found through the button's parent, so both must sit in
                            // the same item layout.
                            TextView labFans = (TextView) ((ViewGroup) btnAttention.getParent()).findViewById(R.id.labFans);
                            labFans.setText(getContext().getString(R.string.fans_fans, fans.Fans));
                        }
                    }
                }
            });
            taskRequest.executeExt(request);
        }
    }
}
