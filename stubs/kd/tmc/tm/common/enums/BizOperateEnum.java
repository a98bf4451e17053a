// Stand-in for the treasury common library's deal operations, written from this project's calls.
package kd.tmc.tm.common.enums;

public enum BizOperateEnum {

    settle("交割"),
    earlysettle("提前交割"),
    extend("展期"),
    close("平仓"),
    exercise("行权"),
    interestpay("付息"),
    expire("到期");

    private final String name;

    BizOperateEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public static String getName(String code) {
        for (BizOperateEnum operate : values()) {
            if (operate.name().equals(code)) {
                return operate.name;
            }
        }
        return null;
    }
}
