package com.valvivo.core.util;

import android.graphics.Bitmap;

import com.valvivo.core.CoreConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class BitmapUtil {

    /**
     * 把图片压缩成JPEG存到 CoreConfig.IMAGE_COMPRESS 下
     *
     * @return 压缩文件的路径；写入失败时为 ""
     */
    public static String getCompressImagePath(Bitmap bitmap) {
        File dir = new File(CoreConfig.IMAGE_COMPRESS);
        dir.mkdirs();
        File file = new File(dir, "compress_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
