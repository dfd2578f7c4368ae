/*
 * Transcodes a video to MP4 by building an ffmpeg command line and passing it to a native entry
 * point on a background thread, then reports status to the caller's Handler or listener. Both
 * transcode overloads share the static handler, listener and output fields. Each call sets one of
 * the two sinks and clears the other, so only the most recent caller receives events and only one
 * output path is tracked at a time. The public static updateProgress, transcodeSuccess,
 * transcodeCancel and transcodeFailed methods report through whichever sink is set. Cancel and
 * failure also empty the output directory.
 */
package com.valvivo.ffmpeg;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.util.AppUtil;
import com.valvivo.core.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class FfmpegUtils {
	/**
	 * Message.what codes for the Handler sink: progress carries its value in arg1, success carries
	 * the output path in obj, failure carries a text in obj, and cancel carries nothing.
	 */
	public static final int TRANSCODE_PROGRESS = 0x200;
	public static final int TRANSCODE_SUCCESS = 0x201;
	public static final int TRANSCODE_CANCEL = 0x202;
	public static final int TRANSCODE_FAILED = 0x203;

	/**
	 * Every output file is placed in this directory, and cleanCache passes this whole directory to
	 * FileUtil.clearSDFolder.
	 */
	private static final String VIDEO_TRANS_DIR = Environment.getExternalStorageDirectory() + "/yey/trans";

	static {
		// Runs once when the class is initialized; if any library fails to load,
		// UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("avutil-54");
		System.loadLibrary("swresample-1");
		System.loadLibrary("avcodec-56");
		System.loadLibrary("avformat-56");
		System.loadLibrary("swscale-3");
		System.loadLibrary("postproc-53");
		System.loadLibrary("avfilter-5");
		System.loadLibrary("avdevice-56");

		System.loadLibrary("sfftranscoder");
	}

	/**
	 * Takes the command in C main style: argc equals argv.length, and argv[0] is the word
	 * "ffmpeg".
	 */
	public static native int ffmpegcore(int argc, String[] argv);

	public static native int cancellTranscode();

	private static Handler handler;

	private static VideoTranscodeListener listener;

	private static Thread mThread;

	private static String output = null;

	public static void transcode(Handler hl, final String input, final int width, final int height,
			String mimeType) {
		try {
			handler = hl;
			listener = null;
			UtilsLog.e("FfmpegUtils", "原视频路径：" + input);

			// The command is later split on single spaces, so a space inside the path would break
			// it into several arguments. Such input is rejected with a failure message and no
			// thread is started.
			if (input.contains(" ")) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = TRANSCODE_FAILED;
					msg.obj = "视频路径不能包含空格符";
					handler.sendMessage(msg);
				}
				return;
			}

			UtilsLog.e("FfmpegUtils", "原视频尺寸：" + width + "x" + height);

			// The name is AppUtil.Md5 of the path joined with the file size, so it depends on both
			// the path and the size.
			output = String.format("%s/%s.mp4", VIDEO_TRANS_DIR,
					AppUtil.Md5(input + FileUtil.getFileSize(input)));

			final File file = new File(output);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			String cmd = null;
			// The size is reduced by getFitSize only when both sides exceed 360; otherwise the
			// original width x height is passed to -s. For example, 640x360 stays "640x360"
			// because its height is not above 360.
			if (width > 360 && height > 360) {
				String size = getFitSize(width, height, input);
				UtilsLog.e("FfmpegUtils", "get size = " + size);
				cmd = "ffmpeg -threads 4 -i " + input + " -b 1200k -s " + size + " -f mp4 -preset superfast " + output;
			} else {
				cmd = "ffmpeg -threads 4 -i " + input + " -f mp4 -preset superfast " + output;
				String size = String.format("%dx%d", width, height);
				cmd = "ffmpeg -threads 4 -i " + input + " -b 1200k -s " + size + " -f mp4 -preset superfast " + output;
			}

			UtilsLog.e("FfmpegUtils", "cmdline = " + cmd);
			// Splitting on single spaces assumes that no argument contains a space; the check
			// above enforces this for the input path.
			final String[] argv = cmd.split(" ");
			final Integer argc = argv.length;

			// Transcoding runs on its own thread, so this method returns right after start. The
			// result arrives later through the static callback methods, not through a return
			// value.
			mThread = new Thread() {
				@Override
				public void run() {
					synchronized (this) {
						ffmpegcore(argc, argv);
					}
				}
			};
			mThread.start();

			UtilsLog.e("FfmpegUtils", "输出视频路径：" + output);
		} catch (Exception e) {
			Log.e("FfmpegUtils", "转码失败：" + e.getMessage());
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = TRANSCODE_FAILED;
				msg.obj = "转码失败";
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Follows the same flow as the Handler overload but reports through a VideoTranscodeListener;
	 * in its first branch, -s comes before -b.
	 */
	public static void transcode(VideoTranscodeListener vl, final String input, final int width, final int height,
			String mimeType) {
		try {
			listener = vl;
			handler = null;
			UtilsLog.e("FfmpegUtils", "原视频路径：" + input);

			if (input.contains(" ")) {
				if (listener != null) {
					listener.onFail("视频路径不能包含空格符");
				}

				return;
			}

			UtilsLog.e("FfmpegUtils", "原视频尺寸：" + width + "x" + height);

			output = String.format("%s/%s.mp4", VIDEO_TRANS_DIR,
					AppUtil.Md5(input + FileUtil.getFileSize(input)));

			final File file = new File(output);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			String cmd = null;
			if (width > 360 && height > 360) {
				String size = getFitSize(width, height, input);
				UtilsLog.e("FfmpegUtils", "get size = " + size);
				cmd = "ffmpeg -threads 4 -i " + input + " -s " + size + " -b 1200k -f mp4 -preset superfast " + output;

			} else {
				cmd = "ffmpeg -threads 4 -i " + input + " -f mp4 -preset superfast " + output;
				String size = String.format("%dx%d", width, height);
				cmd = "ffmpeg -threads 4 -i " + input + " -b 1200k -s " + size + " -f mp4 -preset superfast " + output;
			}

			UtilsLog.e("FfmpegUtils", "cmdline = " + cmd);
			final String[] argv = cmd.split(" ");
			final Integer argc = argv.length;

			mThread = new Thread() {
				@Override
				public void run() {
					synchronized (this) {
						ffmpegcore(argc, argv);
					}
				}
			};
			mThread.start();

			UtilsLog.e("FfmpegUtils", "输出视频路径：" + output);
		} catch (Exception e) {
			Log.e("FfmpegUtils", "转码失败：" + e.getMessage());
			if (listener != null) {
				listener.onFail("转码失败");
			}
		}
	}

	/**
	 * Halves both sides together, keeping the aspect ratio, until the pixel count is at most
	 * 720x720 or one more halving would take a side below 300. Halving is integer division, so odd
	 * sides truncate. For 1920x1080: 2,073,600 > 518,400, so it halves to 960x540 = 518,400 and
	 * stops with "960x540". For 4000x500, halving would make the height 250, so the size stays
	 * "4000x500".
	 */
	private static String getFitSize(int width, int height, String input) throws IOException {
		int max_pixel = 720 * 720;
		int min_size = 300;

		// 尺寸减半，直到像素数不超过 720x720 或边长将小于 300
		while (true) {
			if (width * height <= max_pixel) {
				break;
			}

			if (width / 2 < min_size)
				break;

			if (height / 2 < min_size)
				break;

			width /= 2;
			height /= 2;
		}
		String size = width + "x" + height;

		// With a rotation tag of 90 and a result whose width is less than its height, the two are
		// swapped in the string, so 540x960 becomes "960x540". Any other rotation value leaves the
		// size as computed.
		int rotation = getRotate(input);
		switch (rotation) {
		case 90:
			if (width < height) {
				// 宽度小的尺寸是视频的宽度，高度大的是视频的高度，所以尺寸要反过来
				size = height + "x" + width;
			}
			break;
		}

		UtilsLog.e("FfmpegUtils", "转码视频尺寸：" + size);
		return size;
	}

	/**
	 * Reads the rotation tag. A missing or non-numeric value makes Integer.valueOf throw, and the
	 * catch in transcode then reports a failure.
	 */
	private static int getRotate(String videoPath) throws IOException {
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		try {
			retr.setDataSource(videoPath);
			String degree = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			UtilsLog.e("FfmpegUtils", "get rotate：" + degree);

			return Integer.valueOf(degree);
		} finally {
			// The retriever is released in finally, so this also happens when reading throws.
			retr.release();
		}
	}

	public static void cleanCache() {
		UtilsLog.e("FfmpegUtils", "cleanCache");

		File temp = new File(VIDEO_TRANS_DIR);
		FileUtil.clearSDFolder(temp);
	}

	/**
	 * Forwards the value unchanged to both sinks; because transcode clears one of them, only one
	 * sink reacts.
	 */
	public static void updateProgress(int time) {
		Log.e("FfmpegUtils", "进度：" + time);
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = TRANSCODE_PROGRESS;
			msg.arg1 = time;
			handler.sendMessage(msg);
		}

		if (listener != null) {
			listener.onProgress(time);
		}
	}

	/**
	 * Reports the path computed by the last transcode call. The Handler is dropped after the
	 * success message, so later reports skip it, while the listener is kept.
	 */
	public static void transcodeSuccess() {
		Log.e("FfmpegUtils", "转码成功！");
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = TRANSCODE_SUCCESS;
			msg.obj = output;
			handler.sendMessage(msg);

			handler = null;
		}

		if (listener != null) {
			listener.onSuccess(output);
		}
	}

	/**
	 * Empties the output directory before notifying, which removes the partial output along with
	 * any earlier finished files stored there.
	 */
	public static void transcodeCancel() {
		Log.e("FfmpegUtils", "取消转码");
		cleanCache();
		if (handler != null) {
			handler.sendEmptyMessage(TRANSCODE_CANCEL);

			handler = null;
		}

		if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * Also empties the output directory, then sends the fixed failure text to whichever sink is
	 * set.
	 */
	public static void transcodeFailed() {
		Log.e("FfmpegUtils", "转码失败 ！");
		cleanCache();
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = TRANSCODE_FAILED;
			msg.obj = "转码失败";
			handler.sendMessage(msg);
		}

		if (listener != null) {
			listener.onFail("转码失败");
		}
	}
}
