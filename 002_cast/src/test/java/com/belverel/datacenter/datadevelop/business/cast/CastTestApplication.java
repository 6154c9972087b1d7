/*
 * Gives the cast tests a Spring Boot host whose endpoints return Item objects carrying cast
 * annotations. The items come back as a single object, a list, a PageInfo page and a nested
 * holder, plus one endpoint without FieldCast as a control. FieldCastTest calls these endpoints
 * and reads the values written into each target field from the JSON response.
 */
package com.belverel.datacenter.datadevelop.business.cast;

import com.belverel.datacenter.datadevelop.business.cast.annotation.FieldCast;
import com.belverel.datacenter.datadevelop.business.cast.annotation.StaticFieldBind;
import com.belverel.datacenter.datadevelop.business.cast.annotation.TableFieldBind;
import com.belverel.datacenter.datadevelop.business.cast.config.ServerType;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.github.pagehelper.PageInfo;

import java.util.Arrays;
import java.util.List;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试宿主：扫描 com.belverel.datacenter 的 bean、Feign 客户端与 cast 的 mapper，带几个返回待翻译对象的接口
 */
@SpringBootApplication(scanBasePackages = "com.belverel.datacenter")
@EnableFeignClients(basePackages = "com.belverel.datacenter.datadevelop.business")
@MapperScan("com.belverel.datacenter.datadevelop.business.cast.mapper")
public class CastTestApplication {

    /**
     * Each annotated source field names a target field of the same object. The getters expose both
     * fields to JSON serialization, so any target that gets written shows up in the response.
     */
    public static class Item {
        @StaticFieldBind(key = "002_STATUS", target = "statusName")
        private String status;
        private String statusName;
        /**
         * kind defaults to 1 under a key the tests never seed, so kindName is expected to stay
         * empty.
         */
        @StaticFieldBind(key = "002_UNKNOWN", target = "kindName")
        private String kind = "1";
        private String kindName;
        /**
         * Looks planId up by the id column of cast_002_plan and copies plan_name into planName,
         * only for rows where deleted = 0.
         */
        @TableFieldBind(ds = ServerType.DC_DATAPLAN, table = "cast_002_plan", id = "id", name = "plan_name",
                condition = "deleted = 0", target = "planName")
        private String planId;
        private String planName;

        Item(String status, String planId) {
            this.status = status;
            this.planId = planId;
        }

        public String getStatus() { return status; }
        public String getStatusName() { return statusName; }
        public String getKind() { return kind; }
        public String getKindName() { return kindName; }
        public String getPlanId() { return planId; }
        public String getPlanName() { return planName; }
    }

    public static class Holder {
        /**
         * Holds one item with status 0 and plan p1, nested inside a list field, to check that the
         * cast reaches into nested objects.
         */
        private List<Item> items = Arrays.asList(new Item("0", "p1"));

        public List<Item> getItems() { return items; }
    }

    @RestController
    public static class TestController {

        @FieldCast
        @GetMapping("/cast-test/object")
        public ResultVO<Item> object() {
            return ResultVOUtil.success(new Item("1", "p1"));
        }

        @FieldCast
        @GetMapping("/cast-test/list")
        public ResultVO<List<Item>> list() {
            // p2 points at a row marked deleted and p'3 carries a quote, so this list covers both
            // the lookup condition and quoting of lookup values.
            return ResultVOUtil.success(Arrays.asList(new Item("0", "p2"), new Item("1", "p'3")));
        }

        @FieldCast
        @GetMapping("/cast-test/page")
        public ResultVO<PageInfo<Item>> page() {
            return ResultVOUtil.success(new PageInfo<>(Arrays.asList(new Item("1", "p1"))));
        }

        @FieldCast
        @GetMapping("/cast-test/holder")
        public ResultVO<Holder> holder() {
            return ResultVOUtil.success(new Holder());
        }

        /**
         * This endpoint has no FieldCast, so the response should leave the targets unset.
         */
        @GetMapping("/cast-test/plain")
        public ResultVO<Item> plain() {
            return ResultVOUtil.success(new Item("1", "p1"));
        }
    }
}
