package com.dalrotia.xiaobao.view;

/**
 * Receives scroll position changes of an ObservableScrollView.
 */
public interface ScrollViewListener {

    /**
     * This is called whenever the scroll offset changes, with the new position and the previous
     * one.
     */
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
