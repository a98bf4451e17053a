/*
 * Drives the filter panel of a tree-style profit/loss report. It defaults and limits filter
 * values, keeps the start and end dates from crossing, checks required filters before a query
 * runs, and removes report columns that do not apply to the chosen dimensions. registerListener
 * hooks the reference-index F7 and the forex-quote detail view. initDefaultQueryParam presets the
 * organisation, profit/loss currency and date bounds. propertyChanged clears dependent fields and
 * recomputes dates when a filter changes. afterCreateColumn compares the live report columns with
 * a fixed measure list to decide which columns to drop.
 */
package kd.tmc.tbo.report.forwrateagree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tbo.common.enums.DateRangeEnum;
import kd.tmc.tbo.report.helper.ReportHelper;

/**
 * @描述: 远期合约损益统计-filter
 */
public class ForwRateAgreeFilterRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener  {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit referIndex = this.getControl("filter_referindex");
        referIndex.addBeforeF7SelectListener(this);

        // 注册外汇报价来源f7
        BasedataEdit forexquote = this.getView().getControl("filter_forexquote");
        // The detail-view listener is attached only when the forex quote control exists on the
        // form; a missing control is skipped rather than dereferenced.
        Optional.ofNullable(forexquote).ifPresent(f -> f.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Marks the report list as a tree report so its rows are presented hierarchically.
        event.setTreeReportList(true);
    }

    public void afterSetModelValue(DynamicObject scheme) {
        // Restores the date range, start date and end date from a loaded filter scheme through the
        // shared report helper, so they follow the same rules as a manual selection.
        ReportHelper.setDateFilterAfterSchemeLoad(this.getView(), scheme, "filter_daterange", "filter_startdate", "filter_enddate");
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the reference-index picker is narrowed; every other F7 opens unfiltered.
        String name = event.getProperty().getName();
        if ("filter_referindex".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            MulBasedataDynamicObjectCollection currency = (MulBasedataDynamicObjectCollection)this.getModel().getValue("filter_currency");
            // With no currency selected, no filter is added and every reference index is offered.
            if (EmptyUtil.isNoEmpty(currency)) {
                List<DynamicObject> insertRows = currency.getInsertRows();
                // Each row of the multi-select holds the chosen currency object under fbasedataid;
                // its primary key is collected into a set, so a currency listed twice adds one id
                // to the IN filter.
                Set<Object> ids = insertRows.stream().map(e->((DynamicObject)e.get("fbasedataid")).getPkValue()).collect(Collectors.toSet());
                showParameter.getListFilterParameter().setFilter(new QFilter("currency.id","in",ids));
            }
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        String appId = this.getView().getFormShowParameter().getAppId();
        long orgId = RequestContext.get().getOrgId();
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // The organisation and its currency are preset only when the login organisation is among
        // those the user is authorised for on this form; otherwise both fields keep their
        // defaults.
        if (comIdList.contains(orgId)) {
            this.getModel().setValue("filter_org", new Object[]{orgId});
            // 获取组织基础资料中的本位币信息
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
            // The base currency id comes from the organisation's accounting info map; if the key
            // is absent, null is written and the currency stays empty.
            Long localCurrencyId = result.get("baseCurrencyID");
            this.getModel().setValue("filter_plcurrency", localCurrencyId);
        }
        // 设置统计日期的可选范围
        setMinDateForEndDate();
        setMaxDateForStartDate();
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        String dimensions = (String) this.getModel().getValue("filter_dimension");
        // The dimension value is an underscore-joined list, for example "currency_org" becomes
        // ["currency", "org"]; every later column decision works from this array.
        String[] dimensionArr = dimensions.split("_");
        List<String> hideColumns = getHideColumns(dimensionArr);
        List<String> hideGroupColumns = getHideGroupColumns(dimensionArr);
        List<AbstractReportColumn> columns = event.getColumns();
        // A top-level column or group whose key is in either hide list is removed whole, including
        // all its children. Otherwise only the plain-column children of a group are filtered.
        // Groups nested inside a group are left untouched.
        columns.removeIf(columm -> {
            if (columm instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) columm;
                String fieldKey = reportColumn.getFieldKey();
                if (hideColumns.contains(fieldKey) || hideGroupColumns.contains(fieldKey)) {
                    return true;
                }
            }
            if (columm instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) columm;
                String fieldKey = reportColumnGroup.getFieldKey();
                if (hideColumns.contains(fieldKey) || hideGroupColumns.contains(fieldKey)) {
                    return true;
                }

                List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                // 移除所有符合条件的子报表列
                children.removeIf(e -> {
                    if (e instanceof ReportColumn) {
                        ReportColumn reportColumn1 = (ReportColumn) e;
                        String field = reportColumn1.getFieldKey();
                        return hideColumns.contains(field) || hideGroupColumns.contains(field);
                    }
                    return false;
                });
            }
            return false;
        });
    }

    /**
     * A column is hidden when it appears in the report list but not in the fixed measure list,
     * which makes it a dimension column. It is then shown again if it is one of the selected
     * dimensions or that dimension's "text" companion.
     */
    protected List<String> getHideColumns(String[] dimensionArr) {
        List<String> listFields = getListFields();
        List<String> allFields = getAllFields();
        List<String> hideColumns = new ArrayList<>();
        for (String field: listFields) {
            if (!allFields.contains(field)) {
                hideColumns.add(field);
            }
        }
        // 需要显示的维度
        List<String> dimensions = new ArrayList<>(16);
        List<String> dimensionList = Arrays.stream(dimensionArr).collect(Collectors.toList());
        for (String dimension: dimensionList) {
            // When isText is false, a dimension such as "org" keeps both "org" and "orgtext"
            // visible. When it is true, only the dimension key itself is kept.
            if (isText(dimension)) {
                dimensions.add(dimension);
            } else {
                dimensions.add(dimension);
                dimensions.add(dimension + "text");
            }
        }
        // 要显示的维度从隐藏字段中去除.
        hideColumns.removeAll(dimensions);
        return hideColumns;
    }

    /**
     * Subclasses may override this hook to mark dimensions that have no separate text column; by
     * default every dimension gets one.
     */
    protected boolean isText(String field) {
        return false;
    }

    private List<String> getAllFields() {
        // These keys are never hidden by getHideColumns. The group keys are listed alongside their
        // child columns so the enclosing groups survive as well.
        List<String> list = new ArrayList<>(30);
        list.add("sumlevel");
        list.add("currency");
        list.add("contcurrency");

        list.add("group_conamt");
        list.add("conamt_original");
        list.add("conamt_report");

        list.add("group_hisamt");
        list.add("hisamt_original");
        list.add("hisamt_report");

        list.add("group_floatpl");
        list.add("floatpl_original");
        list.add("floatpl_report");

        list.add("group_pl");
        list.add("pl_original");
        list.add("pl_report");

        list.add("group_totalpl");
        list.add("totalpl_original");
        list.add("totalpl_report");

        list.add("group_hisamt_end");
        list.add("hisamt_end_original");
        list.add("hisamt_end_report");

        list.add("group_floatpl_end");
        list.add("floatpl_end_original");
        list.add("floatpl_end_report");
        return list;
    }

    protected List<String> getHideGroupColumns(String[] dimensionArr) {
        List<String> hideColumns = new ArrayList<>(10);
        // The check is a substring match, so any dimension containing "currency", such as
        // "contcurrency", keeps the original-currency columns.
        boolean currency = Arrays.stream(dimensionArr).anyMatch(e -> e.contains("currency"));
        if (!currency) {
            // Without a currency dimension, every *_original column is hidden and only the
            // report-currency amounts remain; the group headers themselves stay.
            hideColumns.add("conamt_original");
            hideColumns.add("hisamt_original");
            hideColumns.add("hisamt_end_original");
            hideColumns.add("floatpl_original");
            hideColumns.add("floatpl_end_original");
            hideColumns.add("pl_original");
            hideColumns.add("totalpl_original");
        }
        return hideColumns;
    }

    private List<String> getListFields() {
        List<String> list = new ArrayList<>(16);
        // Keys are read from the report list control in display order: top-level columns, group
        // keys, and the plain columns directly under each group. Deeper nesting is not collected.
        ReportList reportList = getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        for (AbstractReportColumn column: columns) {
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                list.add(fieldKey);
            }
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) column;
                String fieldKey = columnGroup.getFieldKey();
                list.add(fieldKey);
                List<AbstractReportColumn> children = columnGroup.getChildren();
                for (AbstractReportColumn child : children) {
                    if (child instanceof ReportColumn) {
                        String field = ((ReportColumn) child).getFieldKey();
                        list.add(field);
                    }
                }
            }
        }
        return list;
    }

    public boolean verifyQuery(ReportQueryParam param) {
        // The checks run in a fixed order, and the first failure shows its tip and stops the
        // query, so the user sees one message at a time.
        FilterInfo filters = param.getFilter();
        // 统计维度不能为空
        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_dimension").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "ForwRateAgreeFilterRpt_0", "tmc-tm-report", new Object[0]));
            return false;
        }
        // 合约金额报告币种不能为空
        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_coamtcurrency").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合约金额报告币种", "ForwRateAgreeFilterRpt_1", "tmc-tm-report", new Object[0]));
            return false;
        }
        // 损益报告币种不能为空
        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_plcurrency").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择损益报告币种", "ForwRateAgreeFilterRpt_2", "tmc-tm-report", new Object[0]));
            return false;
        }
        // 外汇报价来源不能为空
        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_forexquote").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择外汇报价来源", "ForwRateAgreeFilterRpt_3", "tmc-tm-report", new Object[0]));
            return false;
        }
        // 统计区间不能为空
        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_daterange").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计区间", "ForwRateAgreeFilterRpt_5", "tmc-tm-report", new Object[0]));
            return false;
        }
        // 统计截止日期必填
        Date endDate = (Date) filters.getFilterItem("filter_enddate").getValue();
        Date startDate = (Date) filters.getFilterItem("filter_startdate").getValue();
        // Only the end date is required. The start date may be empty, which happens when the range
        // type is none of week, month or year.
        if (EmptyUtil.isEmpty(endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计截止日期", "ForexPlCountFilterRpt_10", "tmc-tm-report", new Object[0]));
            return false;
        }
        if (!EmptyUtil.isEmpty(startDate)) {
            // compareTo treats equal dates as valid; only a start strictly after the end is
            // rejected.
            if (startDate.compareTo(endDate) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("统计开始日期不能超过截止日期。", "ForexPlCountFilterRpt_11", "tmc-tm-report", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "filter_currency":
                // The reference-index picker is filtered by the selected currencies, so a currency
                // change clears the index to avoid keeping one outside the new set.
                this.getModel().setValue("filter_referindex", null);
                break;
            case "filter_dimension":
                // 如果统计维度改变，则参考指标和币种需要清空
                this.getModel().setValue("filter_referindex", null);
                this.getModel().setValue("filter_currency", null);
                break;
            case "filter_daterange":
                daterangeChanged();
                break;
            case "filter_startdate":
                setMinDateForEndDate();
                break;
            case "filter_enddate":
                setMaxDateForStartDate();
                break;
            default:
                break;
        }

    }

    /**
     * 统计区间变化时，区间截止日为当前日期，区间开始日根据区间类型进行计算
     */
    private void daterangeChanged() {
        // The end date is always reset to today first, and the start date is then derived from
        // that same date, so both values come from one clock reading.
        Date currentDate = TcDateUtils.getCurrentDate();
        this.getModel().setValue("filter_enddate", currentDate);
        if (DateRangeEnum.WEEK.getValue().equals(this.getModel().getValue("filter_daterange"))) {
            this.getModel().setValue("filter_startdate", TcDateUtils.getFirstDayOfWeek(currentDate));
        } else if (DateRangeEnum.MONTH.getValue().equals(this.getModel().getValue("filter_daterange"))) {
            this.getModel().setValue("filter_startdate", TcDateUtils.getFirstDayOfMonth(currentDate));
        } else if (DateRangeEnum.YEAR.getValue().equals(this.getModel().getValue("filter_daterange"))) {
            this.getModel().setValue("filter_startdate", TcDateUtils.getFirstYearDate(currentDate));
        } else {
            // Any other range type clears the start date, leaving the statistic period open at its
            // lower end.
            this.getModel().setValue("filter_startdate", null);
        }
    }

    /**
     * 开始日期选择之后，结束日期不可小于开始日期
     */
    private void setMinDateForEndDate()
    {
        // Without a start date, the end-date picker's minimum falls back to 1900-01-01, which
        // effectively removes the lower limit.
        Date startDate = (Date)this.getModel().getValue("filter_startdate");
        if (startDate != null) {
            ((DateEdit)this.getView().getControl("filter_enddate")).setMinDate(startDate);
        } else {
            ((DateEdit)this.getView().getControl("filter_enddate")).setMinDate(TcDateUtils.stringToDate("1900-01-01",
                    "yyyy-MM-dd"));
        }
    }

    /**
     * 结束日期选择之后，开始日期不可大于结束日期
     */
    private void setMaxDateForStartDate()
    {
        // Without an end date, the start-date picker's maximum falls back to 2999-12-31, which
        // effectively removes the upper limit.
        Date endDate = (Date)this.getModel().getValue("filter_enddate");
        if (endDate != null) {
            ((DateEdit)this.getView().getControl("filter_startdate")).setMaxDate(endDate);
        } else {
            ((DateEdit)this.getView().getControl("filter_startdate")).setMaxDate(TcDateUtils.stringToDate("2999-12-31",
                    "yyyy-MM-dd"));
        }
    }

    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("filter_forexquote".equals(key)) {
            // The default detail view is cancelled; the selected forex quote record opens
            // read-only in a new main tab instead.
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
