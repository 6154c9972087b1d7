-- 替身 stubs/platform 的表；应答都来自这些表，由测试或使用方填充

-- 数据服务接口（DsClient 调用）：持有 APP_KEY 的客户端
CREATE TABLE IF NOT EXISTS dataservice_client (
    client_id VARCHAR(64)  NOT NULL PRIMARY KEY,
    app_key   VARCHAR(128) NOT NULL
);

-- 数据服务接口（DsClient 调用）：每个 API 的 SQL，参数写作 :name，取自请求的 params
CREATE TABLE IF NOT EXISTS dataservice_api (
    api_id  VARCHAR(64) NOT NULL PRIMARY KEY,
    api_sql TEXT        NOT NULL
);

-- portal：各应用的接口路由与权限码（/business/initialize/permissions）
CREATE TABLE IF NOT EXISTS portal_permission (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    application_name VARCHAR(128) NOT NULL,
    project_route VARCHAR(255) NOT NULL,
    permission_code VARCHAR(128)
);

-- portal：各应用请求刷新缓存的记录（/business/initialize/cache）
CREATE TABLE IF NOT EXISTS portal_cache_refresh (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    application_name VARCHAR(128) NOT NULL,
    refresh_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- portal：公共配置字典（/business/common/config/queryConfigValueByKey）
CREATE TABLE IF NOT EXISTS portal_config_dict (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    config_id VARCHAR(128) NOT NULL,
    config_key VARCHAR(255) NOT NULL,
    config_value VARCHAR(255)
);

-- metadata：ES 索引的中文名（/metadata/es/queryAllEsIndexConfig）
CREATE TABLE IF NOT EXISTS metadata_es_index_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    index_name VARCHAR(255) NOT NULL,
    index_name_cn VARCHAR(255)
);

-- metadata：ES 索引字段的中文名（/metadata/es/queryAllEsIndexColConfig）
CREATE TABLE IF NOT EXISTS metadata_es_index_col_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    index_name VARCHAR(255) NOT NULL,
    column_name VARCHAR(255) NOT NULL,
    column_name_cn VARCHAR(255)
);
