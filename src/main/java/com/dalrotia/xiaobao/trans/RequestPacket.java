/*
 * Collects what a request sends: the api path, the arguments in insertion order, and optionally
 * one file or a list of files.
 */
package com.dalrotia.xiaobao.trans;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求包：接口路径、参数和要上传的文件
 */
public class RequestPacket {
	public String api;
	public Map<String, Object> arguments = new LinkedHashMap<String, Object>();
	public UploadFile uploadFile = null;
	public List<UploadFile> multipleFiles = null;

	/**
	 * 添加参数，值为null的参数不发送
	 */
	public void addArgument(String key, Object value) {
		// A later null removes an earlier value set for the same key.
		if (value == null) {
			arguments.remove(key);
		} else {
			arguments.put(key, value);
		}
	}

	public Object getArgument(String key) {
		return arguments.get(key);
	}
}
