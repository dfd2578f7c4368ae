/*
 * Holds the server's reply about the newest resource zip; only its download address is read.
 */
package com.valvivo.ieepteacher.resourcemanager.entity;

/**
 * 最新资源包信息
 */
public class ResourceInfoEntity {
	/**
	 * zip包的下载地址
	 */
	private String url;

	public String getUrl() {
		return url;
	}
}
