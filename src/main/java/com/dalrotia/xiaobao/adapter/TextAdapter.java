/*
 * List adapter for the text feed, with the same four row kinds and selection order as the picture
 * feed. Plain articles use the text row layout and get only the base binding. Ads, WX prompts and
 * subject recommendations use their own holders. getItemViewType and getView must keep the same
 * flag order so a recycled view's tag matches the cast.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotia.xiaobao.entity.Article;

import java.util.List;

public class TextAdapter extends ArticleAdapter {
	public TextAdapter(Activity activity, List<Article> list) {
		super(activity, list);
	}

	@Override
	public int getItemViewType(int position) {
		// IsAd wins over IsWX, which wins over IsSubjectRecommend. Type 0 is a plain text post.
		return getItem(position).IsAd ? 1 : (getItem(position).IsWX ? 2 : (getItem(position).IsSubjectRecommend ? 3 : 0));
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		parentView = parent;
		Article article = list.get(position);

		// A recycled view is reused without re-inflating, so its tag must already be the holder
		// for this article's row kind.
		View view = convertView;
		if (view == null) {
			if (article.IsAd) {
				view = buildAdItemHolder();
			} else if (article.IsWX) {
				view = buildWXAttentionHolder();
			}else if(article.IsSubjectRecommend){
				view= buildSubjectRecommendHolder();
			}
			else {
				view = buildTextItemHolder();
			}
		}
		if (article.IsAd) {
			AdItemHolder holder = (AdItemHolder) view.getTag();
			bindAdView(holder,article,position,view);
		} else if (article.IsWX) {
			WXAttentionHolder holder = (WXAttentionHolder) view.getTag();
			bindWXAttentionView(article, holder);
		}else if(article.IsSubjectRecommend){
			SubjectRecommendHolder holder = (SubjectRecommendHolder) view.getTag();
			bindSubjectRecommendView(article, holder);
		}

		else {
			// Plain posts get only the base binding here, with no picture handling.
			TextItemHolder holder = (TextItemHolder) view.getTag();
			bindBaseItemView(article, holder);
		}

		return view;
	}
}
