/*
 * Shows a dialog of five buttons for choosing how to post. A click first checks for a login
 * ticket: without one, the login screen opens whichever button was pressed. With a ticket, the
 * matching activity starts with flag extras, and the optional subject is passed to every activity
 * except the audit screen. Every path that starts an activity also dismisses the dialog.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalrotia.xiaobao.AuditArticleActivity;
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.PostArticleActivity;
import com.dalrotia.xiaobao.PostAudioActivity;
import com.dalrotia.xiaobao.R;

public class PostNewDialog extends Dialog implements View.OnClickListener
{
    /**
     * Used to start every activity from onClick.
     */
    private Context context;
    /**
     * Null when built with the two-argument constructor, in which case no "Subject" extra is
     * added.
     */
    private String subject;
    public PostNewDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
    }
    public PostNewDialog(Context context, String subject, int theme){
        super(context, theme);
        this.context = context;
        this.subject = subject;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_post_new);

        initView();
    }

    private void initView()
    {
        Button btnPostText = (Button) findViewById(R.id.btnPostText);
        btnPostText.setOnClickListener(this);
        Button btnPostPic = (Button) findViewById(R.id.btnPostPic);
        btnPostPic.setOnClickListener(this);
        Button btnPostAudio = (Button) findViewById(R.id.btnPostAudio);
        btnPostAudio.setOnClickListener(this);
        Button btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
        btnTakePhoto.setOnClickListener(this);
        Button btnAddAudit = (Button) findViewById(R.id.btnAddAudit);
        btnAddAudit.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        // A null ticket means no user is signed in, so the login screen opens instead of the
        // chosen action.
        if (MyApp.getTicket() == null)
        {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            dismiss();
        }
        else
        switch (v.getId())
        {
            case R.id.btnPostText:
                // Plain text post: PostArticleActivity with no mode flag.
                Intent intent = new Intent(context, PostArticleActivity.class);
                if (subject != null)
                    intent.putExtra("Subject", subject);
                context.startActivity(intent);
                dismiss();
                break;
            case R.id.btnPostPic:
                intent = new Intent(context, PostArticleActivity.class);
                // The same activity as a text post, with "PostPic" set to true.
                intent.putExtra("PostPic", true);
                if (subject != null)
                    intent.putExtra("Subject", subject);
                context.startActivity(intent);
                dismiss();
                break;
            case R.id.btnPostAudio:
                intent = new Intent(context, PostAudioActivity.class);
                if (subject != null)
                    intent.putExtra("Subject", subject);
                context.startActivity(intent);
                dismiss();
                break;
            case R.id.btnTakePhoto:
                intent = new Intent(context, PostArticleActivity.class);
                // Again PostArticleActivity, with "takePhoto" set to true.
                intent.putExtra("takePhoto", true);
                if (subject != null)
                    intent.putExtra("Subject", subject);
                context.startActivity(intent);
                dismiss();
                break;
            case R.id.btnAddAudit: {
                // The audit screen gets no Subject extra.
                intent = new Intent(context, AuditArticleActivity.class);
                context.startActivity(intent);
                dismiss();
            }
            break;
        }
    }
}
