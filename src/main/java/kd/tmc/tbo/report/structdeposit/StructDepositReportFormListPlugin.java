/*
 * Adjusts a report form's filters and layout around its query. On load, initDefaultQueryParam
 * fills the organization filter with the current org and the profit/loss currency filter with that
 * org's base currency. verifyQuery stops the query at the first empty required filter and shows a
 * tip. beforeQuery trims the report list's columns by the chosen dimension and time sections
 * before handing over to the base class. A listener registered on the forex quote filter replaces
 * its default detail view with a read-only bill opened in a new tab.
 */
package kd.tmc.tbo.report.structdeposit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 结构性存款报表列表插件
 */
public class StructDepositReportFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit forexquote = this.getView().getControl("filter_forexquote");
        // The control is looked up by key and may be absent from the form, so the listener is only
        // attached when it exists.
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        //设置当前组织为默认值
        long orgId = RequestContext.get().getOrgId();
        // The organization filter is given an array holding the single current org id.
        this.getModel().setValue("filter_org", new Object[] { orgId });
        // The profit/loss currency default comes from the org's accounting info under the
        // "baseCurrencyID" key.
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long localCurrencyId = result.get("baseCurrencyID");
        this.getModel().setValue("filter_plcurrency", localCurrencyId);
    }

    /**
     * 校验查询条件是否填写
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filters = queryParam.getFilter();
        // The checks run in a fixed order and return at the first empty filter, so only one tip
        // appears per attempt.
        if(EmptyUtil.isEmpty(filters.getFilterItem("filter_contcurrency").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择合约金额报告币种", "StructDepositReportFormListPlugin_0", "tmc-tm-report"));
            return false;
        }
        if(EmptyUtil.isEmpty(filters.getFilterItem("filter_plcurrency").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择损益报告币种", "StructDepositReportFormListPlugin_1", "tmc-tm-report"));
            return false;
        }
        if(EmptyUtil.isEmpty(filters.getFilterItem("filter_forexquote").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择外汇报价来源", "StructDepositReportFormListPlugin_2", "tmc-tm-report"));
            return false;
        }
        if(EmptyUtil.isEmpty(filters.getFilterItem("filter_timesection").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计区间", "StructDepositReportFormListPlugin_3", "tmc-tm-report"));
            return false;
        }
        return true;
    }

    /**
     * 处理动态列
     */
    @Override
    public void beforeQuery(ReportQueryParam param) {
        // The dimension is read from the model rather than from the query parameter, and columns
        // are trimmed before super.beforeQuery runs.
        String dimension = (String) this.getModel().getValue("filter_dimension");
        initQueryColumn(dimension);
        super.beforeQuery(param);
    }

    /**
     * 根据统计维度动态处理列
     */
    private void initQueryColumn(String dimension){
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns =listTable.getColumns();
        // "org" drops both the trading currency and structure type columns, "org_currency" drops
        // only structure type, and any other value keeps every column.
        switch (dimension){
            case "org":
                // removeIf changes the list taken from the report control in place, and only
                // ReportColumn entries are tested by field key.
                columns.removeIf(columm -> {
                    if (columm instanceof ReportColumn) {
                        ReportColumn reportColumn = (ReportColumn) columm;
                        return reportColumn.getFieldKey().equals("tradcurrency") || reportColumn.getFieldKey().equals("structtype");
                    }
                    return false;
                });
                break;
            case "org_currency":
                columns.removeIf(columm -> {
                    if (columm instanceof ReportColumn) {
                        ReportColumn reportColumn = (ReportColumn) columm;
                        return reportColumn.getFieldKey().equals("structtype");
                    }
                    return false;
                });
                break;
            default:
                break;
        }
        // 动态隐藏损益分组列值
        String timeSectionFilter = (String) this.getModel().getValue("filter_timesection");
        // For a stored value such as ",week,mon,", the first comma is removed to give "week,mon,",
        // and split drops the trailing empty piece, giving ["week", "mon"].
        String[] timeSection = timeSectionFilter.replaceFirst(",", "").split(",");
        Set<String> hideColumns = new HashSet<>();
        // All nine week, month and year groups for profit/loss, position and accumulated
        // profit/loss start out as hidden.
        hideColumns.add("group_weekpl");
        hideColumns.add("group_weekposition");
        hideColumns.add("group_weeksumpl");
        hideColumns.add("group_monpl");
        hideColumns.add("group_monposition");
        hideColumns.add("group_monsumpl");
        hideColumns.add("group_yearpl");
        hideColumns.add("group_yearposition");
        hideColumns.add("group_yearsumpl");
        // Each selected section un-hides its three groups. A section name that matches no group
        // removes nothing.
        for(String section : timeSection){
            hideColumns.remove("group_" +section + "pl");
            hideColumns.remove("group_" +section + "position");
            hideColumns.remove("group_" +section + "sumpl");
        }
        // Only ReportColumnGroup entries are matched here, so plain columns are left alone.
        columns.removeIf(columm->{
            if (columm instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumn = (ReportColumnGroup) columm;
                return hideColumns.contains(reportColumn.getFieldKey());
            }
            return false;
        });
    }
    /**
     * 查看详情
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        // Only the forex quote filter is handled. The default detail view is cancelled and
        // replaced by the md_forexquote bill for the same primary key, opened read-only in a new
        // main tab.
        if ("filter_forexquote".equals(key)){
            event.setCancel(true);

            BillShowParameter billShowParameter = new BillShowParameter();
            String formid = "md_forexquote";
            billShowParameter.setFormId(formid);
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
