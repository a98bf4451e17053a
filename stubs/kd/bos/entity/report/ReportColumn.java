// Stand-in for the host report platform, written from this project's calls.
package kd.bos.entity.report;

import kd.bos.entity.Tips;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private String fieldType;
    private String currencyField;
    private boolean zeroShow = true;
    private Tips ctlTips;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * Only stored here and never read; the platform renders the column according to its field
     * type.
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
