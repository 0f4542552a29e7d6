/*
 * Lets the user pick one of three traffic modes, numbered 1 to 3, through checkboxes that act as a
 * single choice, and reads and writes the value through MyApp. onCreate checks the box for the
 * stored mode, and onClick leaves only the clicked box checked and stores its number.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.umeng.analytics.MobclickAgent;

public class SettingTrafficActivity extends BaseActivity implements View.OnClickListener{
	private CheckBox[] chkModes = new CheckBox[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_traffic);
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		chkModes[0] = (CheckBox)findViewById(R.id.chkMode1);
		chkModes[0].setOnClickListener(this);
		chkModes[1] = (CheckBox)findViewById(R.id.chkMode2);
		chkModes[1].setOnClickListener(this);
		chkModes[2] = (CheckBox)findViewById(R.id.chkMode3);
		chkModes[2].setOnClickListener(this);
		
		int mode = MyApp.getTrafficMode();
		// Mode n checks box n-1, so mode 2 checks the second box. A stored mode of zero or less
		// checks the third box and saves 3.
		if(mode > 0) chkModes[mode-1].setChecked(true);
		else {
			chkModes[2].setChecked(true);
			MyApp.setTrafficMode(3);
		}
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
		switch(v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.chkMode1:
		case R.id.chkMode2:
		case R.id.chkMode3:
			// A checkbox flips itself on click, so the loop checks the clicked box again, which
			// keeps a checked box on. It unchecks the others and saves index plus one.
			for(int i=0; i<chkModes.length; i++) {
				if(chkModes[i].getId() == v.getId()) {
					chkModes[i].setChecked(true);
					MyApp.setTrafficMode(i+1);
				}
				else chkModes[i].setChecked(false);
			}
			break;
		}
	}
}
