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
