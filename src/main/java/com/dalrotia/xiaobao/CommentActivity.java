/*
 * Composes a comment or a reply and posts it to gender/post_comment. onCreate reads the target ids
 * from the extras, pre-fills an @ mention for replies and adds the sticker panel fragment.
 * onSmiliesSelected appends the sticker token and remembers the sticker. Submit validates the
 * trimmed text and runs one request at a time. On success it records the comment time, returns
 * RESULT_OK and finishes.
 */
package com.dalrotia.xiaobao;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.SmileFragment;
import com.dalrotia.xiaobao.entity.Smilies;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

/**
 * Writes a comment on a post (extras ArticleId, Title) or a reply to a comment (plus At, AtUserId,
 * AtCommentId). A chosen sticker is added to the text as "[Name]" and the last one chosen is sent
 * with the comment. Finishes with RESULT_OK once the server has taken the comment.
 */
public class CommentActivity extends BaseFragmentActivity implements View.OnClickListener, SmileFragment.StatusListener {
	private ProgressBar progHeader;
	private EditText txtComment;
	private Button btnSubmit;
	private View pnlSmile;
	private SmileFragment smileFragment;

	private int articleId;
	private int atUserId;
	private int atCommentId;
	private Smilies smilies;
	private AsyncTaskRequestAPI taskSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		// Missing extras default to 0. An atUserId of 0 still goes to the server, and an
		// atCommentId of 0 is left out.
		articleId = getIntent().getIntExtra("ArticleId", 0);
		atUserId = getIntent().getIntExtra("AtUserId", 0);
		atCommentId = getIntent().getIntExtra("AtCommentId", 0);
		String at = getIntent().getStringExtra("At");

		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		txtComment = (EditText) findViewById(R.id.txtComment);
		// A reply starts as "@nick " with the cursor placed after the space, ready for typing.
		if (at != null && at.length() > 0) {
			txtComment.setText("@" + at + " ");
			txtComment.setSelection(txtComment.getText().length());
		}

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		Button btnSmile = (Button) findViewById(R.id.btnSmile);
		btnSmile.setOnClickListener(this);

		pnlSmile = findViewById(R.id.pnlSmile);
		smileFragment = new SmileFragment();
		// The sticker fragment is added once here into pnlSmile. The panel is only shown or hidden
		// afterwards.
		getSupportFragmentManager().beginTransaction().add(R.id.pnlSmile, smileFragment).commit();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSmile:
			if (pnlSmile.getVisibility() == View.VISIBLE) {
				pnlSmile.setVisibility(View.GONE);
			} else {
				pnlSmile.setVisibility(View.VISIBLE);
				// The fragment's page is shown again each time the panel opens.
				smileFragment.showPage();
			}
			break;
		case R.id.btnSubmit:
			// Text that is empty after trimming, such as only spaces, is refused and focus returns
			// to the input.
			if (txtComment.getText().toString().trim().length() <= 0) {
				txtComment.requestFocus();
				Utility.showToast(getApplicationContext(), R.string.post_article_miss_content, Toast.LENGTH_SHORT);
			} else {
				submitComment(txtComment.getText().toString().trim());
			}
			break;
		}
	}

	@Override
	public void onSmiliesSelected(Smilies smilies) {
		txtComment.append("[" + smilies.Name + "]");
		// Only the last sticker picked is sent as smiliesId, though every pick adds its "[Name]"
		// token to the text.
		this.smilies = smilies;
	}

	private void submitComment(String comment) {
		// A second tap while a post is running is ignored, and the submit button is also disabled
		// until the response.
		if (taskSubmit != null && taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)) {
			return;
		}
		progHeader.setVisibility(View.VISIBLE);
		btnSubmit.setEnabled(false);

		taskSubmit = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/post_comment";
		request.addArgument("articleId", articleId);
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		request.addArgument("deviceId", MyApp.getDeviceId_2());
		request.addArgument("comment", comment);
		// Always sent; it is 0 for a plain comment.
		request.addArgument("atUserId", atUserId);
		if (atCommentId > 0) {
			request.addArgument("atCommentId", atCommentId);
		}
		if (smilies != null) {
			request.addArgument("smiliesId", smilies.SmiliesId);
		}
		taskSubmit.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// A response that arrives after the screen began finishing changes nothing.
				if (isFinishing()) {
					return;
				}
				progHeader.setVisibility(View.GONE);
				btnSubmit.setEnabled(true);
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (response.ResponseHTML.length() > 50) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else {
					// CommentListActivity reads this time: once it is above 0, a guest who is not
					// logged in is sent to login instead of getting another comment screen.
					MyApp.setLastCommentTime(System.currentTimeMillis());
					Utility.showToast(getApplicationContext(), R.string.comment_post_success, Toast.LENGTH_SHORT);
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		taskSubmit.executeExt(request);
	}
}
