/*
 * Plain serializable holder for a picture's id, size, URL, name and type.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;

public class PicItem implements Serializable {
	public int Id;
	public Integer Width;
	public Integer Height;
	public String Url;
	public String name;
	public Integer type;
}
