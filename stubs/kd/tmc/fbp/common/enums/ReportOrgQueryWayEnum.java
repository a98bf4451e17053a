// Stand-in for the treasury common library's org query ways, written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {

    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
