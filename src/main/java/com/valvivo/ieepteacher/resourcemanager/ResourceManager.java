/*
 * Prepares the local web resource bundle. A zip, either the one packaged in the app's assets or a
 * downloaded one, is extracted into the backup folder, and that folder is then copied into the
 * live resource folder. The bundle version and an install state are kept in shared preferences.
 * getInstance creates the resource, backup and zip folders that the unzip and copy steps write
 * into, so it has to be called first.
 */
package com.valvivo.ieepteacher.resourcemanager;

import android.util.Log;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.util.FileUtil;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资源管理
 * 
 *
 */
public class ResourceManager {
	/**
	 * State values stored under "res_state"; ResourceManagerHelper.downloadResource writes
	 * STATE_LAST_DOWNLOAD once a download has finished.
	 */
	public static final int STATE_INSTALL = 0;// 安装和升级时的状态
	public static final int STATE_LAST_DOWNLOAD = 1;// 下载完成但尚未更新
	public static final int STATE_LAST_DONE = 2;// 上次升级完成

	private static ResourceManager instance;
	public static final String DIR_RESOURCE = AppConfig.DIR_ROOT + "resource/";
	public static final String DIR_RESOURCEZIP = AppConfig.DIR_ROOT + "resource/zip/";
	public static final String DIR_RESOURCE_BACKUP = AppConfig.DIR_ROOT + "resource/backup/";
	public static final String DIR_RESOURCE_INDEX = AppConfig.DIR_ROOT + "resource/index.html";

	private ResourceManager() {
	}

	/**
	 * The directory checks run on every call, not just the first, so folders removed since the
	 * last call are recreated before they are used.
	 */
	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		File f = new File(DIR_RESOURCE);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(DIR_RESOURCE_BACKUP);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(DIR_RESOURCEZIP);
		if (!f.exists()) {
			f.mkdirs();
		}
		return instance;
	}

	/**
	 * Read from the "resver" preference; this is 0 until setCurrentVersion is first called.
	 */
	public static float getCurrentVersion() {
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(AppContext.getInstance());
		return sp.getFloat("resver", 0f);
	}

	public static void setCurrentVersion(float version) {
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(AppContext.getInstance());
		sp.setFloat("resver", version);
	}

	/**
	 * Defaults to STATE_INSTALL when nothing has been stored.
	 */
	public static int getResState() {
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(AppContext.getInstance());
		return sp.getInt("res_state", STATE_INSTALL);
	}

	/**
	 * 保存当前资源状态
	 * 
	 * @param state
	 *            需要保存的状态值
	 */
	public static void setResState(int state) {
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(AppContext.getInstance());
		sp.setInt("res_state", state);
	}

	/**
	 * 资源包的备份和解压
	 * 
	 * @param path
	 *            原始zip包路径,仅为"mqkt.zip"时,给内置的zip包,无该文件地址或者为下载zip包地址.
	 */
	public void handleResourceZip(final String path, final OnHandleResourceZipListener listener) {
		// Extraction and copy run on a new background thread, so the caller returns at once and
		// the listener's callbacks arrive on that thread.
		new Thread() {
			@Override
			public void run() {
				try {

					// Only the exact name "mqkt.zip" selects the packaged asset; any other value
					// is treated as a file path. That path is checked here because unZipFromLocal
					// returns silently when the file is missing.
					if ("mqkt.zip".equals(path)) {
						unZipFromAsset(path, DIR_RESOURCE_BACKUP, true);
					} else {
						File zipFile = new File(path);
						if (zipFile.exists()) {
							UtilsLog.e("ResourceManager", "handleResourceZip check ok");
							unZipFromLocal(path, DIR_RESOURCE_BACKUP, true);
						} else {
							Log.e("ResourceManager", "handleResourceZip check fail");
							if (listener != null) {
								listener.onUnZipFailed("zip文件不存在", null);
							}
							return;
						}
					}

					// The copy runs only after a complete extraction. Its failure is reported as
					// onCopyFailed rather than onUnZipFailed because this inner catch takes it
					// first.
					try {
						FileUtil.copyFolder(DIR_RESOURCE_BACKUP, DIR_RESOURCE);
						if (listener != null) {
							listener.onReady("资源准备ok", DIR_RESOURCE);
						}
					} catch (IOException e) {
						Log.e("ResourceManager", "handleResourceZip copy fail," + e.getMessage());
						if (listener != null) {
							listener.onCopyFailed("资源备份失败，请清理空间后再尝试", null);
						}
					}

				} catch (IOException e) {
					// Catches failures in opening or reading the zip, including the path check in
					// entryFile.
					Log.e("ResourceManager", "handleResourceZip unzip fail," + e.getMessage());
					if (listener != null) {
						listener.onUnZipFailed("解压失败,请清理空间后再尝试", null);
					}
				}
			}
		}.start();
	}

	/**
	 * 解压assets目录中的资源
	 * 
	 * @param assetPath
	 *            zip路径
	 * @param outputDirectory
	 *            输出目录
	 * @param isReWrite
	 *            是否覆盖
	 * @throws java.io.IOException
	 */
	public void unZipFromAsset(String assetPath, String outputDirectory, boolean isReWrite) throws IOException {
		// 从assets目录读取文件,并获取其输入流
		InputStream inputStream = AppContext.getInstance().getAssets().open(assetPath);
		unZipFromInstream(outputDirectory, isReWrite, inputStream);
	}

	/**
	 * Entries are written in stream order. With isReWrite false, an existing file is left as it
	 * is, and its bytes are skipped by the next getNextEntry call.
	 */
	private void unZipFromInstream(String outputDirectory, boolean isReWrite, InputStream inputStream)
			throws IOException {
		// 创建一个zip输入流读取文件
		java.util.zip.ZipInputStream inZip = new java.util.zip.ZipInputStream(
				inputStream);
		// 读取指向zip文件条目的指针
		java.util.zip.ZipEntry zipEntry = inZip.getNextEntry();
		// 声明读取长度
		int len;
		// One 1 MB buffer is reused for every entry; each read stops at the end of the current
		// entry, not the end of the whole stream.
		byte buffer[] = new byte[1024 * 1024];
		// 只要指针不为空,则循环
		while (zipEntry != null) {
			// 如果这个指向的文件是目录,则在文件输出目录中创建之
			if (zipEntry.isDirectory()) {
				// 创建目录
				File file = entryFile(outputDirectory, zipEntry.getName());
				// 若要求覆盖或者文件不存在，就创建目录
				if (isReWrite || !file.exists()) {
					// mkdir creates only the last level. A missing parent is created later through
					// mkdirs, when a file inside it arrives.
					file.mkdir();
					UtilsLog.e("ResourceManager", "create dir " + zipEntry.getName());
				}
				// 如果指向的是文件才写
			} else {
				// 创建这个文件标签
				File file = entryFile(outputDirectory, zipEntry.getName());
				File parent = file.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				// 若要求覆盖或者文件不存在，则创建文件
				if (isReWrite || !file.exists()) {
					// 创建文件
					file.createNewFile();
					// 创建文件输出流
					java.io.FileOutputStream fileOutputStream = new java.io.FileOutputStream(file);
					try {
						// 开始拷贝文件
						while ((len = inZip.read(buffer)) > 0) {
							fileOutputStream.write(buffer, 0, len);
						}
					} finally {
						// 关闭文件输出流（写失败时也关）
						fileOutputStream.close();
					}
					UtilsLog.e("ResourceManager", "create file " + zipEntry.getName());
				}
			}
			// 设置下一个zip文件条目
			zipEntry = inZip.getNextEntry();
		}// end while over
		inZip.close();// 关闭zip输入流
	}

	/**
	 * Rejects entry names that resolve outside the output folder. For example, output
	 * ".../resource/backup/" with entry "../x" canonicalises to ".../resource/x". That does not
	 * start with ".../resource/backup/", so an IOException is thrown and the whole extraction
	 * stops.
	 */
	private File entryFile(String outputDirectory, String entryName) throws IOException {
		String basePath = new File(outputDirectory).getCanonicalPath();
		File file = new File(outputDirectory + File.separator + entryName);
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new IOException("zip entry outside output directory: " + entryName);
		}
		return file;
	}

	/**
	 * 解压本地的资源
	 *
	 * @param path
	 *            zip路径
	 * @param outputDirectory
	 *            输出目录
	 * @param isReWrite
	 *            是否覆盖
	 * @throws IOException
	 */
	public void unZipFromLocal(String path, String outputDirectory, boolean isReWrite) throws IOException {
			// A missing file only logs and returns without an exception, so the caller sees
			// success with nothing extracted.
			File file = new File(path);
		if (!file.exists()) {
			Log.e("ResourceManager", "unZipFromLocal file don't exist");
			return;
		}
			InputStream is = new FileInputStream(file);
		unZipFromInstream(outputDirectory, isReWrite, is);
	}
}
