package com.dalrotia.xiaobao.media;

/**
 * 音频参数
 */
public class AudioParam {
	/** 采样频率 */
	public int mFrequency;
	/** 声道 */
	public int mChannel;
	/** 采样精度 */
	public int mSampBit;

}
