/*
 * Helpers for slash-separated paths: strip a root prefix, or take the final segment.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

/**
 * 文件路径工具类
 */
public class FilePathUtil {

    /**
     * 文件相对根目录的路径；对象存储的根目录（桶内前缀）不带开头的 /，故两者都去掉开头的 / 再比较
     */
    public static String getRelativePath(String fullPath, String rootDir) {
        String path = StringUtils.stripStart(fullPath, "/");
        String root = StringUtils.strip(rootDir, "/");
        // E.g. "/data/a/b.txt" with root "data/" gives "a/b.txt"; a path outside the root only
        // loses its leading slash.
        if (StringUtils.isEmpty(root) || !path.startsWith(root + "/")) {
            return path;
        }
        return path.substring(root.length() + 1);
    }

    /**
     * 路径中的文件名
     */
    public static String getFileName(String filePath) {
        // Without a slash, lastIndexOf gives -1, so the whole string is returned.
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }
}
