/*
 * Names the reported action types; getName gives the lower-case form, such as init.
 */
package com.braroto.cmf.statistics;

import java.util.Locale;

/**
 * 上报的行为类型
 */
public enum ActionType {
    INIT;

    /**
     * 获取行为名，即小写的常量名
     */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
