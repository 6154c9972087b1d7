/*
 * Boots a minimal app in this package so the module's web configuration applies, then checks
 * through MockMvc that a request body stays readable, that the trace id header reaches the thread
 * and GlobalTraceLog, that upload paths are left unwrapped, and that exceptions turn into code and
 * msg results.
 */
package com.belverel.datacenter.datadevelop.business.springboot;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.belverel.datacenter.datadevelop.business.springboot.config.RequestWrapper;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;
import com.belverel.datacenter.datadevelop.business.util.utils.GlobalTraceLog;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest
@AutoConfigureMockMvc
class WebPlumbingTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void bodyIsReadByTheInterceptorAndAgainByTheController() throws Exception {
        // Expected: the full body, a thread named after the traceId header, GlobalTraceLog holding
        // the same id, and a RequestWrapper request.
        mockMvc.perform(post("/echo").header("traceId", "trace-42").content("{\"a\":1}"))
                .andExpect(content().string("{\"a\":1}|trace-42|trace-42|true"));
    }

    @Test
    void uploadPathsAreNotWrapped() throws Exception {
        // The trailing slash still reaches the /minio/upload mapping, where the request must not
        // be wrapped.
        mockMvc.perform(post("/minio/upload/").content("x"))
                .andExpect(content().string("false"));
    }

    @Test
    void exceptionsBecomeResultVO() throws Exception {
        // BusinessException yields code 333 with its own message; any other exception yields 500
        // with a fixed message, not its own text.
        mockMvc.perform(get("/business"))
                .andExpect(jsonPath("$.code").value(333))
                .andExpect(jsonPath("$.msg").value("库名不能为空"));
        mockMvc.perform(get("/failure"))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("服务器业务异常"));
    }

    /**
     * Placed in this package, its component scan picks up the module's configuration classes below
     * it.
     */
    @SpringBootApplication
    @RestController
    static class TestApplication {

        @PostMapping("/echo")
        String echo(@RequestBody String body, HttpServletRequest request) {
            return body + "|" + Thread.currentThread().getName() + "|" + GlobalTraceLog.getTraceId() + "|" + (request instanceof RequestWrapper);
        }

        @PostMapping("/minio/upload")
        String upload(HttpServletRequest request) {
            return String.valueOf(request instanceof RequestWrapper);
        }

        @GetMapping("/business")
        String business() {
            throw new BusinessException("库名不能为空");
        }

        @GetMapping("/failure")
        String failure() {
            throw new IllegalStateException("boom");
        }
    }
}
