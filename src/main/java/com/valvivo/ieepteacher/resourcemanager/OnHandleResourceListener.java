/*
 * Callbacks for a resource bundle download finishing or failing, each with a message.
 */
package com.valvivo.ieepteacher.resourcemanager;

/**
 * 资源包的更新及解压监听
 * 
 *
 */
public interface OnHandleResourceListener {
	public void onDownloadSuccess(String msg, Object object);

	public void onDownloadFailed(String msg, Object object);
}
