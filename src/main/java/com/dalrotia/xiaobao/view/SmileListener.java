/*
 * Callback that receives a tapped smiley's drawable id and its text code.
 */
package com.dalrotia.xiaobao.view;

public interface SmileListener {

	void SimleDrableEditext(int resid,String smile);

}
