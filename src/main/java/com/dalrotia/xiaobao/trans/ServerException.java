/*
 * Checked exception with a message; download handlers match its exact class.
 */
package com.dalrotia.xiaobao.trans;

public class ServerException extends Exception {
	public ServerException(String msg){
		super(msg);
	}
}
