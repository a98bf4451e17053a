/*
 * Maps profit-and-loss column keys of the forex trade detail report to their localized captions.
 * Each column and its _report counterpart share a caption and a resource key, so both show the
 * same heading.
 */
package kd.tmc.tbo.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 外汇交易明细表损益列
 */
public enum ForexDetailRptPlColumnEnum {

    FLOATPLAMT("floatplamt", "浮动损益", "ForexDetailRptPlColumnEnum_0"),
    FLOATPLAMT_REPORT("floatplamt_report", "浮动损益", "ForexDetailRptPlColumnEnum_0"),
    GAINPLAMT("gainplamt", "浮动盈利", "ForexDetailRptPlColumnEnum_1"),
    GAINPLAMT_REPORT("gainplamt_report", "浮动盈利", "ForexDetailRptPlColumnEnum_1"),
    LOSSPLAMT("lossplamt", "浮动亏损", "ForexDetailRptPlColumnEnum_2"),
    LOSSPLAMT_REPORT("lossplamt_report", "浮动亏损", "ForexDetailRptPlColumnEnum_2"),
    PLAMT_REPORT("plamt_report", "已实现损益", "ForexDetailRptPlColumnEnum_3"),
    TOTALPLAMT_REPORT("totalplamt_report", "总损益", "ForexDetailRptPlColumnEnum_4");

    private final String value;
    private final String name;
    private final String resKey;

    ForexDetailRptPlColumnEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the caption through ResManager under the tmc-tbo-common project, with the entry's own
     * text as the default; a key that matches no entry, null included, gives null.
     */
    public static String getName(String value) {
        for (ForexDetailRptPlColumnEnum column : values()) {
            if (column.value.equals(value)) {
                return ResManager.loadKDString(column.name, column.resKey, "tmc-tbo-common", new Object[0]);
            }
        }
        return null;
    }
}
