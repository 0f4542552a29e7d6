/*
 * Describes one file to upload, either by path or as bytes in memory.
 */
package com.dalrotia.xiaobao.trans;

/**
 * 上传文件：文件路径或内存数据
 */
public class UploadFile {
	private String filePath;
	private byte[] data;
	private String fileName;
	private String formName;
	private String contentType;

	/**
	 * Only the memory form sets fileName. The other constructor leaves it null, so getFileName
	 * returns null for a path upload.
	 */
	public UploadFile(byte[] data, String fileName, String formName, String contentType) {
		this.data = data;
		this.fileName = fileName;
		this.formName = formName;
		this.contentType = contentType;
	}

	/**
	 * data stays null here, so a caller can tell the two forms apart by which getter returns
	 * non-null.
	 */
	public UploadFile(String filePath, String formName, String contentType) {
		this.filePath = filePath;
		this.formName = formName;
		this.contentType = contentType;
	}

	public String getFilePath() {
		return filePath;
	}

	public byte[] getData() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFormName() {
		return formName;
	}

	public String getContentType() {
		return contentType;
	}
}
