/*
 * Callbacks from handleResourceZip: onReady carries the resource folder path, and the two failure
 * callbacks pass null.
 */
package com.valvivo.ieepteacher.resourcemanager;

/**
 * 资源包的备份及解压监听
 * 
 *
 */
public interface OnHandleResourceZipListener {
	public void onReady(String msg, Object object);

	public void onUnZipFailed(String msg, Object object);

	public void onCopyFailed(String msg, Object object);
}
