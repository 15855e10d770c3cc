/*
 * Pairs a licence-plate type code with its display name; both are fixed at construction and have
 * no setters.
 */
package com.norletia.tggble.model;

/**
 * 车牌类型: 代码及名称
 */
public class CarTypeBean {
    private String no;
    private String type;

    public CarTypeBean(String no, String type) {
        this.no = no;
        this.type = type;
    }

    public String getNo() {
        return no;
    }

    public String getType() {
        return type;
    }
}
