/*
 * Checks the server for a newer resource bundle and downloads it. updateNewVersion asks for the
 * server's version and compares it with the stored one, clearing web caches on a mismatch.
 * getResourceInfo then fetches the download address, and downloadResource saves the zip. Each
 * network reply is examined inside AsyncRefreshUIHelper.asyncRefresh with the stored context. A
 * finished download records the new version and STATE_LAST_DOWNLOAD but does not extract anything.
 */
package com.valvivo.ieepteacher.resourcemanager;

import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.CacheManager;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnDownloadListener;
import com.valvivo.core.util.FileUtil;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.resourcemanager.entity.ResourceInfoEntity;
import com.valvivo.ieepteacher.resourcemanager.entity.VersionInfoEntity;

import java.io.File;

public class ResourceManagerHelper {
	/**
	 * Checked for null before each callback, so the flow also runs with no listener.
	 */
	private OnHandleResourceListener listener;
	private Context context;

	public ResourceManagerHelper(Context context) {
		this.context = context;
	}

	public void updateNewVersion() {
		ResourceManagerViewModel.getResVersionInfo(new OnAppRequestListener() {
			@Override
			public void onAppRequest(final int code, final String msg, final Object object) {
				AsyncRefreshUIHelper.asyncRefresh(context, new AsyncRefreshUIHelper.OnRefreshUIListener() {
					@Override
					public void onRefresh(Context context) {
						if (code == 0) {
							VersionInfoEntity entity = (VersionInfoEntity) object;
							if (entity != null) {
								UtilsLog.e("ResourceManagerHelper", "VersionInfo read ok");
								float netVer = entity.getResourcever();
								float locVer = ResourceManager.getCurrentVersion();
								// Any difference triggers an update, including a server version
								// lower than the local one. For example, local 0 (never saved) and
								// server 1.2 differ, so the caches are cleared and a download
								// starts.
								if (netVer != locVer) {
									UtilsLog.e("ResourceManagerHelper", "need update");
									// The context given to asyncRefresh must be a BaseActivity or
									// this cast throws; a finishing activity skips the whole
									// update.
									if (!((BaseActivity)context).isFinishing()) {
										File cacheFile = CacheManager.getCacheFileBaseDir();
										if (cacheFile != null) {
											FileUtil.clearSDFolder(cacheFile);
											UtilsLog.e("ResourceManagerHelper", "webview cache path:" + cacheFile.getAbsolutePath());
										} else {
											UtilsLog.e("ResourceManagerHelper","webview cache path:null");
										}
										File webCacheDir = new File(AppConfig.DIR_WEB_CACHE_H5);
										if (webCacheDir.exists()) {
											FileUtil.clearSDFolder(webCacheDir);
										}
										// Caches are cleared before the download is even
										// requested, so a later failure still leaves them empty.
										getResourceInfo(netVer);
									}
								} else {
									UtilsLog.e("ResourceManagerHelper", "don't need update");
								}
							} else {
								Log.e("ResourceManagerHelper", "VersionInfoEntity gson read fail");
							}
						} else {
							UtilsLog.e("ResourceManagerHelper", "getVersionInfo fail,code = " + code);
						}
					}

				});
			}
		});

	}

	private void getResourceInfo(final float resVer) {
		ResourceManagerViewModel.getLastestResource(new OnAppRequestListener() {
			@Override
			public void onAppRequest(final int code, final String msg, final Object object) {
				AsyncRefreshUIHelper.asyncRefresh(context, new AsyncRefreshUIHelper.OnRefreshUIListener() {

					@Override
					public void onRefresh(Context context) {
						// Only a failed request notifies the listener; a null entity or an empty
						// url is just logged.
						if (code == 0) {
							ResourceInfoEntity entity = (ResourceInfoEntity) object;
							if (entity != null) {
								String url = entity.getUrl();
								if (url == null || "".equals(url)) {
									Log.e("ResourceManagerHelper", "null download url");
								} else {
									downloadResource(url, resVer);
								}
							} else {
								Log.e("ResourceManagerHelper", "ResourceInfoEntity gson read fail");
							}
						} else {
							Log.e("ResourceManagerHelper", "getVersionInfo fail,code = " + code);
							if (listener != null) {
								listener.onDownloadFailed(msg, null);
							}
						}
					}

				});
			}
		});
	}

	private void downloadResource(String url, final float resVer) {
		UtilsLog.e("ResourceManagerHelper", "download res url = " + url);
		// The file name carries the server version, so each version lands in its own file: resVer
		// 1.5 gives ".../resource/zip/MQKT1.5.zip".
		String path = ResourceManager.DIR_RESOURCEZIP + "MQKT" + resVer + ".zip";
		UtilsLog.e("ResourceManagerHelper", "save path = " + path);
		AppServer.getInstance(AppContext.getInstance()).downloadFile(url, path, new OnDownloadListener() {

			@Override
			public void onDownloadStart(int code, String msg) {
				UtilsLog.e("ResourceManagerHelper", msg);
			}

			@Override
			public void onDownloading(int code, String msg, int process) {
				UtilsLog.e("ResourceManagerHelper", msg + " process = " + process);
			}

			@Override
			public void onDownloadEnd(int code, String msg, String path) {
				UtilsLog.e("ResourceManagerHelper", msg + ",下载成功");
				// The version is saved only when the download ends, so a failed download keeps the
				// old version and the next check tries again.
				ResourceManager.setCurrentVersion(resVer);
				ResourceManager.setResState(ResourceManager.STATE_LAST_DOWNLOAD);
				if (listener != null) {
					listener.onDownloadSuccess(msg, null);
				}
			}

			@Override
			public void onDownloadError(int code, String msg) {
				Log.e("ResourceManagerHelper", msg);
				if (listener != null) {
					listener.onDownloadFailed(msg, null);
				}
			}
		});

	}

}
