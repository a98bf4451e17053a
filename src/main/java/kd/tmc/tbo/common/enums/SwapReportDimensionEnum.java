/*
 * Lists the swap ledger's statistics dimensions as stored strings, and callers match on those
 * values, such as org_paycurrency_reccurrency. getAllEnumValues returns them in declaration order
 * as a new list on each call.
 */
package kd.tmc.tbo.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 掉期台账统计维度
 */
public enum SwapReportDimensionEnum {

    ORG("org"),
    ORG_PAYCURRENCY("org_paycurrency"),
    ORG_PAYCURRENCY_CHARGECURRENCY("org_paycurrency_reccurrency"),
    PAYCURRENCY("paycurrency"),
    PAYCURRENCY_CHARGECURRENCY("paycurrency_reccurrency");

    private final String value;

    SwapReportDimensionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<String> getAllEnumValues() {
        return Arrays.stream(values()).map(SwapReportDimensionEnum::getValue).collect(Collectors.toList());
    }
}
