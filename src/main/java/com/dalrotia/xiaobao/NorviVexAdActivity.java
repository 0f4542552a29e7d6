/*
 * Routes an incoming ad intent by its URI scheme. For "xiaobaad" links it turns the address after
 * the scheme prefix into an in-app screen, then finishes. For "http" links it reads the serialized
 * AdItem extra and either downloads an app ad or opens the ad's Url in HelpActivity. App ad
 * downloads run directly on Wi-Fi and ask for confirmation otherwise. Afterwards it broadcasts a
 * "hit" for ads without a Platform, and downloadAd uses Platform to choose between Data.download
 * and AppDownloader.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norvatra.AdType;
import com.norvatra.Data;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.util.AppDownloader;
import com.dalrotia.xiaobao.util.NetworkUtil;
import com.dalrotia.xiaobao.util.Utility;

/**
xiaobaad://weidian
xiaobaad://vip
xiaobaad://article...id=
xiaobaad://articlebrow...id=
*/
public class NorviVexAdActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String schema = this.getIntent().getScheme();
		String data = this.getIntent().getData().toString();
		final AdItem item = (AdItem)getIntent().getSerializableExtra("item");
		
		if("xiaobaad".equals(schema)){
			String addr = data.substring("xiaobaad://".length());
			
			Intent intent = null;
			if(addr.startsWith("weidian")){
				intent = new Intent(this, XBWeiDianActivity.class);
				intent.putExtra("title", "示例商城");
				intent.putExtra("url", "http://shop.example/s/000000000?wfr=qfriend");				
			}else if(addr.startsWith("vip")){
				intent = new Intent(this, VipCenterActivity.class);
			}else if(addr.startsWith("article")){
				// Uses the text after the last "id=", so "articlebrow?id=42" yields "42", which is
				// parsed to 42.
				String id = addr.substring(addr.lastIndexOf("id=") + "id=".length());
				int articleId = Integer.parseInt(id);
				// This test sits inside the "article" branch because "articlebrow" also starts
				// with "article". Other article addresses open the comment list.
				if(addr.startsWith("articlebrow")){
					intent = new Intent(this, ArticleBrowerActivity.class);
				}else{
					intent = new Intent(this, CommentListActivity.class);
				}
				intent.putExtra("ArticleId", articleId);
			}
			// Unmatched addresses leave intent null, so the activity just closes.
			if(intent != null){
				startActivity(intent);
			}
			finish();
		}else if("http".equals(schema)){
			if(item.IsApp){
				if(NetworkUtil.usingWifi(this)){
					downloadAd(item);
					finish();
				}else{
					// Both dialog buttons finish the activity, so it stays open only until the
					// user answers. Confirming runs the same download as the Wi-Fi path.
					Utility.showConfirmDialog(NorviVexAdActivity.this, getString(R.string.game_2g_prompt, "<font color=#f13641>" + item.Name + "</font>"), new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {    				
		    				downloadAd(item);
		    				finish();
		    			}
		    		}, new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				finish();
		    			}
		    		});
				}	
			}else{
				Intent intent = new Intent(this, HelpActivity.class);
				intent.putExtra("Url", item.Url.trim());
				startActivity(intent);
				finish();
			}
			
			// Runs after either branch, even while the dialog is still showing, and only for ads
			// whose Platform is null.
			if (item.Platform == null) {
				Intent intent = new Intent("com.dalrotia.intent.action.AD_ACTION");
				intent.putExtra("AdId", item.AdId);
				intent.putExtra("Action", "hit");
				sendBroadcast(intent);
			}
		}
	}
	
	private void downloadAd(AdItem item) {		
		// A non-null Platform sends the download through Data.download by name. Otherwise
		// AppDownloader gets the trimmed Url and Name plus icon, ad id and package.
		if (item.Platform != null) {			
			Data.download(this, item.Name, AdType.NATIVEADLIST);
		} else {		
			AppDownloader downloader = new AppDownloader(this, item.Url.trim(), item.Name.trim(), item.Icon, item.AdId, item.Package);
			downloader.download();	
		}
	}
}
