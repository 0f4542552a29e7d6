/*
 * Lists articles in which ads and audio items use separate row layouts. It reports two view types,
 * so the list only hands back a recycled row with a matching layout. getView builds a row only
 * when none is recycled, then binds it through the holder kept in the row's tag.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotia.xiaobao.entity.Article;

import java.util.List;

public class AudioAdapter extends ArticleAdapter {

	public AudioAdapter(Activity activity, List<Article> list) {
		super(activity, list);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		Article article = getItem(position);
		return article.IsAd?1:0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Handed to the play helper so it can redraw the visible rows when playback status
		// changes.
		this.parentView = parent;
		audioPlayHelper.setParentView(parent);
		Article article = this.list.get(position);
		if (convertView == null) {
			if (article.IsAd) {
				convertView = buildAdItemHolder();
			} else {
				convertView = buildAudioItemHolder();
			}
		}

		if (article.IsAd) {
			AdItemHolder holder = (AdItemHolder) convertView.getTag();
			bindAdView(holder, article, position, convertView);
		} else {
			AudioItemHolder holder = (AudioItemHolder) convertView.getTag();
			bindAudioItemView(article, holder);
		}

		return convertView;
	}

}
