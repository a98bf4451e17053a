/*
 * Names the statistics periods by their stored string value and gives each period's start date
 * from the current date: week, month and year map to the first day of the current week, month and
 * year, and the custom period has no computed start.
 */
package kd.tmc.tbo.common.enums;

import java.util.Date;

import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 统计区间
 */
public enum DateRangeEnum {

    WEEK("week"),
    MONTH("month"),
    YEAR("year"),
    CUSTOM("custom");

    private final String value;

    DateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear lookup by stored value; an unknown value or null gives null.
     */
    public static DateRangeEnum getEnumByValue(String value) {
        for (DateRangeEnum dateRange : values()) {
            if (dateRange.value.equals(value)) {
                return dateRange;
            }
        }
        return null;
    }

    /**
     * 区间开始日：本周、本月、本年的第一天，自定义区间为空
     */
    public Date getDate() {
        // Read on each call, so the start moves with the current date.
        Date currentDate = TcDateUtils.getCurrentDate();
        switch (this) {
            case WEEK:
                return TcDateUtils.getFirstDayOfWeek(currentDate);
            case MONTH:
                return TcDateUtils.getFirstDayOfMonth(currentDate);
            case YEAR:
                return TcDateUtils.getFirstYearDate(currentDate);
            default:
                return null;
        }
    }
}
