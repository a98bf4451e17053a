// Stand-in for the treasury common library's constants, written from this project's calls.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_THOUSAND = new BigDecimal("1000");
    public static final BigDecimal TEN_THOUSAND = new BigDecimal("10000");
    public static final BigDecimal ONE_HUNDRED_MILLION = new BigDecimal("100000000");
}
