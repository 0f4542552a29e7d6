// Stand-in for the norvatra native-ad SDK: one ad as shown in a view.
package com.norvatra;

public class ViewData {
	public String name;
	public String text;
	public String banner;
	public String ad_id;
	public String icon;
}
