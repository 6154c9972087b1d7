package com.belverel.entity.metadata.job.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 采集的文件元数据
 */
@Data
@Accessors(chain = true)
public class FileCollectDto {

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件大小（字节）
     */
    private long fileSize;

    /**
     * 文件全路径
     */
    private String fileFullPath;

    /**
     * 相对采集根目录的路径
     */
    private String fileRelativePath;

    /**
     * 最后修改时间
     */
    private long lastModifyTime;

    /**
     * 创建时间
     */
    private long createTime;
}
