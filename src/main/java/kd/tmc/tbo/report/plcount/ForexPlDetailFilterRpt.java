/*
 * Drives the filter panel of a forex profit-and-loss detail report. Listeners set up in
 * registerListener restrict the F7 lists for protect type and org, open deal bills from billno
 * links and open the forex quote bill from its field. The start and end date pickers bound each
 * other, the P&L currency follows a single selected org's base currency, and the swaps filter is
 * shown only when swaps can be among the results. Before a query runs, verifyQuery checks the
 * required filters. beforeQuery then passes the leaf column keys plus custom form parameters, form
 * id and app id to the query side.
 */
package kd.tmc.tbo.report.plcount;

import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tbo.common.enums.DateRangeEnum;
import kd.tmc.tbo.report.helper.ReportHelper;

public class ForexPlDetailFilterRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both protecttype_filter and org_filter route to beforeF7Select, which tells them apart
        // by field name.
        BasedataEdit protectType = getView().getControl("protecttype_filter");
        protectType.addBeforeF7SelectListener(this);
        BasedataEdit org = getView().getControl("org_filter");
        org.addBeforeF7SelectListener(this);
        ReportList rl = this.getControl("reportlistap");
        // Link clicks on the report list arrive in hyperLinkClick.
        rl.addHyperClickListener(this);
        // fquote_filter is looked up through Optional, so its listener is added only when the
        // control exists; the other controls are used without a null check.
        BasedataEdit forexquote = getView().getControl("fquote_filter");
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // When opened with a detail parameter, finished deals are included by default. The value
        // is set without a data-changed event.
        if(customParams.containsKey("detail")){
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "containsfinished_filter", 1);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // For detail openings, swaps filter visibility is rechecked against the bound protect
        // types. Both date bounds are then applied once so the pickers start consistent with the
        // loaded dates.
        if(this.getView().getFormShowParameter().getCustomParams().containsKey("detail")){
            protectTypeFilterChanged();
        }
        setMinDateForEndDate();
        setMaxDateForStartDate();
    }

    /**
     * Called with a loaded filter scheme; fills the dates from the scheme's date range through the
     * shared helper.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        ReportHelper.setDateFilterAfterSchemeLoad(getView(), scheme, "daterange_filter", "startdate_filter", "enddate_filter");
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // The current org is preselected only if it is in the authorized org list for this app and
        // form. The P&L currency then defaults to that org's base currency.
        Long orgId = RequestContext.get().getOrgId();
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                getModel().getDataEntityType().getName(), "47150e89000000ac");
        if(orgIds.contains(orgId)){
            getModel().setItemValueByID("filter_org", orgId);
            setPlCurrencyByOrg(orgId);
        }
        // Runs on every default setup, even when no org was preselected.
        protectTypeFilterChanged();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "protecttype_filter":
                protectTypeFilterChanged();
                break;
            case "filter_org":
                orgFilterChanged();
                break;
            case "startdate_filter":
                setMinDateForEndDate();
                break;
            case "daterange_filter":
                // Picking a range sets the end to today and the start to the range's first day. A
                // value other than week, month or year clears the start.
                Date currentDate = TcDateUtils.getCurrentDate();
                getModel().setValue("enddate_filter", currentDate);
                if (DateRangeEnum.WEEK.getValue().equals(getModel().getValue("daterange_filter"))){
                    getModel().setValue("startdate_filter", TcDateUtils.getFirstDayOfWeek(currentDate));
                } else if (DateRangeEnum.MONTH.getValue().equals(getModel().getValue("daterange_filter"))){
                    getModel().setValue("startdate_filter", TcDateUtils.getFirstDayOfMonth(currentDate));
                } else if (DateRangeEnum.YEAR.getValue().equals(getModel().getValue("daterange_filter"))){
                    getModel().setValue("startdate_filter", TcDateUtils.getFirstYearDate(currentDate));
                } else {
                    getModel().setValue("startdate_filter", null);
                }
                break;
            case "enddate_filter":
                setMaxDateForStartDate();
                break;
            default:
                break;
        }
    }

    /**
     * The end picker cannot go before the chosen start. With no start, the floor is 1900-01-01,
     * leaving the end date practically unrestricted from below.
     */
    private void setMinDateForEndDate() {
        Date startDate = (Date)getModel().getValue("startdate_filter");
        if (startDate != null){
            ((DateEdit)getView().getControl("enddate_filter")).setMinDate(startDate);
        }else {
            ((DateEdit)getView().getControl("enddate_filter")).setMinDate(TcDateUtils.stringToDate("1900-01-01","yyyy-MM-dd"));
        }
    }

    /**
     * The start picker cannot go past the chosen end. With no end, the ceiling is 2999-12-31.
     */
    private void setMaxDateForStartDate() {
        Date endDate = (Date)getModel().getValue("enddate_filter");
        if (endDate != null){
            ((DateEdit)getView().getControl("startdate_filter")).setMaxDate(endDate);
        }else {
            ((DateEdit)getView().getControl("startdate_filter")).setMaxDate(TcDateUtils.stringToDate("2999-12-31","yyyy-MM-dd"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        if (StringUtils.equals(fieldKey,"protecttype_filter")){
            // Only protect types whose long number starts with TRADE.01FOREX appear in the tree.
            showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("longnumber", "like","TRADE.01FOREX%"));
        } else if (StringUtils.equals(fieldKey,"org_filter")){
            // The org list is limited to the orgs returned by the same authorization lookup used
            // when defaulting the org.
            String  appId = getView().getFormShowParameter().getAppId();
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",comIdList));
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Passes every leaf field key of the report list as a filter item, so the query side knows
        // which columns the list shows.
        queryParam.getFilter().addFilterItem("fields", getAllFields());
        // isfar is forwarded only for detail openings. It is unboxed as boolean, so a non-Boolean
        // value throws ClassCastException and a null one NullPointerException.
        if(customParams.containsKey("detail") && customParams.containsKey("isfar")){
            boolean isfar = (boolean)customParams.get("isfar");
            queryParam.getCustomParam().put("isfar", isfar);
        }
        if(customParams.containsKey("queryDetail")){
            queryParam.getCustomParam().put("queryDetail", customParams.get("queryDetail"));
        }
        if(customParams.containsKey("isgroupnode")){
            queryParam.getCustomParam().put("isgroupnode", customParams.get("isgroupnode"));
        }
        queryParam.getCustomParam().put("formid", formShowParameter.getFormId());
        // The app id is read from the form's cached config rather than from the show parameter.
        String appId = FormMetadataCache.getFormConfig(formShowParameter.getFormId()).getAppId();
        queryParam.getCustomParam().put("appid", appId);
    }

    private List<String> getAllFields() {
        ReportList reportList = getControl("reportlistap");
        return getFieldKeys(reportList.getColumns());
    }


    /**
     * Flattens nested column groups depth first, e.g. [billno, group(amount, rate)] gives [billno,
     * amount, rate]. Any column that is not a ReportColumn is cast to ReportColumnGroup.
     */
    private List<String> getFieldKeys(List<AbstractReportColumn> columns) {
        List<String> list = new ArrayList<>( 8 );
        for(AbstractReportColumn column:columns){
            if(column instanceof ReportColumn){
                list.add(((ReportColumn)column).getFieldKey());
            }else{
                list.addAll(getFieldKeys(((ReportColumnGroup)column).getChildren()));
            }
        }
        return list;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        FilterInfo filters = param.getFilter();
        // Checks run in order and stop at the first missing value, showing one tip for it and
        // returning false, which blocks the query.
        if(EmptyUtil.isEmpty(filters.getFilterItem("coamtcurrency_filter").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择合约金额报告币种。", "ForexPlDetailFilterRpt_0", "tmc-tm-report", new Object[0]));
            return false;
        }
        if(EmptyUtil.isEmpty(filters.getFilterItem("plcurrency_filter").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择损益报告币种。", "ForexPlDetailFilterRpt_1", "tmc-tm-report", new Object[0]));
            return false;
        }
        if(EmptyUtil.isEmpty(filters.getFilterItem("fquote_filter").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择外汇报价。", "ForexPlDetailFilterRpt_2", "tmc-tm-report", new Object[0]));
            return false;
        }
        if(EmptyUtil.isEmpty(filters.getFilterItem("enddate_filter").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计截止日期。", "ForexPlDetailFilterRpt_3", "tmc-tm-report", new Object[0]));
            return false;
        }
        if(EmptyUtil.isEmpty(filters.getFilterItem("enddate_filter").getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("统计截止日期不能为空。", "ForexPlDetailFilterRpt_4", "tmc-tm-report", new Object[0]));
            return false;
        }
        return true;
    }

    private void setPlCurrencyByOrg(Long orgId) {
        // Uses the base currency id from the org's accounting info. If the map has no such key,
        // null is written and the currency is cleared.
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo( orgId );
        Long localCurrencyId = result.get("baseCurrencyID");
        getModel().setValue("plcurrency_filter", localCurrencyId);
    }

    private void protectTypeFilterChanged() {
        DynamicObjectCollection protectType = (DynamicObjectCollection) getModel().getValue("protecttype_filter");
        boolean isShow = false;
        // Collects selected entries whose number equals the forex swaps product type. Each
        // multi-select row holds its record under fbasedataid.
        Set<DynamicObject> collect = protectType.stream().filter(s -> ProductTypeEnum.FOREXSWAPS.getValue().equals(s.getDynamicObject("fbasedataid").getString("number")))
                .collect(Collectors.toSet());
        // The swaps filter shows when no protect type is selected or when swaps is among the
        // selections; selecting only a forward type, for example, hides it.
        if(EmptyUtil.isEmpty(protectType) || (EmptyUtil.isNoEmpty(protectType) && collect.size() > 0)){
            isShow = true;
        }
        getView().setVisible(isShow, "swaps_filter");
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if("billno".equals(evt.getFieldName())){
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(evt.getRowData().getLong("id"));
            // Any protect type id other than 1, 2 or 3 opens the options form. The bill opens
            // read-only in a new main tab, keyed by the row's id.
            int protecttypeid = evt.getRowData().getInt("protecttypeid");
            String formId;
            if(protecttypeid == 1){
                formId = "tm_forex";
            }else if(protecttypeid == 2){
                formId = "tm_forex_forward";
            }else if(protecttypeid == 3){
                formId = "tm_forex_swaps";
            }else{
                formId = "tm_forex_options";
            }
            showParameter.setFormId(formId);
            this.getView().showForm(showParameter);
        }
    }

    private void orgFilterChanged() {
        // The P&L currency follows the org only when exactly one org is selected; with none or
        // several, it keeps its current value.
        DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("filter_org");
        if(org.size() == 1){
            setPlCurrencyByOrg(org.get(0).getDynamicObject("fbasedataid").getLong("id"));
        }
    }

    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if("fquote_filter".equals(key)) {
            // For the quote field, the default detail view is cancelled and the quote record opens
            // instead, read-only in a new main tab.
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            String formid = "md_forexquote";
            billShowParameter.setFormId(formid);
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);
        }
    }

}
