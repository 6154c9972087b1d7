package com.belverel.platform.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 替身（stubs/platform）的成功应答体，形同平台服务的 ResultVO：code、msg、data
 */
final class ResultBody {

    private ResultBody() {
    }

    static Map<String, Object> success(Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msg", "success");
        result.put("data", data);
        return result;
    }
}
