-- 数据服务客户端 SDK（008_client）的配置表，由宿主在自己的数据源上建立

-- 客户端配置
CREATE TABLE IF NOT EXISTS ds_client_config (
    client_id   VARCHAR(64)  NOT NULL PRIMARY KEY COMMENT '客户端ID',
    client_name VARCHAR(128) COMMENT '客户端名称',
    app_key     VARCHAR(128) COMMENT 'APPkey',
    service_url VARCHAR(512) COMMENT '数据服务调用接口根路径',
    is_del      TINYINT      NOT NULL DEFAULT 0 COMMENT '是否删除 1是0否'
);

-- 客户端API访问配置
CREATE TABLE IF NOT EXISTS ds_client_api (
    api_id           VARCHAR(64)  NOT NULL PRIMARY KEY COMMENT 'apiID',
    api_name         VARCHAR(128) COMMENT 'api名称',
    api_desc         VARCHAR(512) COMMENT 'api描述',
    req_time_out     INT COMMENT '请求超时时间（毫秒）',
    cache_time_out   INT COMMENT '缓存超时时间（分钟）',
    query_type       INT COMMENT '查询类型 1:明细 2:汇总',
    resp_fields      TEXT COMMENT '响应字段JSON',
    measure_field    VARCHAR(128) COMMENT '度量字段',
    start_time_field VARCHAR(128) COMMENT '开始时间字段',
    end_time_field   VARCHAR(128) COMMENT '结束时间字段'
);
