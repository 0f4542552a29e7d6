/*
 * Holds one response's error, result object and raw HTML.
 */
package com.dalrotia.xiaobao.trans;

import com.dalrotia.xiaobao.entity.ResponseError;

public class ResponsePacket {
	public ResponseError Error = null;
	public Object Result = null;
	public String ResponseHTML = null;
}
