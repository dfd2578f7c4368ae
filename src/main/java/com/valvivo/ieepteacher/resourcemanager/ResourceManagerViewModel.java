/*
 * Builds the two resource requests to the main gateway and turns their JSON replies into entities.
 * getResVersionInfo posts a signed parameter set with the current bundle version, while
 * getLastestResource sends no parameters. Each reply is parsed with Gson only when the code is 0,
 * then passed on with the same code and message. A failed request therefore reaches the listener
 * with a null entity.
 */
package com.valvivo.ieepteacher.resourcemanager;

import com.google.gson.Gson;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.resourcemanager.entity.ResourceInfoEntity;
import com.valvivo.ieepteacher.resourcemanager.entity.VersionInfoEntity;
import com.valvivo.ieepteacher.util.AppUtils;

import java.util.HashMap;

/**
 * 请求服务器的整体接口
 *
 */
public class ResourceManagerViewModel {

	/**
	 * 获取资源包版本
	 * 
	 * @param listener
	 */
	public static void getResVersionInfo(final OnAppRequestListener listener) {
		// uid and time are kept as strings because the same values go into the signature below.
		HashMap<String, String> params = new HashMap<String, String>();
		String uid = AppContext.getInstance().getCurrentUid() + "";
		params.put("uid", uid);
		params.put("cid", "" + SharedPreferencesHelper.getAccount().getCid() );
		String time = System.currentTimeMillis() + "";
		params.put("time", time);
		params.put("token", "token");
		// Sends the locally stored version, which is 0 before any update has been saved.
		params.put("resourcever", "" + ResourceManager.getCurrentVersion());
		params.put("appid", "YOUR_APP_ID");
		params.put("deviceid", AppUtils.getDeviceId(AppContext.getInstance()));
		params.put("appver", AppUtils.getVersionName());
		params.put("client", "1");
		// The key is the MD5 of uid, then time, then a fixed suffix, joined with no separators, so
		// uid and time here must match the values put in the map above.
		StringBuffer sb = new StringBuffer();
		sb.append(uid).append(time).append("YOUR_KEY_SALT");
		params.put("key", AppUtils.Md5(sb.toString()));
		String url = AppConfig.MAIN_GATEWAY + "main/lastversion";

		AppServer.interfaceLog(params, url);

		AppServer.getInstance(AppContext.getInstance()).sendVolleyRequestString(params, url,
				new OnSendRequestListener() {

					@Override
					public void onSendRequest(int code, String msg, String result) {
						VersionInfoEntity entity = null;
						if (code == 0) {
							Gson g = new Gson();
							entity = g.fromJson(result, VersionInfoEntity.class);
						}
						if (listener != null) {
							listener.onAppRequest(code, msg, entity);
						}
					}
				});
	}

	/**
	 * 获取最新的资源包信息
	 * 
	 * @param listener
	 */
	public static void getLastestResource(final OnAppRequestListener listener) {
		// An empty map is sent: the latest resource is requested with no user, version or
		// signature.
		HashMap<String, String> params = new HashMap<String, String>();

		String url = AppConfig.MAIN_GATEWAY + "main/lastresource";
		AppServer.getInstance(AppContext.getInstance()).sendVolleyRequestString(params, url,
				new OnSendRequestListener() {

					@Override
					public void onSendRequest(int code, String msg, String result) {
						ResourceInfoEntity entity = null;
						if (code == 0) {
							Gson g = new Gson();
							entity = g.fromJson(result, ResourceInfoEntity.class);
						}
						if (listener != null) {
							listener.onAppRequest(code, msg, entity);
						}
					}
				});
	}
	
}
