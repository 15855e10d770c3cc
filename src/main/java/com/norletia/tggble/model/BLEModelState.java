/*
 * Two modes, normal connection and editable, carrying no data.
 */
package com.norletia.tggble.model;

public enum BLEModelState {
    /**
     * 普通连接状态
     */
    NORMAL,
    /**
     * 编辑状态
     */
    EDITABLE;

}
