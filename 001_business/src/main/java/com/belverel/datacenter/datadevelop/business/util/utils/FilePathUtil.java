package com.belverel.datacenter.datadevelop.business.util.utils;

/**
 * 文件路径工具类
 */
public class FilePathUtil {

    /**
     * 文件相对根目录的路径
     */
    public static String getRelativePath(String fullPath, String rootDir) {
        String root = StringUtils.stripEnd(rootDir, "/");
        if (StringUtils.isEmpty(root) || !fullPath.startsWith(root + "/")) {
            return StringUtils.stripStart(fullPath, "/");
        }
        return fullPath.substring(root.length() + 1);
    }

    /**
     * 路径中的文件名
     */
    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }
}
