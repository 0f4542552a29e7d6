package com.dalrotia.xiaobao.entity;

import java.io.Serializable;

/**
 * 录音上传任务
 *
 */
public class UploadAudioTask implements Serializable {
	/**
	 * TaskId starts null; Duration, MusicId, RotateDegree, Progress, Status and Result start at 0.
	 */
	public String TaskId = null; // 任务编码
	public String AudioPath; // 录音文件地址
	public int Duration = 0; // 录音时长
	public int MusicId = 0; // 音乐编号
	public String MusicPath; // 音乐文件路径
	public String PhotoPath; // 照片原图文件路径
	public String FinalPath; // 最终图片文件路径
	public int RotateDegree = 0; // 图片旋转角度
	public int Progress = 0; // 任务进度
	public String TaskName; // 任务名称
	public int Status = 0; // 任务状况
	public int Result = 0; // 任务结果
	public String ResultText;//上传结果提示说明文本
	public String Subject;//专题名
}
