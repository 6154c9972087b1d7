/*
 * Describes how one field value is translated. A STATIC binding carries key and an inline list of
 * dictionary pairs. A TABLE binding carries ds, table, id, name and condition for a table lookup.
 * In both cases, target names the field that receives the result. Every setter returns this, so a
 * binding can be assembled in one chained expression.
 */
package com.belverel.datacenter.datadevelop.business.cast.model;

import com.belverel.datacenter.datadevelop.business.cast.config.ServerType;

import java.util.List;

/**
 * 字段绑定信息（来自 @StaticFieldBind / @TableFieldBind）
 */
public class FieldBindDto {

    /**
     * 绑定类型：STATIC 固定字典，TABLE 表
     */
    private String type;

    /**
     * 固定字典的KEY
     */
    private String key;

    /**
     * 数据服务器服务
     */
    private ServerType ds;

    /**
     * 转换后写入的字段名称
     */
    private String target;

    /**
     * 表的id主键字段
     */
    private String id;

    /**
     * 表名
     */
    private String table;

    /**
     * 表的name字段
     */
    private String name;

    /**
     * 表的查询条件
     */
    private String condition;

    /**
     * 固定字典的键值列表
     */
    private List<FieldDictDto> list;

    public String getType() {
        return type;
    }

    /**
     * Returns this instead of void, so calls chain, e.g. new
     * FieldBindDto().setType("TABLE").setTable(t).setTarget(f).
     */
    public FieldBindDto setType(String type) {
        this.type = type;
        return this;
    }

    public String getKey() {
        return key;
    }

    public FieldBindDto setKey(String key) {
        this.key = key;
        return this;
    }

    public ServerType getDs() {
        return ds;
    }

    public FieldBindDto setDs(ServerType ds) {
        this.ds = ds;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public FieldBindDto setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getId() {
        return id;
    }

    public FieldBindDto setId(String id) {
        this.id = id;
        return this;
    }

    public String getTable() {
        return table;
    }

    public FieldBindDto setTable(String table) {
        this.table = table;
        return this;
    }

    public String getName() {
        return name;
    }

    public FieldBindDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getCondition() {
        return condition;
    }

    public FieldBindDto setCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public List<FieldDictDto> getList() {
        return list;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to it show through
     * getList.
     */
    public FieldBindDto setList(List<FieldDictDto> list) {
        this.list = list;
        return this;
    }
}
