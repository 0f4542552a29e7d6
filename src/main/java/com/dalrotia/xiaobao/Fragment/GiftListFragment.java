/*
 * Shows a paged grid of gifts that can be exchanged for coins (金币), inside a GiftMallActivity
 * host. onActivityCreated calls showPage, which either reattaches an existing adapter or calls
 * loadData, which starts requestGift; the response callback parses JSON into giftList and calls
 * bindList to create or refresh the GiftAdapter. The scroll listener calls onFooterRefresh near
 * the bottom to fetch the next page, gated by the shared hasMore and footerWaiting flags so only
 * one page request runs at a time. Tapping a gift sends the user to login, to DayTaskActivity when
 * coins are short, or to GetGiftActivity after confirmation.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.DayTaskActivity;
import com.dalrotia.xiaobao.GetGiftActivity;
import com.dalrotia.xiaobao.GiftMallActivity;
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Gift;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金币兑换礼品的列表
 */
public class GiftListFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the single in-flight list request; requestGift cancels a running one before starting
     * another, and onDestroy cancels it so no callback arrives after teardown.
     */
    private AsyncTaskRequestAPI taskRequestGift;
    /**
     * Set by onFooterRefresh and cleared in the response callback, so repeated onScroll events
     * while a page is loading do not fire duplicate requests.
     */
    private boolean footerWaiting = false;
    /**
     * Reset to true on each response and cleared when the server count is reached or a page comes
     * back shorter than PAGE_SIZE; while false, scrolling no longer loads pages.
     */
    private boolean hasMore = true;

    private LinearLayout pnlWaiting;

    private LinearLayout pnlOffline;
    private GridView gridView;

    private final static int PAGE_SIZE = 20;
    private GiftAdapter adapter;

    /**
     * One-based index of the next page to request; it only advances after a page arrives and more
     * remain.
     */
    private int pageIndex = 1;

    private List<Gift> giftList = new ArrayList<Gift>();

    /**
     * Set in onAttach by casting the host, so attaching to any other activity throws
     * ClassCastException; used to toggle the header loading indicator.
     */
    private GiftMallActivity parent;


    @Override
    public void onAttach(Activity activity) {
        parent = (GiftMallActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gift_list, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
        pnlWaiting.setVisibility(View.VISIBLE);

        pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
        pnlOffline.setVisibility(View.GONE);

        gridView = (GridView) view.findViewById(R.id.gridView);
        // Column count is screen width divided by the pixel size of 160dp, with integer division;
        // for example, if 160dp is 480px, a 1080px-wide screen gives 2 columns.
        gridView.setNumColumns(
                getActivity().getWindowManager().getDefaultDisplay().getWidth()
                        / Utility.dip2px(getActivity(), 160));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Gift gift = adapter.getItem(position);
                // A null ticket is treated as not logged in: a toast is shown and LoginActivity is
                // opened instead of any exchange.
                if (MyApp.getTicket() == null) {
                    Utility.showToast(getActivity().getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else if (MyApp.getTicket().Money < gift.Money) {
                    Utility.showConfirmDialog(getActivity(), getString(R.string.gift_too_little), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), DayTaskActivity.class);
                            startActivity(intent);
                        }
                    }, null);
                } else {
                    // The confirm text fills two HTML-coloured arguments, the price with a 金币
                    // suffix and the gift name; confirming opens GetGiftActivity with Type 1 and
                    // the Gift extra, which compiles only if Gift is Serializable or Parcelable.
                    Utility.showConfirmDialog(getActivity(), getString(R.string.gift_exchange_confirm,
                                    "<font color=#f13641>" + gift.Money + "金币</font>",
                                    "<font color=#f13641>" + gift.GiftName + "</font>")
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), GetGiftActivity.class);
                                    intent.putExtra("Type", 1);
                                    intent.putExtra("Gift", (Gift) gift);
                                    startActivity(intent);
                                }
                            }, null);
                }
            }
        });


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only scroll-triggered paging is allowed once the first page has produced an
                // adapter, more pages remain, and no page request is pending.
                if (adapter != null && hasMore && !footerWaiting) {
                    if (visibleItemCount >= 1) {
                        // Loads ahead when within four items of the end; for example,
                        // firstVisibleItem 12 and visibleItemCount 6 give 18, which is at least 20
                        // - 4 = 16 when totalItemCount is 20, so the next page is requested.
                        int lastItemPosition = firstVisibleItem + visibleItemCount;
                        if (lastItemPosition >= totalItemCount - 4)// 接近底部时加载下一页
                            onFooterRefresh();
                    }
                }
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showPage();
    }

    /**
     * If the adapter survived a view recreation, it is reattached without a network call;
     * otherwise the central waiting panel is shown and the current page is loaded.
     */
    private void showPage() {
        if (pnlWaiting != null) {
            if (adapter != null) {
                pnlWaiting.setVisibility(View.GONE);
                gridView.setAdapter(adapter);
            } else {
                pnlWaiting.setVisibility(View.VISIBLE);
                loadData(pageIndex);
            }
        }
    }

    private void loadData(int pageIndex) {
        // Skipped while detached, because the request and UI updates below need a live activity.
        if (this.getActivity() != null) {
            pnlOffline.setVisibility(View.GONE);
            if (adapter == null) {
                pnlWaiting.setVisibility(View.VISIBLE);
            }

            // The header indicator is used only when the central panel is hidden, which is the
            // case for pages after the first; the first load shows pnlWaiting instead.
            if (pnlWaiting.getVisibility() == View.GONE)
                parent.setHeaderWaiting(true);
            else
                parent.setHeaderWaiting(false);
            requestGift(pageIndex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskRequestGift != null && taskRequestGift.getStatus().equals(AsyncTask.Status.RUNNING)) {
            taskRequestGift.cancel(true);
        }
    }


    private void requestGift(final int pageIndex) {
        if (taskRequestGift != null && taskRequestGift.getStatus().equals(AsyncTask.Status.RUNNING)) {
            taskRequestGift.cancel(true);
        }
        // A new task object is created on each call because an AsyncTask can only be executed
        // once.
        taskRequestGift = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
        RequestPacket request = new RequestPacket();
        request.api = "/?json=gender/get_gift_list";
        // userId is sent only for a logged-in user; pageSize and pageIndex are always sent.
        if (MyApp.getTicket() != null) {
            request.addArgument("userId", MyApp.getTicket().UserId);
        }
        request.addArgument("pageSize", PAGE_SIZE);
        request.addArgument("pageIndex", pageIndex);

        taskRequestGift.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket response) {
                // A detached fragment ignores the response, since every step below touches views
                // or the activity.
                if (getActivity() != null) {
                    hasMore = true;
                    pnlWaiting.setVisibility(View.GONE);
                    parent.setHeaderWaiting(false);

                    if (response.Error != null) {
                        // A network error, identified by its code matching the alert_NetWorkErr
                        // string resource id, shows the offline panel; any other error is shown as
                        // a long toast with its message.
                        if (response.Error.Code == R.string.alert_NetWorkErr) {
                            pnlOffline.setVisibility(View.VISIBLE);
                        } else {
                            Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
                        }
                    } else {
                        // A body that does not start with "{" is treated like being offline;
                        // footerWaiting is cleared here because this path returns before the
                        // common reset.
                        if (!response.ResponseHTML.startsWith("{")) {
                            pnlOffline.setVisibility(View.VISIBLE);
                            footerWaiting = false;
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(response.ResponseHTML);
                            if (!obj.isNull("count")) {
                                // Compares the server's total count with the items already held,
                                // before this page is merged.
                                if (giftList.size() >= obj.getInt("count")) {
                                    hasMore = false;
                                }
                            }
                            if (!obj.isNull("result")) {
                                List<Gift> gifts = Gift.parseJsonArray(obj.getJSONArray("result"));
                                // A page shorter than PAGE_SIZE is taken as the last one; for
                                // example, 13 results with PAGE_SIZE 20 set hasMore to false.
                                if (gifts.size() < PAGE_SIZE) {
                                    hasMore = false;
                                }
                                // Page 1 replaces the list and later pages append to it.
                                if (pageIndex == 1) {
                                    giftList = gifts;
                                } else {
                                    giftList.addAll(gifts);
                                }
                                bindList();
                                // The index advances only while more remain, so after the last
                                // page it stays on that page's number.
                                if (hasMore) {
                                    GiftListFragment.this.pageIndex++;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared on both the error and success paths so that scrolling can trigger
                    // the next page again.
                    footerWaiting = false;
                }
            }
        });
        taskRequestGift.executeExt(request);

    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Does nothing for an empty list; the first non-empty result creates the adapter over
     * giftList, and later results only notify it of changes.
     */
    private void bindList() {
        if (giftList.size() > 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new GiftAdapter(giftList);
                gridView.setAdapter(adapter);
            }
        }
    }

    protected void onFooterRefresh() {
        // Requires the first page to have produced items, so scrolling over an empty grid never
        // starts paging.
        if (adapter != null && adapter.getCount() > 0 && hasMore) {
            footerWaiting = true;
            loadData(pageIndex);
        }
    }

    /**
     * Binds each gift's name, coloured price, icon and an affordability badge into a recycled grid
     * cell.
     */
    protected class GiftAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Gift> list;
        /**
         * The coin balance is read from the ticket once at construction and stays 0 with no
         * ticket, so every badge stays hidden for a logged-out user.
         */
        private int money = 0;
        //init image loader
        protected ImageLoader imageLoader = ImageLoader.getInstance();
        protected DisplayImageOptions options;

        public GiftAdapter(List<Gift> list) {
            this.list = list;
            inflater = getActivity().getLayoutInflater();
            // ARGB_8888 with no scaling keeps decoded icons at their original size. The 500 ms fade
            // runs on each display.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.NONE)
                    .resetViewBeforeLoading(false)  // default
                    .considerExifParams(false) // default
                    .displayer(new FadeInBitmapDisplayer(500))
                    .build();
            if (MyApp.getTicket() != null) {
                money = MyApp.getTicket().Money;
            }
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Gift getItem(int position) {
            // Positions at or beyond the list size return null instead of throwing.
            return (position < list.size()) ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void clear() {
            list.clear();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Gift item = list.get(position);
            ViewHolder holder = null;
            // The cell layout is inflated and its child views are looked up only for a new cell;
            // recycled cells reuse the ViewHolder stored in the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_gift, null);
                holder = new ViewHolder();
                holder.labName = (TextView) view.findViewById(R.id.labName);
                holder.labMoney = (TextView) view.findViewById(R.id.labMoney);
                holder.imgGift = (ImageView) view.findViewById(R.id.imgGift);
                holder.imgUsable = (ImageView) view.findViewById(R.id.imgUsable);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.labName.setText(item.GiftName);
            holder.labMoney.setText(Html.fromHtml(getString(R.string.user_money, "<font color=#f13641>" + item.Money + "</font>")));
            // Clears the recycled cell's previous bitmap first, so a cell whose icon is missing or
            // not http-prefixed shows nothing instead of another gift's image.
            holder.imgGift.setImageBitmap(null);
            if (item.Icon != null && item.Icon.startsWith("http"))
                imageLoader.displayImage(item.Icon, holder.imgGift, options, MyApp.imageLoadingListener);

            // The badge shows when the balance covers the price; for example, a balance of 500
            // shows it for a 300-coin gift but hides it for a 600-coin gift.
            if (money >= item.Money) {
                holder.imgUsable.setVisibility(View.VISIBLE);
            } else {
                holder.imgUsable.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Caches the four child views so that getView avoids findViewById on recycled cells.
         */
        private class ViewHolder {
            TextView labName;
            TextView labMoney;
            ImageView imgGift;
            ImageView imgUsable;
        }

    }

}
