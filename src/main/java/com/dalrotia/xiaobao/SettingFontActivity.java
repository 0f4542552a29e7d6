/*
 * Lets the user choose one of three font modes, with three checkboxes acting as a single choice.
 * The box at MyApp.getFontMode() is checked at start, and a click checks only the tapped box and
 * saves its index through MyApp.setFontMode.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.umeng.analytics.MobclickAgent;

public class SettingFontActivity extends BaseActivity implements
		View.OnClickListener
{
	private CheckBox[] chkFonts = new CheckBox[3]; 

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 初始化控件
		setContentView(R.layout.setting_font);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		chkFonts[0]=(CheckBox)findViewById(R.id.chkFont1);
		chkFonts[0].setOnClickListener(this);
		
		chkFonts[1]=(CheckBox)findViewById(R.id.chkFont2);
		chkFonts[1].setOnClickListener(this);
		
		chkFonts[2]=(CheckBox)findViewById(R.id.chkFont3);
		chkFonts[2].setOnClickListener(this);
		
		// The stored mode is used directly as an array index, so it must be 0, 1 or 2.
		chkFonts[MyApp.getFontMode()].setChecked(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		case R.id.chkFont1:
		case R.id.chkFont2:
		case R.id.chkFont3:
			// The clicked box is forced to checked even if the click unchecked it, every other box
			// is cleared, and the index of the clicked box becomes the font mode.
			for(int i=0;i<chkFonts.length;i++)
			{
				if(chkFonts[i].getId()==v.getId())
				{
					chkFonts[i].setChecked(true);
					MyApp.setFontMode(i);
				}
				else
				{
					chkFonts[i].setChecked(false);
				}
			}
			break;
		}
	}
}
