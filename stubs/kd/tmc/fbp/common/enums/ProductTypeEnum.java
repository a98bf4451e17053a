// Stand-in for the treasury common library's product types, written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {

    FOREXSPOT("937486943036499968", "01FOREXSPOT"),
    FOREXFORWARD("937487193708953600", "02FOREXFORWARD"),
    FOREXSWAPS("937487431081516032", "03FOREXSWAPS"),
    FOREXOPTION("941773368233832448", "04FOREXOPTION"),
    FORWRATEAGREE("941772980499734528", "05FORWRATEAGREE"),
    SWAP("941773714012794880", "06SWAP"),
    STRUCTDEPOSIT("1014512309227018240", "07STRUCTDEPOSIT");

    private final String id;
    private final String value;

    ProductTypeEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
