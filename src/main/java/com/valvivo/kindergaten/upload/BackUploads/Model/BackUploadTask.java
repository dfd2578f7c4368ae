/*
 * Holds one background upload job, either a single video or a batch of images, as a list of
 * BackUploadFile entries plus POST settings and status flags. Images are copied into a temp folder
 * under the app's external storage directory when added, and a video is referenced by its given
 * path. The task persists itself as a flat JSON map of strings in its own task file through toFile
 * and is rebuilt through fromFile, which leads to fromJson. fromJson also rebuilds the per-file
 * entries and decodes a small thumbnail. Path lookups treat the first list entry as the video or
 * space prefix, and progress helpers count entries that already have an upload_url.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BackUploadTask {

    /**
     * Only tag, cid, the POST fields, upy_passcode, uid, use_orgin_image, create_date,
     * tmp_progress and the finish, pause, success, video and post flags go into the saved JSON;
     * the other fields live only in memory.
     */
    public String              tag;                     //标示
    /**
     * Set from the current time as MMddHHmmssSSS read as a long, so "0315142530123" becomes
     * 315142530123 with the leading zero dropped; fromJson replaces it with the saved value.
     */
    public long                cid;                     //内部id
    /**
     * For a video task the first entry is the video; the getters that read a single path always
     * take index 0.
     */
    public ArrayList<BackUploadFile>      array_files;  //中间文件
    public boolean             need_encode;              //是否需要编码
    public boolean             need_upload;              //是否需要上传

    public boolean             is_video;                  //视频
    public boolean             use_orgin_image;            //是否使用原始图片
    /**
     * Null until the first toFile or fromFile; while it is null, toFile stamps create_date and
     * picks a new file name, and removeFile does nothing.
     */
    public String              task_file;                   //存储的文件名
    public String              upy_passcode;                //upyun的token
    public String              uid;                         //用户号

    public String              status;                      //状态
    public String              suspend_reason;              //暂停原因
    public boolean             is_suspended;              //暂停了

    public boolean             is_finish;               //结束了
    public boolean             is_all_finish;             //所有TASK完成了
    public boolean             is_success;              //是否成功
    public boolean             is_error_paused;           //暂停标志，错误引起的
    public boolean             is_user_paused;               //暂停标志，用户引起的
    public float               tmp_progress;                //全局中间进度

    public boolean             is_post;                 //是否有POST请求
    public String              post_url;                //post的url
    public HashMap<String,String> dict_post_params;     //post的参数
    public String              media_param;             //post的参数key

    /**
     * Filled only from the task file's last-modified time when the task is loaded by fromFile.
     */
    public long modifiy_date;                         //修改时间
    /**
     * Stays 0 until the first save, and getCreateDate shows an empty string for 0.
     */
    public long create_date;                          //创建时间

    public Bitmap cell_thumbnail;                   //一个缩略图

    /**
     * These tmp_ fields are runtime display and control state and are not written by toJson.
     */
    public boolean tmp_cancel_flag;                         //中间取消标志
    public boolean tmp_is_uploading;                        //中间上传标志
    public int tmp_image_encoded;
    public String tmp_rest_time;
    public String tmp_status_speed;

    public BackUploadTask()
    {
        array_files = new ArrayList<>();

        // 生产新的id
        DateFormat df = new SimpleDateFormat("MMddHHmmssSSS");
        String sid = df.format(new Date());
        this.cid = Long.parseLong(sid);

        this.create_date = 0;
    }


    // 求显示使用信息
    public String getCreateDate()
    {
        // Formats only month, day, hour and minute, so a stamp shows as text such as "03-15 14:25"
        // with no year.
        String time = "";
        if (this.create_date == 0) {
            return "";
        }
        Date date = new Date(this.create_date);
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
        time = df.format(date);
        return time;
    }

    // 是否需要Post请求
    public boolean isNeedPost()
    {
        // All three of post_url, dict_post_params and media_param must be non-null; the is_post
        // flag is not consulted here.
        if (this.post_url == null) {
            return false;
        }
        if (this.dict_post_params == null) {
            return false;
        }
        if (this.media_param == null) {
            return false;
        }
        return true;
    }

    // 添加视频
    public void addVideoWithFile(String sfile, String path)
    {
        // The path is stored as given with no copy, and the whole task is marked as a video so
        // fromJson later takes the video thumbnail branch.
        if (sfile == null) {
            return;
        }
        BackUploadFile file = new BackUploadFile();
        this.is_video = true;
        file.is_video  = true;
        file.file_url = sfile;
        file.upload_progress = 0;
        file.space_prefix = path;
        this.array_files.add(file);
    }

    // 添加图片
    public void addImagesWithArray(ArrayList<String> array_images, String path)
    {
        if (array_images == null || array_images.size() == 0) {
            return;
        }
        // Copies go to <external storage>/<app name>/tmp/back_upload/img_tmp, named with one
        // shared timestamp plus an index, e.g. <stamp>_0.jpg, <stamp>_1.jpg.
        String tmp_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String app_name = BackUploadManager.getInstance().getAppName();
        tmp_path = tmp_path + File.separator + app_name + "/tmp/back_upload/img_tmp";
        int idx = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        String fname = df.format(new Date());
        for (String bmp : array_images) {
            // Null paths are skipped before idx is incremented, so they use no index number; a
            // failed copy still uses up its index.
            if (bmp == null) {
                continue;
            }
            BackUploadFile file = new BackUploadFile();
            file.upload_progress = 0;
            file.space_prefix = path;
            file.use_origin_image = this.use_orgin_image;
            // The entry is added before the copy and taken out again if the copy fails, so the
            // task keeps only files it can upload. Failures are logged.
            this.array_files.add(file);
            String file_name = tmp_path + File.separator + fname;
            file_name = String.format("%s_%d.jpg", file_name, idx);
            // The entry gets its temp path before copying, so after a failed copy the entry is
            // already removed and nothing else refers to that path.
            file.file_url = file_name;
            try (InputStream is = new FileInputStream(bmp);
                 OutputStream os = new FileOutputStream(new File(file_name))) {
                byte[] bt = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while (true) {
                    int c = is.read(bt);
                    if (c <= 0)
                        break;
                    os.write(bt, 0, c);
                }
                is.close();
                os.close();
                // Size is taken by reopening the finished copy and reading available(), which for
                // a plain file is its full byte length.
                FileInputStream fi = new FileInputStream(file_name);
                file.file_size =fi.available();
                fi.close();
            } catch (Exception e) {
                Log.d("backupload", "task save bmp fail");
                this.array_files.remove(file);
            }
            idx++;
        }
    }

    // 获取视频
    public BackUploadFile getVideoFile()
    {
        if (this.array_files.size() == 0) {
            return null;
        }
        // Returns the first entry regardless of type, so on an image task this is the first image.
        BackUploadFile file = this.array_files.get(0);
        return file;
    }

    // 获取视频的上传地址
    public String getVideoUploadUrl()
    {
        if (this.array_files.size() == 0) {
            return null;
        }
        BackUploadFile file = this.array_files.get(0);
        return file.upload_url;
    }

    // 获取图片上传的地址 (多个地址逗号分割)
    public String getImageUploadUrl()
    {
        // Joins only entries that have an upload_url, e.g. urls "a", null and "b" give "a,b"; with
        // none uploaded the result is an empty string.
        String src = "";
        for (BackUploadFile file : this.array_files) {
            if (file.upload_url != null) {
                if (src.length() > 0) {
                    src += ",";
                }
                src += file.upload_url;
            }
        }
        return src;
    }

    // 获取空间前缀
    public String getSpacePrefix()
    {
        if (this.array_files.size() == 0) {
            return null;
        }
        BackUploadFile file = this.array_files.get(0);
        return file.space_prefix;
    }

    //  是否视频编码完成了
    public boolean isVideoEncoded()
    {
        if (this.array_files.size() == 0) {
            return false;
        }
        BackUploadFile file = this.array_files.get(0);
        // Only the first entry is checked, matching a video task's single file.
        return file.file_url != null;
    }

    // 是否所有图片编码完成了
    public boolean isImageEncoded()
    {
        // An empty task counts as not encoded; otherwise every entry needs a file_url.
        if (this.array_files.size() == 0) {
            return false;
        }
        for (BackUploadFile file : this.array_files) {
            if (file.file_url == null) {
                return false;
            }
        }
        return true;
    }

   /**
    * Does nothing for a task that was never saved or loaded; otherwise calls removeAllFile on
    * every entry and then deletes the task's JSON file.
    */
   public void  removeFile()
    {
        if (this.task_file != null)
        {
            for (BackUploadFile file : this.array_files) {
               file.removeAllFile();
            }
            File f = new File(this.task_file);
            f.delete();
        }
    }

    /**
     * Calls removeFile on every entry and leaves the task file on disk, unlike removeFile on the
     * task.
     */
    public void removeTmpFile()
    {
        for (BackUploadFile file : this.array_files) {
            file.removeFile();
        }
    }

    // 求文件大小
    long  getFileSize(String file)
    {
        // A missing or unreadable file counts as 0 bytes, so it adds nothing to the space check.
        try (FileInputStream fi = new FileInputStream(file)) {
            return fi.available();
        } catch (Exception e) {
        }
        return 0L;
    }

    // 求空间剩余空间
    long getSdRestSpace()
    {
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        // Free bytes are available blocks times block size, e.g. 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000 bytes.
        long availCount = sf.getAvailableBlocksLong();
        long blockSize = sf.getBlockSizeLong();
        long freeSpace = availCount * blockSize; //可用的存储空间
        return freeSpace;
    }

    // 校验空间
    public boolean checkSpace()
    {
        long total_size = 0L;
        for (BackUploadFile file : this.array_files) {
            total_size += getFileSize(file.file_url);
        }
        long rest_size = getSdRestSpace();
        // Fails only when free space is at most 50 MiB and also below 1.2 times the files' total;
        // e.g. 100 MiB of files with 40 MiB free fails, but 60 MiB free passes because it is over
        // 50 MiB.
        if (rest_size <= 50 *1024*1024 && rest_size < total_size * 1.2) {
            return false;
        }
        return true;
    }

    // 生产json
    public String toJson()
    {
        Gson gson = new Gson();

        // Each entry is first turned into its own JSON string, so file_json is a JSON array of
        // strings that are each JSON text.
        ArrayList<String> array_fjson = new ArrayList<String>();
        for (BackUploadFile file : this.array_files) {
            String fjson = file.toJson();
            array_fjson.add(fjson);
        }

        String file_json = gson.toJson(array_fjson);

        String params_json = null;
        if (this.dict_post_params!= null) {
            params_json = gson.toJson(this.dict_post_params);
        }


        // Every value is a string, so booleans become "true" or "false" and numbers become decimal
        // text; null optional fields are left out and come back as null in fromJson.
        HashMap<String,String> dict = new HashMap<String, String>();
        dict.put("cid",String.valueOf(this.cid));
        if (this.tag != null) {
            dict.put("tag",this.tag);
        }
        if (file_json != null) {
            dict.put("file_json",file_json);
        }
        if (params_json != null) {
            dict.put("params_json",params_json);
        }
        if (this.post_url != null) {
            dict.put("post_url",this.post_url);
        }
        if (this.media_param != null) {
            dict.put("media_param",this.media_param);
        }
        dict.put("is_success", String.valueOf(this.is_success));
        dict.put("is_finish", String.valueOf(this.is_finish));
        dict.put("is_video", String.valueOf(this.is_video));
        dict.put("is_post", String.valueOf(this.is_post));
        dict.put("is_user_paused", String.valueOf(this.is_user_paused));
        dict.put("is_all_finish", String.valueOf(this.is_all_finish));
        dict.put("is_error_paused", String.valueOf(this.is_error_paused));
        dict.put("tmp_progress", String.valueOf(this.tmp_progress));
        dict.put("create_date", String.valueOf(this.create_date));
        if (this.upy_passcode != null) {
            dict.put("upy_passcode",this.upy_passcode);
        }
        dict.put("use_orgin_image", String.valueOf(this.use_orgin_image));
        if (this.uid != null) {
            dict.put("uid",this.uid);
        }

        String json = gson.toJson(dict);
        return json;
    }

    // 解析json
    public boolean fromJson(String json)
    {
        if (json == null || json.length() == 0) {
            return false;
        }
        Gson gson = new Gson();
        Type mapType = null;
        HashMap<String, String> dict = null;
        try {
            // A malformed top-level document returns false before any field is changed.
            mapType = new TypeToken<HashMap<String, String>>() {}.getType();
            dict = gson.fromJson(json, mapType);
        } catch (Exception e) {
            return false;
        }

        String sid = dict.get("cid");
        // Without a saved cid the constructor's time-based id stays.
        if (sid != null)
            this.cid = Long.parseLong(sid);
        this.tag = dict.get("tag");
        String file_json = dict.get("file_json");
        String params_json = dict.get("params_json");
        this.post_url = dict.get("post_url");
        this.media_param = dict.get("media_param");

        this.is_success = Boolean.parseBoolean(dict.get("is_success"));
        this.is_finish = Boolean.parseBoolean(dict.get("is_finish"));
        this.is_video = Boolean.parseBoolean(dict.get("is_video"));
        this.is_post = Boolean.parseBoolean(dict.get("is_post"));
        this.is_user_paused = Boolean.parseBoolean(dict.get("is_user_paused"));
        this.is_all_finish = Boolean.parseBoolean(dict.get("is_all_finish"));
        this.is_error_paused = Boolean.parseBoolean(dict.get("is_error_paused"));
        // tmp_progress and create_date are parsed without a fallback, so a file without them
        // throws out of this method instead of returning false.
        this.tmp_progress = Float.parseFloat(dict.get("tmp_progress"));
        this.create_date = Long.parseLong(dict.get("create_date"));
        this.upy_passcode = dict.get("upy_passcode");
        this.use_orgin_image = Boolean.parseBoolean(dict.get("use_orgin_image"));
        this.uid = dict.get("uid");

        // The status text defaults to the pause text, and a finished task overrides it with the
        // completed text since that check comes last.
        this.tmp_status_speed = "暂停";
        if (this.is_user_paused) {
            this.tmp_status_speed = "暂停";
        }
        if (this.is_error_paused) {
            this.tmp_status_speed = "暂停";
        }
        if (this.is_all_finish) {
            this.tmp_status_speed = "已完成";
        }

        ArrayList<String> list;
        try {
            mapType = new TypeToken<HashMap<String, String>>() {}.getType();
            // The nested POST params and the file list are parsed from their own JSON strings
            // taken from the outer map.
            HashMap<String, String> dict_param = gson.fromJson(params_json, mapType);
            this.dict_post_params = dict_param;
            mapType = new TypeToken<ArrayList<String>>() {}.getType();
            list = gson.fromJson(file_json, mapType);
        } catch (Exception e) {
            return false;
        }

        // Entries are appended to the existing list, and each one is given the task's video and
        // original-image flags instead of whatever its own JSON held.
        for (String fjson : list) {
            BackUploadFile file = new BackUploadFile();
            file.fromJson(fjson);
            file.is_video = this.is_video;
            file.use_origin_image = this.use_orgin_image;
            this.array_files.add(file);
        }
        // A task with no files is reported as a failed load even though its fields have already
        // been filled in.
        if (this.array_files.size() == 0) {
            return false;
        }

        BackUploadFile file = this.array_files.get(0);
        //　获取小图
        if (this.is_video && file.file_url != null) {
            // The thumbnail path is the video path with every "mp4" replaced by "jpg", e.g.
            // "/x/v.mp4" becomes "/x/v.jpg".
            String sfile = file.file_url.replace("mp4", "jpg");
            try {
                String srcPath = sfile;
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // 只读取图片尺寸
                newOpts.inJustDecodeBounds = true;
                // This pass fills only outWidth and outHeight; no pixels are decoded.
                BitmapFactory.decodeFile(srcPath, newOpts);

                int w = newOpts.outWidth;
                int h = newOpts.outHeight;
                int ww = 100;
                int hh = 100;
                // Integer division gives the sample factor per side, e.g. 400x800 gives 4 and 8,
                // and the larger one, 8, decodes the image at about 50x100.
                int beWidth = w / ww;
                int beHeight = h / hh;
                // 缩放比，取宽高缩放比中较大的一个
                int be;
                if (w <= ww && h <= hh) {
                    be = 1;// be=1表示不缩放
                } else if (beWidth < beHeight) {
                    be = beHeight;
                } else {
                    be = beWidth;
                }
                // Dimensions of 0 or -1 from a missing image give a factor of 0 or below, which is
                // forced to 1.
                if (be <= 0)
                    be = 1;
                newOpts.inSampleSize = be;// 设置缩放比例
                newOpts.inJustDecodeBounds = false;
                // The video thumbnail is kept as decoded, without the scaleImage pass used for
                // images.
                Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
                if (bitmap != null && !bitmap.isRecycled()) {
                    this.cell_thumbnail = bitmap;
                }
            } catch (Exception ex) {
            }
        } else {
            try {
                String srcPath = file.file_url;
                // A scaled copy, when the entry has one, is preferred over the full image as the
                // thumbnail source.
                if (file.file_scale_image != null) {
                    srcPath = file.file_scale_image;
                }
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // 只读取图片尺寸
                newOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(srcPath, newOpts);

                int w = newOpts.outWidth;
                int h = newOpts.outHeight;
                int ww = 100;
                int hh = 100;
                int beWidth = w / ww;
                int beHeight = h / hh;
                // 缩放比，取宽高缩放比中较大的一个
                int be;
                if (w <= ww && h <= hh) {
                    be = 1;// be=1表示不缩放
                } else if (beWidth < beHeight) {
                    be = beHeight;
                } else {
                    be = beWidth;
                }
                if (be <= 0)
                    be = 1;
                newOpts.inSampleSize = be;// 设置缩放比例
                newOpts.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
                if (bitmap != null && !bitmap.isRecycled()) {
                    // After sampling, the shorter side is brought down to at most 100 pixels, e.g.
                    // a 300x200 decode becomes 150x100.
                    this.cell_thumbnail = scaleImage(bitmap, 100);
                }
            } catch (Exception ex) {
            }
        }

        return true;
    }

    public Bitmap scaleImage(Bitmap img, int min_len)
    {
        // The shorter side sets the ratio; a zero side is treated as 1 so the division below
        // cannot be by zero.
        float shortLen = img.getWidth() > img.getHeight() ? img.getHeight() : img.getWidth();
        shortLen = shortLen == 0 ? 1 : shortLen;
        Bitmap bitmap = img;
        // Images whose short side is already at most min_len come back as the same object, not a
        // copy.
        if(min_len < shortLen) {
            float ratio = min_len / shortLen;
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            bitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
        }
        return bitmap;
    }

    // 生产文件
    public void toFile()
    {
        // create_date is stamped only on a task's first save, so later saves keep the original
        // creation time.
        if (this.task_file == null) {
            this.create_date = System.currentTimeMillis();
        }
        String json = this.toJson();
        if (json != null) {
            String full_file = this.task_file;
            if(null == full_file) {
                // New task files are named by the current timestamp in <external storage>/<app
                // name>/tmp/back_upload/task, and the directory is created if it does not exist.
                DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
                full_file = df.format(new Date());
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String app_name = BackUploadManager.getInstance().getAppName();
                path = path + File.separator + app_name + "/tmp/back_upload/task";
                File f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }

                full_file = path + File.separator + full_file;
                // task_file is set before writing, so even if the write fails later saves reuse
                // this name.
                this.task_file = full_file;
            }
            // 写入json
            BufferedOutputStream bos = null;

            try {
                // The JSON is written as UTF-8, which fromFile(File) decodes with the same
                // charset.
                byte[] data = json.getBytes("UTF-8");
                bos = new BufferedOutputStream(new FileOutputStream(new File(full_file)));
                bos.write(data);
                bos.flush();
            }catch (Exception e) {
                // Write errors are only printed, and the caller gets no signal that saving failed.
                e.printStackTrace();
            }finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // 从文件读
    public boolean fromFile(String sfile)
    {
        if (sfile == null) {
            return false;
        }
        try {
            File fi = new File(sfile);
            if (!fi.exists()) {
                return false;
            }
            // The given path is recorded here, and fromFile(File) then replaces it with the
            // absolute path.
            this.task_file = sfile;

            return this.fromFile(fi);
        }catch (Exception ex){
            Log.d("back_upload","task from file fail: "+ex.getLocalizedMessage());
        }
        return false;
    }

    public boolean fromFile(File fi)
    {
        if (fi == null || !fi.exists()) {
            return false;
        }
        // modifiy_date comes from the file's last-modified time, not from any field in the JSON.
        this.modifiy_date = fi.lastModified();
        this.task_file = fi.getAbsolutePath();
        try (FileInputStream fis = new FileInputStream(fi)) {
            // The buffer is sized by available(), which for a local file is its whole length, so
            // one read takes in the entire JSON text.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            String json = new String(buffer, "UTF-8");
            return this.fromJson(json);
        }catch (Exception ex){
            Log.d("back_upload","task from file fail: "+ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Sums file_size of entries that already have an upload_url, giving bytes uploaded so far;
     * entries with a null upload_url add nothing.
     */
    public long getImageUploadedSize()
    {
        long totalSize = 0;
        for (BackUploadFile file : this.array_files) {
            if (file.upload_url != null) {
                totalSize += file.file_size;
            }
        }
        return totalSize;
    }

    /**
     * Counts entries that have an upload_url, the same test used by getImageUploadedSize and
     * getImageUploadUrl.
     */
    public  int getImageUploadedCount()
    {
        int count = 0;
        for (BackUploadFile file : this.array_files) {
            if (file.upload_url != null) {
                count++;
            }
        }
        return count;
    }

}
