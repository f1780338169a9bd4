/*
 * Names the fields of an action report; getName gives the lower-case wire name, such as appid.
 */
package com.braroto.cmf.statistics;

import java.util.Locale;

/**
 * 行为上报的字段
 */
public enum FieldType {
    ACT, TIME, APPID, CMFID, DID, MAC, NT, DT, DES, DIS, DMS, DOSV, DSR, DDPI, DCT, DCR, DCCN, CMFV,
    PLV, CDEV, LSBV;

    /**
     * 获取字段名，即小写的常量名
     */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
