/*
 * List adapter for the picture feed. Every article is shown as one of four row kinds: ad, WX
 * follow prompt, subject recommendation or picture post. getItemViewType and getView choose the
 * kind in the same order, IsAd, then IsWX, then IsSubjectRecommend, then plain picture. That
 * shared order keeps a recycled row's tag holder matching the article it is bound to.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotia.xiaobao.entity.Article;

import java.util.List;

public class PicAdapter extends ArticleAdapter {
	public PicAdapter(Activity activity, List<Article> list) {
		super(activity, list);
	}

	@Override
	public int getItemViewType(int position) {
		// Flags are checked in order, so an article with both IsAd and IsWX set is type 1, an ad.
		// Type 0 is a picture post.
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

		// A recycled view is reused as is, and its tag is cast to the holder for this article's
		// kind. That cast works only because the list hands back views of the same view type.
		View view = convertView;
		if (view == null) {
			if (article.IsAd) {
				view = buildAdItemHolder();
			} else if (article.IsWX) {
				view = buildWXAttentionHolder();
			}
			else if(article.IsSubjectRecommend){
				view= buildSubjectRecommendHolder();
			}
			else {
				view = buildPicItemHolder();
			}
		}
		if (article.IsAd) {
			AdItemHolder holder = (AdItemHolder) view.getTag();
			bindAdView(holder,article,position,view);
		} else if (article.IsWX) {
			WXAttentionHolder holder = (WXAttentionHolder) view.getTag();
			bindWXAttentionView(article, holder);
		} else if(article.IsSubjectRecommend){
			SubjectRecommendHolder holder = (SubjectRecommendHolder) view.getTag();
			bindSubjectRecommendView(article, holder);
		} else {
			PicItemHolder holder = (PicItemHolder) view.getTag();
			bindPicItemView(article, holder);
		}

		return view;
	}
}
