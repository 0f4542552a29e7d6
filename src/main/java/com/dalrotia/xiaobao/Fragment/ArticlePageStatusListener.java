/*
 * Callbacks an article page sends its host for refreshes, the pop animation, saving list and
 * scroll state, loading progress and login requests.
 */
package com.dalrotia.xiaobao.Fragment;

import com.dalrotia.xiaobao.entity.Article;

import java.util.List;

public interface ArticlePageStatusListener extends PageStatusListener {
    public void onRefreshed(int type,long Cid);

    public void onPlayPopAnim();

    public void onPageStateSaveing(int type, List<Article> articles, int index, int top);

    public void onPageLoading(int type, boolean isLoadFinish);

    public void onPageRequestLogin();
    
    public void onShowLoginDialog();
}
