/*
 * Holds one category's article list together with the list's scroll position and top offset for
 * restoring it.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.List;

public class FragmentCache implements Serializable {
	public int categoryId = 0;
	public List<Article> articleList = null;
	
	/**
	 * 此滚动位置
	 */
	public int position = 0; 
	
	/**
	 * --列表滚动时顶部的itemView的top值
	 */
	public int top = 0; 
}
