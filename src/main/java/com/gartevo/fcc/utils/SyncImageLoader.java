/*
 * Loads bitmaps for network URLs or local file paths through a three-level lookup: an in-memory
 * cache of up to 200 entries, then a file on storage, then a download. Each successful load is
 * stored in the memory cache under a file name. For network images that name is derived from the
 * URL, and a compressed copy is also written to storage. Reading a file from storage resets its
 * last-modified time, which the private trimming helpers use to delete the oldest files first. All
 * callers share one instance obtained through getInstance.
 */
package com.gartevo.fcc.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.gartevo.fcc.app.CropPhoto;
import com.galrazo.library.BaseException;
import com.galrazo.library.utils.FileUtils;
import com.galrazo.library.utils.LruCache;
import com.galrazo.fccinterface.net.HttpManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 读取图片
 * 
 */
public class SyncImageLoader {
    /**
     * Log tag used by the cache-trimming helpers.
     */
    private final static String TAG = SyncImageLoader.class.getCanonicalName();

    /**
     * Free-space floor in MB; checkAndRemoveCache trims when freeSpaceOnSd, also in whole MB,
     * reports less than this.
     */
    private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;
    /**
     * Bytes per megabyte (1024 × 1024), used to turn byte counts into MB and MB limits into bytes.
     */
    private static final int MB = 1048576;
    /**
     * Age limit in milliseconds for removeExpiredCache: a file whose last-modified time lags the
     * current time by more than this is deleted.
     */
    private static final long mTimeDiff = 901177344L;

    // 图片缓存数量 200 个
    private LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(200);

    private static SyncImageLoader imageLoader;

    /**
     * Creates the loader on the first call and returns that same object afterwards, so every
     * caller reads and fills one memory cache.
     */
    public static SyncImageLoader getInstance() {
        if (imageLoader == null) {
            imageLoader = new SyncImageLoader();
        }
        return imageLoader;
    }

    /**
     * 此方法来加载本地和网络图片。网络图片已经增加缓存功能，也会保存在本地
     * 
     * @param specialUrl
     *            URL 网络或本地文件路径
     * 
     * @return Bitmap {@link Bitmap} 返回图片，其他类型返回null
     * 
     * @throws BaseException
     */
    public Bitmap loadBitmap(String specialUrl) throws BaseException {
        Bitmap bitmap = null;
        // HttpManager.analysisUrl classifies the string; any kind other than network or native
        // falls to default and the method returns null.
        switch (HttpManager.analysisUrl(specialUrl)) {
        case HttpManager.NET_URL:
            // 网络图片
            bitmap = loadBitmapByNetUrl(specialUrl);
            break;
        case HttpManager.NATIVE_URL:
            // 本地图片
            bitmap = loadBitmapByNativeUrl(specialUrl);
            break;
        default:
            break;
        }
        return bitmap;
    }

    /**
     * 根据网络图片地址加载网络图片
     * 
     * @param url
     *            网络图片地址
     */
    private Bitmap loadBitmapByNetUrl(String url) {
        // The same derived name is the memory-cache key and the file name inside cache folder type
        // 1, so memory and disk copies of one URL stay paired.
        String fileName = FileUtils.createNameByUrl(url);
        Bitmap bitmap = loadImgFromCache(fileName);
        if (bitmap == null) {
            String path = FileUtils.getCacheFolderNameByType(1) + fileName;
            bitmap = loadImageFromSDCard(path);
            if (bitmap == null) {
                // The network is used only after both the memory cache and the disk copy miss; a
                // downloaded bitmap is cached and saved to path so the next call finds it on disk.
                bitmap = loadImgFromUrl(url);
                if (bitmap != null) {
                    saveImgToCache(bitmap, fileName);
                    FileUtils.saveCompressBitmapToSD(bitmap, path);
                }
            } else {
                // A disk hit is promoted into memory so later calls skip the file read.
                saveImgToCache(bitmap, fileName);
            }
        }
        return bitmap;
    }

    /**
     * 根据原生图片地址加载原生图片
     * 
     * @param path
     *            原生图片地址
     */
    public Bitmap loadBitmapByNativeUrl(String path) throws BaseException {
        // Native images are only cached in memory under the path's file name; nothing extra is
        // written to storage.
        String name = FileUtils.getFileNameByUrl(path);
        Bitmap bitmap = loadImgFromCache(name);
        if (bitmap == null) {
            bitmap = loadImageFromSDCard(path);
            if (bitmap != null) {
                saveImgToCache(bitmap, name);
            }
        }
        return bitmap;
    }

    public Bitmap loadImageFromSDCard(String imagePath) {
        Bitmap bitmap = null;
        // 从SD 卡获取
        Log.w("loadImageFromSDCard", imagePath + "|||");
        // When getFileFromSD returns null, the method returns null without decoding.
        File file = FileUtils.getFileFromSD(imagePath);
        if (file != null) {
            // Refreshing the modified time marks the file as recently used, so the oldest-first
            // deletion in checkAndRemoveCache and removeCache reaches it later.
            updateFileTime(file);
            // CropPhoto.outputX and CropPhoto.outputY are passed through to FileUtils.dealBitmap
            // with the path.
            bitmap = FileUtils.dealBitmap(true, imagePath, CropPhoto.outputX, CropPhoto.outputY);
            if (bitmap != null) {
                Log.w("loadImageFromSDCard", "获取成功");
            }
        }
        return bitmap;
    }

    /**
     * 保存到Cache
     * 
     * @param imageBitmap
     * @param imageName
     */
    public void saveImgToCache(Bitmap imageBitmap, String imageName) {
        imageCache.put(imageName, imageBitmap);
    }

    /**
     * 从Cache读取图片
     * 
     * @param name
     * @return
     */
    public Bitmap loadImgFromCache(String name) {
        Log.e("loadImgFromCache", name + "|||");
        // A null or empty name is treated as a miss without consulting the cache.
        if (name != null && !("").equals(name)) {
            Bitmap imgRef = imageCache.get(name);
            if (imgRef != null) {
                Log.e("loadImgFromCache", "获取成功");
                return imgRef;
            }
        }
        return null;
    }

    /**
     * Cache 中删除指定的图片
     * 
     * @param name
     */
    public void deleteImgFromCache(String name) {
        Log.w("deleteImgFromCache", name + "|||");
        imageCache.remove(name);
    }

    /**
     * Cache 中删除所有的图片
     */
    public void deleteAllImgFromCache() {
        imageCache.clear();
    }

    /**
     * 从指定的URL 获取BITMAP
     * 
     * @param url
     *            确定以 http://
     * @return bitmap
     */
    private Bitmap loadImgFromUrl(String url) {
        Bitmap bitmap = null;
        // Downloads into cache folder type 1 under the name derived from the URL, then decodes
        // from that file. It returns null when no file results.
        String fileName = FileUtils.createNameByUrl(url);
        File file = FileUtils.downloadFile(1, url, fileName);
        if (file != null && file.exists()) {
            bitmap = FileUtils.getBitmapFromFile(file.getAbsolutePath());
        }
        return bitmap;
    }

    /**
     * 用于计算SD卡可以使用的空间
     * 
     * @return SD卡可用空间，以M为单位
     */
    private int freeSpaceOnSd() {
        // Free bytes are available blocks times block size, computed in double and truncated to
        // whole MB, e.g. 2560 blocks × 4096 bytes = 10,485,760 bytes → 10.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
                .getBlockSize()) / MB;
        return (int) sdFreeMB;
    }

    /**
     * 更改文件的lastupdate时间
     * 
     * @param dir
     *            文件的所在的文件目录名
     * @param fileName
     *            文件名
     */
    private void updateFileTime(String dir, String fileName) {
        File file = new File(dir, fileName);
        updateFileTime(file);
    }

    private void updateFileTime(File file) {
        long newModifiedTime = System.currentTimeMillis();
        file.setLastModified(newModifiedTime);
    }

    /**
     * 删除历史缓存文件，根据所传进来的值CACHE_SIZE和freeSdSpace来决定是否删除（是否大小超了CACHE_SIZE或SD卡可用空间小于freeSdSpace）。删除的数量是现存文件
     * 数量的0.4倍加一，按最后修改时间从旧到新删除
     * 
     * @param dirPath
     *            缓存文件目录
     * @param CACHE_SIZE
     *            指定缓存文件的大小，以M为单位
     */
    private void checkAndRemoveCache(String dirPath, int CACHE_SIZE) {
        Log.w(TAG, "checkAndRemoveCache");
        File dir = new File(dirPath);
        File[] files = dir.listFiles();

        if (files == null) {
            Log.w(TAG, "files is null");
            return;
        }

        if (files.length == 0) {
            return;
        }

        // Total bytes of the directory's direct entries, compared below against the MB limit.
        int dirSize = 0;
        for (int i = 0; i < files.length; i++) {
            dirSize += files[i].length();
        }

        // Trims when the directory exceeds CACHE_SIZE MB or free space is under the floor; e.g.
        // CACHE_SIZE 50 allows 52,428,800 bytes.
        if (dirSize > CACHE_SIZE * MB || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
            // Deletes 0.4 × count + 1, truncated: 10 files → 5, 3 → 2, 1 → 1. The result never
            // exceeds the file count, so the loop below stays in bounds.
            int removeFactor = (int) ((0.4 * (files.length)) + 1);
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            if (files.length >= 2) {
                // Sorting ascending by last-modified time puts the oldest files first; a single
                // file needs no sort.
                Arrays.sort(files, new FileLastModifSort());
            }

            // Deletes the first removeFactor entries, oldest first; the result of delete is not
            // checked.
            for (int i = 0; i < removeFactor; i++) {
                File tmpFile = files[i];
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * 删除指定目录中最旧的一部分缓存文件（文件数量的0.4倍加一）
     * 
     * @param dirPath
     */
    private void removeCache(String dirPath) {
        Log.w(TAG, "removeCache");
        File dir = new File(dirPath);
        File[] files = dir.listFiles();

        if (files == null) {
            Log.w(TAG, "files is null");
            return;
        }

        if (files.length == 0) {
            return;
        }

        // Unlike checkAndRemoveCache, this trims without any size or free-space test, using the
        // same count rule (e.g. 5 files → 3 deleted).
        int removeFactor = (int) ((0.4 * (files.length)) + 1);
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        if (files.length >= 2) {
            Arrays.sort(files, new FileLastModifSort());
        }

        for (int i = 0; i < removeFactor; i++) {
            File tmpFile = files[i];
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Deletes one named file when it is older than mTimeDiff; a missing file is ignored.
     */
    private void removeExpiredCache(String dirPath, String filename) {
        File file = new File(dirPath, filename);

        if (file.exists()) {
            long currentTime = System.currentTimeMillis();
            long lastModifiedTime = file.lastModified();
            if (currentTime - lastModifiedTime > mTimeDiff) {
                Log.w(TAG, "Clear some expiredcache files ");
                file.delete();
            }
        }
    }

    /**
     * 根据文件的最后修改时间进行排序 *
     */
    class FileLastModifSort implements Comparator<File> {
        @Override
        public int compare(File arg0, File arg1) {
            // When either argument is null it returns -1, ordering the first argument before the
            // second; otherwise files compare by last-modified time, older first.
            if (arg0 == null || arg1 == null) {
                return -1;
            }
            if (arg0.lastModified() > arg1.lastModified()) {
                return 1;
            } else if (arg0.lastModified() == arg1.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }

    }
}
