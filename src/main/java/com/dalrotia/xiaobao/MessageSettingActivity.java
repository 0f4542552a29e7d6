/*
 * Loads the user's push-notification settings from the server, shows them as five checkboxes, and
 * sends one setting back each time a box is toggled. Every request goes through loadData, which
 * cancels a running request, locks the checkboxes and hides the clear button until the response
 * arrives. A response's "result" array replaces the settings cached in MyApp. bindList reads that
 * cache back into the checkboxes, but only after the first fetch, the one sent without data. A
 * successful return from MessageClearActivity closes this screen with RESULT_OK as well.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.Setting;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息设置
 */
public class MessageSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that lets onActivityResult recognise the result coming back from
     * MessageClearActivity.
     */
    public static final int REQ_CODE_CLEAR = 101;

    private ProgressBar progHeader;
    private CheckBox chkPushComment;
    private CheckBox chkPushReply;
    private CheckBox chkPushArticle;
    private CheckBox chkPushAudit;
    private CheckBox chkPushRecommend;
    private Button btnClear;

    /**
     * Holds the latest request so that a newer request or onDestroy can cancel it.
     */
    private AsyncTaskRequestAPI taskRequest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_setting);

        initView();

        // bindList runs before the listeners below are attached, so restoring the cached values
        // here sends no update request.
        bindList();

        chkPushComment.setOnCheckedChangeListener(onCheckedChangeListener);
        chkPushReply.setOnCheckedChangeListener(onCheckedChangeListener);
        chkPushArticle.setOnCheckedChangeListener(onCheckedChangeListener);
        chkPushAudit.setOnCheckedChangeListener(onCheckedChangeListener);
        chkPushRecommend.setOnCheckedChangeListener(onCheckedChangeListener);

        // Progress is shown and the clear button hidden until the first load completes.
        progHeader.setVisibility(View.VISIBLE);
        btnClear.setVisibility(View.GONE);

        // Null data makes a fetch-only request, and its response rebinds the checkboxes.
        loadData(null);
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

    private void initView() {
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        progHeader = (ProgressBar) findViewById(R.id.progHeader);

        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        chkPushComment = (CheckBox) findViewById(R.id.chkPushComment);
        chkPushReply = (CheckBox) findViewById(R.id.chkPushReply);
        chkPushArticle = (CheckBox) findViewById(R.id.chkPushArticle);
        chkPushAudit = (CheckBox) findViewById(R.id.chkPushAudit);
        chkPushRecommend = (CheckBox) findViewById(R.id.chkPushRecommend);
    }

    /**
     * 设置项刷新
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            progHeader.setVisibility(View.VISIBLE);

            // The checkbox's tag is used as the setting name, and the checked state is sent as "1"
            // or "0".
            String data = buildData(buttonView.getTag().toString(), isChecked ? "1" : "0");
            loadData(data);
        }
    };

    private void loadData(final String data) {
        // Only a task in RUNNING state is cancelled; a task that is still PENDING is simply
        // replaced.
        if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
            taskRequest.cancel(true);
        }

        // The checkboxes stay disabled until the response handler re-enables them, so no second
        // toggle can be sent while a request is in flight.
        btnClear.setVisibility(View.GONE);
        chkPushComment.setEnabled(false);
        chkPushReply.setEnabled(false);
        chkPushArticle.setEnabled(false);
        chkPushAudit.setEnabled(false);
        chkPushRecommend.setEnabled(false);

        taskRequest = new AsyncTaskRequestAPI(getApplicationContext());

        final RequestPacket request = new RequestPacket();
        request.api = "/?json=gender/user_settings";
        // Without a login ticket the request is still sent, with userId 0.
        if (MyApp.getTicket() != null) {
            request.addArgument("userId", MyApp.getTicket().UserId);
        }
        else {
            request.addArgument("userId", 0);
        }

        if (data != null) {
            request.addArgument("data", data);
        }

        taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(final ResponsePacket response) {
                // If the activity is finishing, the whole response is ignored and the views are
                // left as they are.
                if (!isFinishing()) {
                    progHeader.setVisibility(View.GONE);
                    btnClear.setVisibility(View.VISIBLE);

                    if (response.Error != null) {
                        Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
                    }
                    else {
                        // A body that does not start with "{" counts as a network error. Parsing is
                        // skipped, and the checkboxes are still re-enabled below.
                        if (!response.ResponseHTML.startsWith("{")) {
                            Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
                        }
                        else try {
                            JSONObject obj = new JSONObject(response.ResponseHTML);
                            // A missing or null "result" leaves the cached settings unchanged.
                            if (!obj.isNull("result")) {
                                List<Setting> settings = Setting.parseJsonArray(obj.getJSONArray("result"));
                                if (settings != null) {
                                    MyApp.setUserSettings(settings); // 设置缓存
                                }
                            }

                            // Only the initial fetch rebinds the list; responses to a toggle leave
                            // the boxes as the user set them.
                            if (data == null) {
                                // 初始化列表
                                bindList();
                            }
                        }
                        catch (JSONException e) {
                            Utility.showToast(getApplicationContext(), R.string.alert_JsonDataError, Toast.LENGTH_SHORT);
                        }
                    }

                    // Reached after an error, a non-JSON body, a parse failure or success alike.
                    chkPushComment.setEnabled(true);
                    chkPushReply.setEnabled(true);
                    chkPushArticle.setEnabled(true);
                    chkPushAudit.setEnabled(true);
                    chkPushRecommend.setEnabled(true);
                }
            }
        });

        taskRequest.executeExt(request);
    }

    /**
     * 构建一个JSON数据
     */
    private String buildData(String name, String value) {
        // Wraps one name/value pair in an array; for example, a tag of PushComment with a checked
        // box gives [{"PushComment":"1"}].
        JSONArray list = new JSONArray();
        JSONObject map = new JSONObject();
        try {
            map.put(name, value);
            list.put(map);
        }
        catch (JSONException e) {
            e.printStackTrace();
            // With null returned, loadData sends a request without data, and its response then
            // rebinds the list as on first load.
            return null;
        }
        return list.toString();
    }

    /**
     * 绑定列表
     */
    private void bindList() {
        // A setting missing from the cache leaves its checkbox untouched; a value other than "1",
        // including null, unchecks it.
        Setting pushComment = MyApp.getUserSetting("PushComment");
        if (pushComment != null) {
            chkPushComment.setChecked("1".equals(pushComment.SettingValue)); // 设置选中状态
        }

        Setting pushReply = MyApp.getUserSetting("PushReply");
        if (pushReply != null) {
            chkPushReply.setChecked("1".equals(pushReply.SettingValue)); // 设置选中状态
        }

        Setting pushArticle = MyApp.getUserSetting("PushArticle");
        if (pushArticle != null) {
            chkPushArticle.setChecked("1".equals(pushArticle.SettingValue)); // 设置选中状态
        }

        Setting pushAudit = MyApp.getUserSetting("PushAudit");
        if (pushAudit != null) {
            chkPushAudit.setChecked("1".equals(pushAudit.SettingValue)); // 设置选中状态
        }

        Setting pushRecommend = MyApp.getUserSetting("PushRecommend");
        if (pushRecommend != null) {
            chkPushRecommend.setChecked("1".equals(pushRecommend.SettingValue)); // 设置选中状态
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;

            case R.id.btnClear: {
                Intent intent = new Intent(this, MessageClearActivity.class);
                startActivityForResult(intent, REQ_CODE_CLEAR);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled clear, keeps this screen open.
        if (requestCode == REQ_CODE_CLEAR && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a running request from finishing after the activity has been
        // destroyed.
        if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
            taskRequest.cancel(true);
        }
    }
}
