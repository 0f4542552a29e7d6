/*
 * Shows the message tab: a login button that opens LoginActivity, and a pnlBody container that
 * holds a TabMyDialogueFragment child while MyApp has a ticket. initView makes the first check
 * when the view is built, and onResume checks again on every resume. On resume, the child is
 * replaced with a fresh one when a ticket exists, or removed when it does not, so the body follows
 * the login state after returning from LoginActivity.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;

public class TabMessageFragment extends Fragment implements View.OnClickListener {
    protected Button btnUser;
    protected ProgressBar progHeader;
	private FrameLayout pnlBody;
	protected Button btnRefresh;
	private Button btnLogin;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment manager attaches the returned view to the
	    // container itself.
	    View contentView = inflater.inflate(R.layout.tab_message_center, container, false); 
	    initView(contentView);
	    return contentView; 
	}
	
	/**
	 * Called from onCreateView. It must run before onResume touches the child fragment manager,
	 * because R.id.pnlBody has to exist in the inflated view for replace to find its container.
	 */
	protected void initView(View view) {
		pnlBody = (FrameLayout) view.findViewById(R.id.pnlBody);
		btnLogin = (Button) view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		if (MyApp.getTicket() != null) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			TabMyDialogueFragment myDialogue = new TabMyDialogueFragment();
			fragmentTransaction.replace(R.id.pnlBody, myDialogue);
			// commitAllowingStateLoss lets the commit go through even after state has been saved.
			// Any child that is lost this way is put back on the next onResume.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after each resume, so logging in through LoginActivity and returning shows the
		// dialogue list.
		if (MyApp.getTicket() != null) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			TabMyDialogueFragment myDialogue = new TabMyDialogueFragment();
			fragmentTransaction.replace(R.id.pnlBody, myDialogue);
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			// Without a ticket, any child left from an earlier login is removed, so logged-out
			// users no longer see the dialogue list.
			Fragment current = getChildFragmentManager().findFragmentById(R.id.pnlBody);
			if (current != null) {
				getChildFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only btnLogin is registered with this listener, so it is the only id handled.
		switch (v.getId()) {
		case R.id.btnLogin:
			
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		Log.d("APP", getClass().getSimpleName() + ".onDestroy");
		super.onDestroy();
	}
}
