/*
 * Drives the filter panel and list of a tree-style foreign-exchange profit and loss summary
 * report, keeping the filter fields consistent and opening a drill-down detail report. Filter
 * edits flow through propertyChanged into helpers that show or hide fields, clear values, fill
 * defaults and bound the start and end dates against each other. Before each query the plugin
 * validates the required filters, then adds the visible column keys, the authorized organizations
 * and the chosen dimension to the query. After columns are built, it drops those not selected by
 * the dimension string. The detail button turns the selected summary row back into filter values
 * and opens the detail report only when the user has access to it for every organization involved.
 */
package kd.tmc.tbo.report.plcount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tbo.common.enums.DateRangeEnum;
import kd.tmc.tbo.report.helper.ReportHelper;

/**
 * Report form plugin that also listens for F7 selection on the product-type filter so it can
 * narrow that picker's tree.
 */
public class ForexPlCountFilterRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        // Marks the report list as a tree so grouped summary rows can be expanded.
        super.setTreeReportList(event);
        event.setTreeReportList(true);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Product-type picker gets this plugin as its before-F7 listener; the quote field is
        // optional, so it is only wired when the control exists.
        BasedataEdit protectType = this.getView().getControl("protecttype_filter");
        protectType.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap");
        BasedataEdit forexquote = this.getView().getControl("fquote_filter");
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    public void afterSetModelValue(DynamicObject scheme) {
        // When a saved filter scheme is loaded, the shared helper recalculates the start and end
        // dates from the stored date range.
        ReportHelper.setDateFilterAfterSchemeLoad(this.getView(), scheme, "daterange_filter", "startdate_filter", "enddate_filter");
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        Long orgId = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // The list of funding organizations the current user may use for this report, looked up
        // with the same fixed key string used by the other authorization checks in this class.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // Defaults the organization filter only when the login organization is among the
        // authorized ones, and then derives the P&L currency from it.
        if (comIdList.contains(orgId)) {
            this.getModel().setItemValueByID("filter_org", orgId);
            this.setPlCurrencyByOrg(orgId);
        }
        // Runs the same handlers as for user edits so the initial field visibility and date bounds
        // match the defaults.
        protectTypeFilterChanged();
        dimensionFilterChanged();
        this.setMinDateForEndDate();
        this.setMaxDateForStartDate();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("detail".equals(itemKey)) {
            this.handleDetail(evt);
        }
    }

    /**
     * Maps the row's protecttypeid code to a product-type id for the detail filter: "1" spot, "2"
     * forward, "3" and "4" both swaps, "5" option; any other code yields 0.
     */
    private Long getProtectTypeId(DynamicObject rowData) {
        String protecttypeid = rowData.getString("protecttypeid");
        switch (protecttypeid) {
            case "1": //即期外汇
                return Long.valueOf(ProductTypeEnum.FOREXSPOT.getId());
            case "2": //远期外汇
                return Long.valueOf(ProductTypeEnum.FOREXFORWARD.getId());
            case "3": //近端  掉期
            case "4": //远端  掉期
                return Long.valueOf(ProductTypeEnum.FOREXSWAPS.getId());
            case "5": //外汇期权
                return Long.valueOf(ProductTypeEnum.FOREXOPTION.getId());
        }
        return 0L;
    }

    /**
     * Swap rows carry a leg code, so the drill-down also passes which leg to show: "3" adds
     * isnear, "4" adds isfar, and other codes add nothing.
     */
    private void setFar(ReportQueryParam reportQueryParam, DynamicObject rowData) {
        String protecttypeid = rowData.getString("protecttypeid");
        if ("3".equals(protecttypeid)) { //近端
            reportQueryParam.getFilter().addFilterItem("dir_filter", "isnear");
        } else if ("4".equals(protecttypeid)) { //远端
            reportQueryParam.getFilter().addFilterItem("dir_filter", "isfar");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Dispatches each filter change to its handler; changing the amount unit re-runs the query
        // at once, while other keys are ignored here.
        switch (key) {
            case "dimension_filter":
                this.dimensionFilterChanged();
                break;
            case "amtunit_filter":
                this.search();
                break;
            case "protecttype_filter":
                this.protectTypeFilterChanged();
                break;
            case "filter_org":
                this.orgFilterChanged();
                break;
            case "daterange_filter":
                this.daterangeChanged();
                break;
            case "startdate_filter":
                this.setMinDateForEndDate();
                break;
            case "enddate_filter":
                this.setMaxDateForStartDate();
                break;
        }
    }

    /**
     * 统计区间变化
     */
    private void daterangeChanged() {
        // End date is always reset to today; the start date follows the chosen range, e.g. picking
        // month on a day in the middle of a month sets the start to the first of that month. Any
        // other range clears the start date.
        Date currentDate = TcDateUtils.getCurrentDate();
        this.getModel().setValue("enddate_filter", currentDate);
        if (DateRangeEnum.WEEK.getValue().equals(this.getModel().getValue("daterange_filter"))) {
            this.getModel().setValue("startdate_filter", TcDateUtils.getFirstDayOfWeek(currentDate));
        } else if (DateRangeEnum.MONTH.getValue().equals(this.getModel().getValue("daterange_filter"))) {
            this.getModel().setValue("startdate_filter", TcDateUtils.getFirstDayOfMonth(currentDate));
        } else if (DateRangeEnum.YEAR.getValue().equals(this.getModel().getValue("daterange_filter"))) {
            this.getModel().setValue("startdate_filter", TcDateUtils.getFirstYearDate(currentDate));
        } else {
            this.getModel().setValue("startdate_filter", null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Tooltips are attached after data binding so the field controls already exist on the
        // view.
        this.setHelperText();
    }

    private void setHelperText() {
        // The four tooltips explain the effect of the lifecycle-record, swap, gain/loss split and
        // combination-exclusion filters.
        this.setHelperText("bizrecord_filter", ResManager.loadKDString("不选择时报表不显示生命周期操作对应的统计金额", "ForexPlCountFilterRpt_0", "tmc-tm-report", new Object[0]));
        this.setHelperText("swaps_filter", ResManager.loadKDString("若外汇掉期近端或远端为即期交易，打开复选框表明即期参与报表统计", "ForexPlCountFilterRpt_1", "tmc-tm-report", new Object[0]));
        this.setHelperText("gainloss_filter", ResManager.loadKDString("打开复选框则分别按照浮动盈利和浮动亏损进行统计，不打开则只按照浮动损益统计", "ForexPlCountFilterRpt_2", "tmc-tm-report", new Object[0]));
        this.setHelperText("wipecom_filter", ResManager.loadKDString("打开复选框则期权组合和组合交易均不参与统计", "ForexPlCountFilterRpt_3", "tmc-tm-report", new Object[0]));
    }

    private void setHelperText(String fieldName, String content) {
        // The control is cast to a field edit, so each name passed in must be a field on the
        // filter panel.
        FieldEdit control = this.getControl(fieldName);
        Tips tips = new Tips();
        tips.setContent(new LocaleString(content));
        tips.setType("text");
        control.addTips(tips);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Only the product-type picker is narrowed, to tree nodes whose long number starts with
        // the forex trade prefix.
        if (StringUtils.equals(fieldKey, "protecttype_filter")) {
            showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("longnumber", "like", "TRADE.01FOREX%"));
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Stays empty when the user picked organizations explicitly; the chosen ones are then
        // passed through org_filter instead.
        List<Long> orgIds = new ArrayList<>(16);
        if (queryParam.getFilter().getFilterItem("filter_org").getValue() == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            // With no filter and no authorized organization the tip is shown and the extra filter
            // items are not added.
            if (orgIds.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("%s没有查询权限的资金组织。", "ForexPlCountFilterRpt_5", "tmc-tm-report", this.getView().getFormShowParameter().getFormName()));
                return;
            }
        }
        // Adds all column keys, the organization ids and the dimension and unit values as extra
        // filter items the query side reads.
        queryParam.getFilter().addFilterItem("fields", this.getAllFields());
        queryParam.getFilter().addFilterItem("orgs", orgIds);
        queryParam.getFilter().addFilterItem("dimension_filter", this.getModel().getValue("dimension_filter"));
        queryParam.getFilter().addFilterItem("amtunit_filter", this.getModel().getValue("amtunit_filter"));
        queryParam.getFilter().addFilterItem("org_filter", this.getModel().getValue("filter_org"));
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        // Maps each column field key to its caption, used below to retitle the organization
        // column.
        Map<String, LocaleString> columnFieldMap = ReportHelper.getColumnField(event);
        String dimension = (String) this.getModel().getValue("dimension_filter");
        // The dimension is a comma-separated list of grouping keys; its first entry is the top
        // grouping level.
        String[] split = dimension.split(",");
        List<String> fields = this.getFields();
        List<String> collect = Arrays.stream(split).collect(Collectors.toList());
        // After this, fields holds the selectable columns not named in the dimension, which are
        // the ones to hide.
        fields.removeAll(collect);
        List<AbstractReportColumn> columns = event.getColumns();
        // Example: for protecttype,biztype the protecttype column is removed because it is the
        // first key, biztype stays, and the orgtext column is kept but retitled with the
        // protecttype caption since the first key is not org.
        columns.removeIf(columm -> {
            ReportColumn reportColumn = (ReportColumn) columm;
            if ("orgtext".equals(reportColumn.getFieldKey()) && !"org".equals(split[0])) {//判断资金组织是否是显示项
                //修改分组后的资金组织标题
                reportColumn.setCaption(columnFieldMap.get(split[0]));
            }
            return fields.contains(reportColumn.getFieldKey()) || reportColumn.getFieldKey().equals(split[0]);
        });
    }

    private List<String> getAllFields() {
        // Reads the keys from the list control's current columns, so the result follows the
        // report's column layout.
        ReportList reportList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        return columns.stream().map(s -> ((ReportColumn) s).getFieldKey()).collect(Collectors.toList());
    }

    private List<String> getFields() {
        List<String> fields = this.getAllFields();
        // These columns are never dropped by the dimension logic in afterCreateColumn, whatever
        // the grouping.
        Set<String> noSelectFields = new HashSet<>(16);
        noSelectFields.add("orgtext");
        noSelectFields.add("sumlevel");
        noSelectFields.add("hbizamt");
        noSelectFields.add("contractamt");
        noSelectFields.add("coamtcurrency");
        noSelectFields.add("plcurrency");
        List<String> selectField = new ArrayList<>(16);
        for (String field : fields) {
            if (!noSelectFields.contains(field)) {
                selectField.add(field);
            }
        }
        return selectField;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // Checks run in a fixed order and stop at the first missing or invalid value, showing one
        // tip per query attempt.
        FilterInfo filters = param.getFilter();
        if (EmptyUtil.isEmpty(filters.getFilterItem("coamtcurrency_filter").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合约金额报告币种", "ForexPlCountFilterRpt_6", "tmc-tm-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(filters.getFilterItem("plcurrency_filter").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择损益报告币种", "ForexPlCountFilterRpt_7", "tmc-tm-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(filters.getFilterItem("fquote_filter").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择外汇报价", "ForexPlCountFilterRpt_8", "tmc-tm-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(filters.getFilterItem("daterange_filter").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计区间", "ForexPlCountFilterRpt_9", "tmc-tm-report", new Object[0]));
            return false;
        }
        Date endDate = (Date) filters.getFilterItem("enddate_filter").getValue();
        Date startDate = (Date) filters.getFilterItem("startdate_filter").getValue();
        // An end date is required, but the start date may be empty, meaning no lower bound.
        if (EmptyUtil.isEmpty(endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计截止日期", "ForexPlCountFilterRpt_10", "tmc-tm-report", new Object[0]));
            return false;
        }
        // Equal start and end dates pass; only a start strictly after the end is rejected.
        if (!EmptyUtil.isEmpty(startDate) && (startDate.compareTo(endDate) > 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计开始日期不能超过截止日期。", "ForexPlCountFilterRpt_11", "tmc-tm-report", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 设置损益报告币种默认资金组织的本位币
     */
    private void setPlCurrencyByOrg(Long orgId) {
        // Takes the base currency id from the organization's accounting info and writes it into
        // the P&L currency filter.
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long localCurrencyId = result.get("baseCurrencyID");
        this.getModel().setValue("plcurrency_filter", localCurrencyId);
    }

    /**
     * 统计维度变化时处理
     */
    private void dimensionFilterChanged() {
        // Each allowed dimension decides which of the product-type and business-type filters stay
        // visible; values for hidden filters are cleared so they cannot restrict the query unseen.
        String dimension = (String) this.getModel().getValue("dimension_filter");
        // A dimension string not listed below leaves visibility and values unchanged.
        switch (dimension) {
            case "org":
                this.getView().setVisible(false, new String[]{"protecttype_filter", "biztype_filter"});
                this.getModel().setValue("protecttype_filter", null);
                this.getModel().setValue("biztype_filter", null);
                break;
            case "org,protecttype":
                this.getView().setVisible(false, new String[]{"biztype_filter"});
                this.getView().setVisible(true, new String[]{"protecttype_filter"});
                this.getModel().setValue("biztype_filter", null);
                break;
            case "org,protecttype,biztype":
            case "protecttype,biztype":
                this.getView().setVisible(true, new String[]{"protecttype_filter", "biztype_filter"});
                break;
            case "protecttype":
                this.getView().setVisible(false, new String[]{"biztype_filter"});
                this.getModel().setValue("biztype_filter", null);
                this.getView().setVisible(true, new String[]{"protecttype_filter"});
                break;
        }
    }

    /**
     * 产品类型变化时，外汇掉期是否参与统计控制
     */
    private void protectTypeFilterChanged() {
        // The swap option is shown when no product type is chosen or when any chosen type's number
        // equals the forex-swap product value.
        DynamicObjectCollection protectType = (DynamicObjectCollection) this.getModel().getValue("protecttype_filter");
        boolean isShow = false;
        // Each entry of the multi-select collection wraps the picked base data in fbasedataid,
        // whose number is compared.
        Set<DynamicObject> collect = protectType.stream().filter(s -> ProductTypeEnum.FOREXSWAPS.getValue().equals(s.getDynamicObject("fbasedataid").getString("number"))).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(protectType) || (EmptyUtil.isNoEmpty(protectType) && collect.size() > 0)) {
            isShow = true;
        }

        this.getView().setVisible(isShow, new String[]{"swaps_filter"});
    }

    /**
     * 资金组织改变后联动设置损益报告币种
     */
    private void orgFilterChanged() {
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("filter_org");
        // The currency is only derived when exactly one organization is chosen; with none or
        // several the current currency is kept.
        if (org.size() == 1) {
            this.setPlCurrencyByOrg(org.get(0).getDynamicObject("fbasedataid").getLong("id"));
        }
    }

    /**
     * 设置统计截止日期的最小日期
     */
    private void setMinDateForEndDate() {
        // Keeps the end date picker from going below the start date; with no start date a wide
        // fixed floor is used.
        Date startDate = (Date) this.getModel().getValue("startdate_filter");
        if (startDate != null) {
            ((DateEdit) this.getView().getControl("enddate_filter")).setMinDate(startDate);
        } else {
            ((DateEdit) this.getView().getControl("enddate_filter")).setMinDate(TcDateUtils.stringToDate("1900-01-01", "yyyy-MM-dd"));
        }
    }

    /**
     * 设置统计开始日期的最大日期
     */
    private void setMaxDateForStartDate() {
        // Mirror of the end-date rule: the start date picker cannot pass the end date, or a far
        // fixed ceiling when no end date is set.
        Date endDate = (Date) this.getModel().getValue("enddate_filter");
        if (endDate != null) {
            ((DateEdit) this.getView().getControl("startdate_filter")).setMaxDate(endDate);
        } else {
            ((DateEdit) this.getView().getControl("startdate_filter")).setMaxDate(TcDateUtils.stringToDate("2999-12-31", "yyyy-MM-dd"));
        }
    }

    /**
     * 查看明细
     */
    private void handleDetail(ItemClickEvent evt) {
        ReportList reportlistap = this.getControl("reportlistap");
        int rowCount = reportlistap.getReportModel().getRowCount();
        // With an empty list the button does nothing.
        if (rowCount <= 0) {
            return;
        }
        int[] selectedRows = reportlistap.getEntryState().getSelectedRows();
        // The drill-down starts from the query parameter of the list's current result, so the
        // detail report inherits every filter used for it.
        ReportQueryParam reportQueryParam = reportlistap.getReportModel().getReportQueryParam();
        ReportShowParameter param = new ReportShowParameter();
        DynamicObject rowData;
        // Without a selected row the detail report opens with the summary's filters unchanged.
        if (selectedRows.length > 0) {
            IReportListModel reportModel = reportlistap.getReportModel();
            // Only the first selected row is used when several are selected.
            rowData = reportModel.getRowData(selectedRows[0]);
            String dimensionStr = (String) this.getModel().getValue("dimension_filter");
            String[] dimensionArr = dimensionStr.split(",");
            int sumlevel = rowData.getInt("sumlevel");
            Object isGroupNode = rowData.get("isgroupnode");
            if (isGroupNode != null) {
                param.setCustomParam("isgroupnode", isGroupNode);
            }
            // Only rows at summary level 0 narrow the filters; rows at other levels open the
            // detail with the summary's filters.
            if (sumlevel == 0) {
                for (String dimension : dimensionArr) {
                    switch (dimension) {
                        // The organization filter is replaced by a collection holding only the
                        // row's organization.
                        case "org":
                            FilterItemInfo filterItem = reportQueryParam.getFilter().getFilterItem("filter_org");
                            DynamicObjectCollection orgs = new DynamicObjectCollection();
                            orgs.add(rowData.getDynamicObject("org"));
                            filterItem.setValue(orgs);
                            break;
                        case "protecttype":
                            FilterItemInfo protecttype = reportQueryParam.getFilter().getFilterItem("protecttype_filter");
                            protecttype.setValue(getProtectTypeId(rowData));
                            this.setFar(reportQueryParam, rowData);
                            break;
                        case "biztype":
                            FilterItemInfo biztype = reportQueryParam.getFilter().getFilterItem("biztype_filter");
                            biztype.setValue(rowData.getString("biztype"));
                            break;
                        default:
                            // Other dimension keys are matched to a filter field named key plus
                            // _filter; a multi-select base data field gets a one-item collection,
                            // any other field the raw row value.
                            String name = dimension + "_filter";
                            Control control = this.getControl(name);
                            FilterItemInfo other = reportQueryParam.getFilter().getFilterItem(dimension + "_filter");
                            if (control instanceof MulBasedataEdit) {
                                DynamicObjectCollection others = new DynamicObjectCollection();
                                others.add(rowData.getDynamicObject(dimension));
                                other.setValue(others);
                            } else {
                                other.setValue(rowData.get(dimension));
                            }
                            break;
                    }
                }
            }
        }
        param.setFormId("tbo_forextradedetail_rpt");
        param.setQueryParam(reportQueryParam);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("detail", true);
        param.setCustomParam("queryDetail", true);
        // The detail form is shown only after the permission check passes; otherwise that check
        // has already shown a tip.
        boolean hasDetailPermission = this.validDetailPermission(reportQueryParam);
        if (hasDetailPermission) {
            this.getView().showForm(param);
        }
    }

    /**
     * 查看明细前进行明细报表权限的校验，确保明细报表配置了权限，且当前报表的资金组织明细报表都有权限
     */
    private boolean validDetailPermission(ReportQueryParam queryParam) {
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = "tbo_forextradedetail_rpt";
        // Fetches the organizations the user may see in the detail report, not in this summary.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entityName, "47150e89000000ac");
        if (orgIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("明细表未配置权限，请先配置权限后再进行明细表联查", "ForexPlCountFilterRpt_12", "tmc-tm-report", new Object[0]));
            return false;
        }
        Map<Long, String> orgMap = new HashMap<>();
        DynamicObjectCollection orgs = this.getModel().getDataEntity().getDynamicObjectCollection("filter_org");
        // With explicit organizations chosen, their ids and names are checked; otherwise the ids
        // from the query's orgs item are used.
        if (EmptyUtil.isNoEmpty(orgs)) {
            orgMap = orgs.stream().collect(Collectors.toMap(e -> e.getDynamicObject("fbasedataid").getLong("id"), e -> e.getDynamicObject("fbasedataid").getString("name")));
        } else {
            FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("orgs");
            List<Long> ids = (List<Long>) filterItem.getValue();
            // Ids already authorized for the detail report are dropped, and only the remaining
            // ones are looked up for their names.
            ids.removeIf(orgIds::contains);
            if (EmptyUtil.isNoEmpty(ids)) {
                for (Long id : ids) {
                    DynamicObject org = TmcOrgDataHelper.getOrgById(id);
                    orgMap.put(id, org.getString("name"));
                }
            }
        }
        List<String> list = new ArrayList<>();
        Set<Map.Entry<Long, String>> entries = orgMap.entrySet();
        for (Map.Entry<Long, String> entry : entries) {
            Long key = entry.getKey();
            String value = entry.getValue();
            // Collects the names of organizations lacking detail access; any such name blocks the
            // drill-down and is listed in the tip.
            if (!orgIds.contains(key)) {
                list.add(value);
            }
        }
        if (EmptyUtil.isNoEmpty(list)) {
            // Names are joined with the Chinese enumeration comma to match the message text.
            String orgTip = String.join("、", list);
            this.getView().showTipNotification(ResManager.loadKDString("%s 交易主体在明细表中未配置权限，请先配置权限后再进行明细表联查", "ForexPlCountFilterRpt_13", "tmc-tm-report", orgTip));
            return false;
        }
        return true;
    }

    /**
     * 外汇报价双击时打开
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();

        // Double-click on the quote field replaces the default detail view with the quote bill
        // opened read-only in a new main tab.
        if ("fquote_filter".equals(key)) {
            event.setCancel(true);
            // 外汇报价单据视图
            BillShowParameter billShowParameter = new BillShowParameter();
            String formid = "md_forexquote";
            billShowParameter.setFormId(formid);
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    private void search() {
        // Triggers the filter panel's own search, so the query passes through verifyQuery and
        // beforeQuery as for a manual search.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }


}
