// Stand-in for the treasury common library's bill statuses, written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {

    AUDIT("C"),
    SURVIVAL("D"),
    FINISH("E");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
