/*
 * Shows the signed-in user's prize wins as a paged list inside a GiftLogActivity, loading pages
 * from a JSON API and opening the claim screen for unclaimed wins. The fragment's
 * onActivityCreated calls showPage, which calls loadData and then requestHistory; that request's
 * callback fills logList and calls bindList, which creates the adapter or refreshes it. A startId
 * of Integer.MAX_VALUE means a fresh first page that replaces the list; any other startId is the
 * LogId of the last row, and that page is appended. The fields logList, hasMore and the footer's
 * visibility are shared by the scroll listener, the callback and onFooterRefresh. After a
 * successful claim, onActivityResult reloads the first page and can open a share dialog.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.GetGiftActivity;
import com.dalrotia.xiaobao.GiftLogActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Gift;
import com.dalrotia.xiaobao.entity.WinningLog;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.ShareUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 中奖记录WinningLogFragment
public class WinningLogFragment extends Fragment implements
        View.OnClickListener
{
    /**
     * Sent as pageSize, and a returned page with fewer rows than this marks the end of the data.
     */
    private static final int PAGE_SIZE = 20; // 页大小
    /**
     * Matched in onActivityResult to tell the claim screen's result apart.
     */
    private static final int REQ_CODE_GETGIFT = 102;

    /**
     * Set in onAttach by a cast, so the host must be a GiftLogActivity; it is used only to switch
     * its header waiting indicator.
     */
    private GiftLogActivity parent;
    // --Content view
    private PullToRefreshListView pullToRefreshListView;
    private ListView listView;
    private WinningLogAdapter adapter;
    /**
     * Visible only while a next-page request is in flight; the scroll listener checks it so that a
     * scroll does not start overlapping page loads.
     */
    private View footerWaiting = null;
    private LinearLayout pnlWaiting;
    private LinearLayout pnlEmpty;
    private LinearLayout pnlOffline;
    /**
     * Set back to true on every response, then cleared when a page comes back short or the total
     * count is reached.
     */
    private boolean hasMore = true;
    /**
     * The adapter stores this same list object, so clearing or appending here shows after
     * notifyDataSetChanged.
     */
    private List<WinningLog> logList = new ArrayList<WinningLog>();

    /**
     * Only one request is kept; requestHistory cancels a still-running one before starting the
     * next.
     */
    private AsyncTaskRequestAPI taskRequestHistory; // 请求历史

    @Override
    public void onAttach(Activity activity)
    {
        parent = (GiftLogActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(
                R.layout.gift_winninglog_list,
                container, false);
        initView(view);
        return view;
    }

    private void initView(View v)
    {
        pnlWaiting = (LinearLayout) v
                .findViewById(R.id.pnlWaiting);
        // The list stays hidden and the full-screen waiting panel shows until the first response
        // arrives.
        pnlWaiting.setVisibility(View.VISIBLE);

        pnlEmpty = (LinearLayout) v
                .findViewById(R.id.pnlEmpty);
        pnlEmpty.setVisibility(View.GONE);

        pnlOffline = (LinearLayout) v.findViewById(R.id.pnlOffline);
        pnlOffline.setVisibility(View.GONE);

        // Both panels act as retry buttons through onClick.
        pnlEmpty.setOnClickListener(this);
        pnlOffline.setOnClickListener(this);

        // 下拉刷新数据
        pullToRefreshListView = (PullToRefreshListView) v
                .findViewById(R.id.main_refresh_list);
        pullToRefreshListView.setVisibility(View.GONE);

        // 下拉刷新初始化
        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
                {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView)
                    {
                        // 下拉刷新
                        loadData(Integer.MAX_VALUE);
                        // Set after loadData, which turns the header indicator off when the
                        // waiting panel is showing; a pull refresh always ends with it on.
                        parent.setHeaderWaiting(true);
                    }
                });
        pullToRefreshListView.onRefreshComplete();

        // 列表初始化
        listView = pullToRefreshListView.getRefreshableView();
        listView.setFooterDividersEnabled(true);

        footerWaiting = getActivity().getLayoutInflater()
                .inflate(R.layout.list_item_refresh_footer, null);
        footerWaiting.setVisibility(View.GONE);
        // The footer is a list row, so it counts in totalItemCount in onScroll and can be clicked;
        // getItem returns null for positions past the data.
        listView.addFooterView(footerWaiting);

        // 列表滚动监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // <p>scrollState:<br/>
                // 1) SCROLL_STATE_IDLE<br/>
                // 2) SCROLL_STATE_TOUCH_SCROLL<br/>
                // 3) SCROLL_STATE_FLING<br/>
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount)
            {
                // <p>firstVisibleItem:表示在当前屏幕显示的第一个listItem在整个listView里的位置</p>
                // <p>visibleItemCount:表示在现时屏幕可以见到的ListItem的个数</p>
                // <p>totalItemCount:表示长度</p>
                if (adapter != null && hasMore)
                {
                    // Loading starts when the last visible row is within four rows of the
                    // end, and only while the footer is hidden, so one scroll does not fire
                    // several page requests.
                    if (footerWaiting.getVisibility() == View.GONE
                            && visibleItemCount >= 1
                            && (firstVisibleItem + visibleItemCount) >= totalItemCount - 4)
                    {
                        onFooterRefresh(footerWaiting);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // 未领取的奖品，打开领奖页面
                WinningLog log = adapter.getItem(position - 1);

                // Status -1 is what the adapter labels unclaimed; only those rows open the claim
                // screen, and Status is compared as a boxed Integer.
                if (log != null && log.Status.equals(-1))
                {
                    Intent intent = new Intent(getActivity(),
                            GetGiftActivity.class);
                    // The claim screen gets a Gift built from the log's id and name with IsVirtual
                    // 0, plus the LotteryId; its result comes back under REQ_CODE_GETGIFT.
                    intent.putExtra("Type", 0);

                    Gift gift = new Gift();
                    gift.GiftId = log.GiftId;
                    gift.GiftName = log.GiftName;
                    gift.IsVirtual = 0;
                    intent.putExtra("Gift", gift);
                    intent.putExtra("LotteryId", log.LotteryId);
                    intent.putExtra("ForResult", true);
                    startActivityForResult(intent,
                            REQ_CODE_GETGIFT);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because loadData reads getActivity and parent.
        showPage();
    }

    // 显示页面
    private void showPage()
    {
        if (pnlWaiting != null)
        {
            // If the view is re-created while this instance still holds an adapter, the cached
            // rows are attached to the new ListView with no new request.
            if (adapter != null)
            {
                // 显示列表
                pnlWaiting.setVisibility(View.GONE);
                pnlEmpty.setVisibility(View.GONE);
                pullToRefreshListView.setVisibility(View.VISIBLE);

                // 显示列表
                listView.setAdapter(adapter);
            }
            else
            {
                // 加载中
                pnlWaiting.setVisibility(View.VISIBLE);
                pullToRefreshListView.setVisibility(View.GONE);

                loadData(Integer.MAX_VALUE);
            }
        }
    }

    // 加载历史数据
    private void loadData(int fromId)
    {
        // Skips the load when the fragment is not attached, since the request needs the activity's
        // application context.
        if (getActivity() == null)
            return;

        pnlOffline.setVisibility(View.GONE);
        if (adapter == null)
            pnlWaiting.setVisibility(View.VISIBLE);
        // Only one indicator shows at a time. On the first load the adapter is null, the panel is
        // visible and the header is turned off; when paging, the panel is hidden, so the header
        // turns on.
        if (pnlWaiting.getVisibility() == View.GONE)
            parent.setHeaderWaiting(true);
        else
            parent.setHeaderWaiting(false);
        pnlEmpty.setVisibility(View.GONE);

        requestHistory(fromId);
    }

    private void requestHistory(int fromId)
    {
        // Cancels the running request so that a pull refresh and a page load do not both fill
        // logList.
        if (taskRequestHistory != null
                && taskRequestHistory.getStatus().equals(AsyncTask.Status.RUNNING))
            taskRequestHistory.cancel(true);

        taskRequestHistory = new AsyncTaskRequestAPI(getActivity()
                .getApplicationContext());
        RequestPacket p = new RequestPacket();
        p.api = "/?json=gender/get_winning_log_list";
        p.addArgument("userId", MyApp.getTicket().UserId);
        p.addArgument("pageSize", PAGE_SIZE);
        // Integer.MAX_VALUE for a first page or refresh, otherwise the LogId of the last loaded
        // row.
        p.addArgument("startId", fromId);

        taskRequestHistory
                .setOnAsyncTaskListener(new OnAsyncTaskEventListener()
                {
                    @Override
                    public void OnPostExecute(ResponsePacket response)
                    {
                        // The response can arrive after the fragment is detached; updating views
                        // then would fail.
                        if (getActivity() == null)
                            return;

                        hasMore = true;

                        // Every indicator is cleared before the result is checked, so error and
                        // success paths both end with them hidden.
                        pnlWaiting.setVisibility(View.GONE);
                        parent.setHeaderWaiting(false);
                        pullToRefreshListView.onRefreshComplete();
                        footerWaiting.setVisibility(View.GONE);

                        if (response.Error != null)
                        {
                            // A network error shows the offline panel, which retries when tapped;
                            // any other error only shows its message in a toast.
                            if (response.Error.Code == R.string.alert_NetWorkErr)
                                pnlOffline.setVisibility(View.VISIBLE);
                            else
                                Utility.showToast(
                                        getActivity()
                                                .getApplicationContext(),
                                        response.Error.Message,
                                        Toast.LENGTH_LONG);
                        }
                        else
                        {
                            // A body that does not start with "{" is treated like a network
                            // failure.
                            if (!response.ResponseHTML.startsWith("{"))
                                pnlOffline.setVisibility(View.VISIBLE);
                            else
                                try
                                {
                                    JSONObject jsonData = new JSONObject(
                                            response.ResponseHTML);
                                    // 总记录数
                                    if (!jsonData.isNull("count")
                                            && fromId < Integer.MAX_VALUE
                                            && logList.size() >= jsonData
                                                    .getInt("count"))
                                        hasMore = false;

                                    if (!jsonData.isNull("result"))
                                    {
                                        List<WinningLog> list = WinningLog
                                                .parseJsonArray(jsonData
                                                        .getJSONArray("result"));
                                        // Example: a page of 12 rows is under 20, so no further
                                        // page is requested.
                                        if (list.size() < PAGE_SIZE)
                                            hasMore = false;

                                        // A refresh replaces the rows and a next-page load appends
                                        // to them.
                                        if (fromId >= Integer.MAX_VALUE)
                                            logList.clear();

                                        logList.addAll(list);

                                        // Runs only when "result" is present; otherwise, and on a
                                        // JSONException, the list and panels stay as they were.
                                        bindList();
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                        }
                    }
                });
        taskRequestHistory.executeExt(new RequestPacket[] { p });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // Both panels retry from the first page.
        case R.id.pnlEmpty:
        case R.id.pnlOffline:
            // 加载中
            pnlWaiting.setVisibility(View.VISIBLE);
            loadData(Integer.MAX_VALUE);
            break;
        }
    }

    private void bindList()
    {
        // An empty result hides the list and shows the empty panel, which can be tapped to retry.
        if (logList.size() > 0)
        {
            // bind adapter
            if (adapter != null)
                adapter.notifyDataSetChanged();
            else
            {
                // The adapter is created on the first non-empty result and reused after that.
                adapter = new WinningLogAdapter(logList);
                listView.setAdapter(adapter);
            }
            pullToRefreshListView.setVisibility(View.VISIBLE);
            pnlEmpty.setVisibility(View.GONE);
        }
        else
        {
            pullToRefreshListView.setVisibility(View.GONE);
            pnlEmpty.setVisibility(View.VISIBLE);
        }
    }

    // 滑动到最底部的回调
    protected void onFooterRefresh(View footerWaiting2)
    {
        // Needs loaded rows and more data; hasMore is false after a short page or once the count
        // is reached.
        if (adapter != null && adapter.getCount() > 0 && hasMore)
        {
            footerWaiting2.setVisibility(View.VISIBLE);
            // Example: if the last row's LogId is 1057, the next request sends startId 1057.
            int startId = adapter.getItem(adapter.getCount() - 1).LogId;
            loadData(startId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK is a static Activity constant, read here through the activity instance.
        if (requestCode == REQ_CODE_GETGIFT
                && resultCode == getActivity().RESULT_OK)
        {
            parent.setHeaderWaiting(true);
            // Reloads the first page so the claimed row shows its new status.
            loadData(Integer.MAX_VALUE);

            // 是否分享中奖
            boolean share = data.getBooleanExtra("Share", false);
            if (share)
            {
                String appURL = MobclickAgent.getConfigParams(getActivity(), "AppHome");
                // Falls back to the built-in address when the config value is missing or has 10 or
                // fewer characters after trimming.
                if (appURL == null || appURL.trim().length() <= 10)
                    appURL = "http://www.app-home.example/about.html";
                
                // 分享链接
                String url = appURL.replace("about.html", "gift.php");
                url += "?id=" + data.getIntExtra("GiftId", 0) + "&uid="
                        + MyApp.getTicket().UserId;
                
                ShareUtils.openShare(getActivity(),
                        getString(R.string.app_name),
                        "看笑神真的能赚礼物，刚刚兑换了" + data.getStringExtra("GiftName")
                                +"，大家都来试试手气吧！", null,
                        url);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops a pending request along with the fragment; the callback also checks getActivity
        // for requests that finish anyway.
        if (taskRequestHistory != null
                && taskRequestHistory.getStatus().equals(AsyncTask.Status.RUNNING))
            taskRequestHistory.cancel(true);
    }

    /**
     * Draws each win as a row with its gift name, date and status over the list it is given, which
     * here is the fragment's logList.
     */
    protected class WinningLogAdapter extends BaseAdapter
    {

        private LayoutInflater inflater;
        private List<WinningLog> list;

        public WinningLogAdapter(List<WinningLog> list)
        {
            this.inflater = getActivity().getLayoutInflater();
            this.list = list;
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public WinningLog getItem(int position)
        {
            // Positions at or past the end, such as the footer row, give null instead of throwing.
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Empties the stored list, and because that is logList, it also empties the fragment's
         * data.
         */
        public void clear()
        {
            this.list.clear();
        }

        private class ViewHolder
        {
            TextView labName; // 奖品名
            TextView labDate; // 日期
            TextView labStatus; // 状态
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            WinningLog log = this.list.get(position);

            ViewHolder holder;
            // Each new row view is inflated once, its three TextViews are looked up once, and they
            // are cached in the tag for reuse when the row is recycled.
            if (convertView == null)
            {
                convertView = inflater.inflate(
                        R.layout.list_item_winninglog, null);
                holder = new ViewHolder();
                holder.labName = (TextView) convertView.findViewById(R.id.labName);
                holder.labDate = (TextView) convertView.findViewById(R.id.labDate);
                holder.labStatus = (TextView) convertView.findViewById(R.id.labStatus);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();
            

            // fill data
            holder.labName.setText(log.GiftName);
            // CreateDate is passed to Date(long) as milliseconds since the epoch and shown as a
            // day only.
            holder.labDate.setText(StringUtils.formatDateTime(new Date(log.CreateDate), "yyyy-MM-dd"));
            
            // The status codes map to labels and colours: -2 is expired (grey), -1 unclaimed
            // (green), 0 being confirmed (red resource), and 1 redeemed (grey).
            switch(log.Status)
            {
            case -2:
                holder.labStatus.setText("已过期");
                holder.labStatus.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                break;
            case -1:
                holder.labStatus.setText("未领取");
                holder.labStatus.setTextColor(Color.rgb(84, 195, 68));
                break;
            case 0:
                holder.labStatus.setText("确认中");
                holder.labStatus.setTextColor(getResources().getColor(R.color.red));
                break;
            case 1:
                holder.labStatus.setText("已兑换");
                holder.labStatus.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                break;
            }

            return convertView;
        }
    }

}
