/*
 * Drives the filter panel and column layout of a tree report on swap deals. It fills a default
 * organization and profit-and-loss currency, keeps the start and end date pickers bounded by each
 * other, limits the dimension combo to what the chosen swap type allows, and checks the required
 * filters before a query runs. The dimension options depend on filter_swaptype, which is read
 * after binding and on every change of that field, so the option list and the selected dimension
 * stay in step. After columns are built, the selected dimension value is split on underscores to
 * decide which plain and grouped columns are removed. Opening the detail of the forex quote source
 * shows that record read-only in a new tab.
 */
package kd.tmc.tbo.report.swap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tbo.common.enums.DateRangeEnum;
import kd.tmc.tbo.common.enums.SwapReportDimensionEnum;
import kd.tmc.tbo.report.helper.ReportHelper;

public class SwapReportFormPlugin extends AbstractReportFormPlugin {

    /**
     * Rebuilds the dimension combo for whatever swap type the bound data holds. getDimensionEnum
     * calls equals on that value, so filter_swaptype must not be null here.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String curswaptype = (String) this.getModel().getValue("filter_swaptype");

        List<String> dimensionEnum = getDimensionEnum(curswaptype);
        resetComboItems(dimensionEnum, SwapReportDimensionEnum.getAllEnumValues(), "filter_dimension", this.getView());
    }

    /**
     * Runs after a saved filter scheme is loaded and hands the scheme and the three date filter
     * keys to ReportHelper, which sets the date filters from it.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        ReportHelper.setDateFilterAfterSchemeLoad(this.getView(), scheme,
                "filter_daterange", "filter_startdate", "filter_enddate");
    }

    /**
     * Rebuilds the visible options of a combo field from the options declared on its ComboProp,
     * keeping their declared order. A value outside allComboItems is always kept, and a value
     * inside it is kept only if comboItems lists it. For example, with allComboItems holding every
     * swap dimension and comboItems holding the three rate-swap ones, the currency-swap-only
     * options are dropped. If the model's entity type has no property named propName, the control
     * is left unchanged.
     */
    private void resetComboItems(List<String> comboItems, List<String> allComboItems, String propName, IReportView view) {

        DataEntityPropertyCollection properties = view.getModel().getDataEntity().getDynamicObjectType().getProperties();
        // Looks the property up by name among the entity type's properties.
        Optional<IDataEntityProperty> optional = properties.stream().filter(v -> v.getName().equals(propName)).findFirst();
        if(!optional.isPresent()){
            return;
        }
        // The cast needs the named property to be a combo property.
        ComboProp comboProp = (ComboProp) optional.get();

        List<ValueMapItem> valueMapItems = comboProp.getComboItems();
        List<ComboItem> comboItemList = new ArrayList(8);
        // items outside the managed enum are always kept; managed ones only if allowed
        for (ValueMapItem valueMapItem : valueMapItems) {
            String value = valueMapItem.getValue();
            if (!allComboItems.contains(value)) {
                comboItemList.add(new ComboItem(valueMapItem.getName(), value));
            }
            if (comboItems.contains(value)) {
                comboItemList.add(new ComboItem(valueMapItem.getName(), value));
            }
        }
        ((ComboEdit) view.getControl(propName)).setComboItems(comboItemList);

    }

    /**
     * Tells the framework to treat the report list as a tree report.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
    }

    /**
     * Adds the detail-view listener only if the forex quote filter control exists on this view. A
     * missing control is skipped rather than dereferenced.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit forexquote = this.getView().getControl("filter_forexquote");
        Optional.ofNullable(forexquote).ifPresent(c -> {
            c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        });
    }

    /**
     * Sets default filters before the first query. The current organization becomes the
     * organization filter only if it is among the bank organizations the user is authorized for
     * under this app and report entity. When it is, its base accounting currency becomes the
     * profit-and-loss currency. In either case the date pickers then get their first bounds.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

        String appId = this.getView().getFormShowParameter().getAppId();
        long orgId = RequestContext.get().getOrgId();
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        if (comIdList.contains(orgId)) {
            // The organization filter takes several values, so the single id is wrapped in an
            // array.
            this.getModel().setValue("filter_org", new Object[]{orgId});
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
            // Map.get gives null when the key is absent, and that null is then written into the
            // currency filter.
            Long localCurrencyId = result.get("baseCurrencyID");
            this.getModel().setValue("filter_plcurrency", localCurrencyId);
        }

        // The bounds come from whatever dates the model holds at this point. With no dates set,
        // the fixed 1900-01-01 and 2999-12-31 limits apply.
        setMinDateForEndDate();
        setMaxDateForStartDate();
    }

    /**
     * Checks the filters in a fixed order and stops at the first failure, showing one localized
     * tip and returning false. The order is contract-amount currency, profit-and-loss currency,
     * forex quote source, date range, end date, the start/end order, then dimension. Only the end
     * date is required. An empty start date passes.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filters = queryParam.getFilter();

        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_contcurrency").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合约金额报告币种", "SwapReportFormPlugin_0", "tmc-tm-report", new Object[0]));
            return false;
        }

        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_plcurrency").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择损益报告币种", "SwapReportFormPlugin_1", "tmc-tm-report", new Object[0]));
            return false;
        }

        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_forexquote").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择外汇报价来源", "SwapReportFormPlugin_2", "tmc-tm-report", new Object[0]));
            return false;
        }

        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_daterange").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计区间", "SwapReportFormPlugin_3", "tmc-tm-report", new Object[0]));
            return false;
        }

        // The casts need both filter values to be Date or null.
        Date endDate = (Date) filters.getFilterItem("filter_enddate").getValue();
        Date startDate = (Date) filters.getFilterItem("filter_startdate").getValue();
        if (EmptyUtil.isEmpty(endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计截止日期", "ForexPlCountFilterRpt_10",
                    "tmc-tm-report", new Object[0]));
            return false;
        } else if (!EmptyUtil.isEmpty(startDate) && startDate.compareTo(endDate) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("统计开始日期不能超过截止日期。", "ForexPlCountFilterRpt_11",
                    "tmc-tm-report", new Object[0]));
            return false;
        }

        if (EmptyUtil.isEmpty(filters.getFilterItem("filter_dimension").getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "SwapReportFormPlugin_4", "tmc-tm-report", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * A swap type change rebuilds the dimension options and resets the dimension. A date range
     * change recomputes both dates. A change to either date tightens the limit of the other
     * picker. Any other property is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "filter_swaptype":
                String curswaptype = (String) this.getModel().getValue("filter_swaptype");
                List<String> dimensionEnum = getDimensionEnum(curswaptype);
                resetComboItems(dimensionEnum, SwapReportDimensionEnum.getAllEnumValues(), "filter_dimension", this.getView());
                // ORG is in the allowed list for both rateswap and curswap, so for those types the
                // reset value is always among the options just shown.
                this.getModel().setValue("filter_dimension", SwapReportDimensionEnum.ORG.getValue());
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
        }
    }

    /**
     * Stops the end date picker from going before the start date. With no start date, the lower
     * limit falls back to a fixed early date so the picker is effectively unbounded.
     */
    private void setMinDateForEndDate() {
        Date startDate = (Date) this.getModel().getValue("filter_startdate");
        if (startDate != null) {
            ((DateEdit) this.getView().getControl("filter_enddate")).setMinDate(startDate);
        } else {
            ((DateEdit) this.getView().getControl("filter_enddate")).setMinDate(TcDateUtils.stringToDate("1900-01-01", "yyyy-MM-dd"));
        }
    }

    /**
     * Mirror of setMinDateForEndDate: the start date picker cannot pass the end date, or a fixed
     * far-future date when the end is empty.
     */
    private void setMaxDateForStartDate() {
        Date endDate = (Date) this.getModel().getValue("filter_enddate");
        if (endDate != null) {
            ((DateEdit) this.getView().getControl("filter_startdate")).setMaxDate(endDate);
        } else {
            ((DateEdit) this.getView().getControl("filter_startdate")).setMaxDate(TcDateUtils.stringToDate("2999-12-31", "yyyy-MM-dd"));
        }
    }

    /**
     * Maps a swap type to the dimension values it may be grouped by: three for rateswap and five
     * for curswap. Any other type yields an empty list, so resetComboItems then hides every
     * managed dimension option. The method is protected, so a subclass can change the mapping.
     */
    protected List<String> getDimensionEnum(String curswaptype) {
        List<String> dimensionEnums = new ArrayList<>();
        if (curswaptype.equals("rateswap")) {
            dimensionEnums.add(SwapReportDimensionEnum.ORG.getValue());
            dimensionEnums.add(SwapReportDimensionEnum.ORG_PAYCURRENCY.getValue());
            dimensionEnums.add(SwapReportDimensionEnum.PAYCURRENCY.getValue());
        } else if (curswaptype.equals("curswap")) {
            dimensionEnums.add(SwapReportDimensionEnum.ORG.getValue());
            dimensionEnums.add(SwapReportDimensionEnum.ORG_PAYCURRENCY.getValue());
            dimensionEnums.add(SwapReportDimensionEnum.ORG_PAYCURRENCY_CHARGECURRENCY.getValue());
            dimensionEnums.add(SwapReportDimensionEnum.PAYCURRENCY.getValue());
            dimensionEnums.add(SwapReportDimensionEnum.PAYCURRENCY_CHARGECURRENCY.getValue());
        }

        return dimensionEnums;
    }

    private Date getStartDate(String daterange) {
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(daterange);
        if (daterange != null) {
            return dateRangeEnum.getDate();
        }
        return null;
    }

    /**
     * Sets the end date to today and derives the start from the chosen range. For example, with
     * MONTH the start becomes the first day of the current month and the end becomes today. A
     * range other than week, month or year clears the start date, which verifyQuery accepts.
     */
    private void daterangeChanged() {
        Date currentDate = TcDateUtils.getCurrentDate();
        this.getModel().setValue("filter_enddate", currentDate);
        if (DateRangeEnum.WEEK.getValue().equals(this.getModel().getValue("filter_daterange"))) {
            this.getModel().setValue("filter_startdate", TcDateUtils.getFirstDayOfWeek(currentDate));
        } else if (DateRangeEnum.MONTH.getValue().equals(this.getModel().getValue("filter_daterange"))) {
            this.getModel().setValue("filter_startdate", TcDateUtils.getFirstDayOfMonth(currentDate));
        } else if (DateRangeEnum.YEAR.getValue().equals(this.getModel().getValue("filter_daterange"))) {
            this.getModel().setValue("filter_startdate", TcDateUtils.getFirstYearDate(currentDate));
        } else {
            this.getModel().setValue("filter_startdate", null);
        }

    }

    /**
     * Handles detail viewing for the F7 fields this listener is registered on. For the forex quote
     * filter it cancels the default view and opens the md_forexquote bill for the selected primary
     * key, read-only, on a new main tab.
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {

        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("filter_forexquote".equals(key)) {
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

    /**
     * Prunes the built column layout using two hide lists derived from the dimension and swap
     * type. A top-level column or group is removed if its key is in either list. Inside a group
     * that is kept, only direct child columns are checked and removed the same way.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        String dimensions = (String) this.getModel().getValue("filter_dimension");
        String swapType = (String) this.getModel().getValue("filter_swaptype");
        // verifyQuery rejects an empty dimension before a query. Splitting on underscores turns a
        // compound dimension into its part names, for example a value of the form a_b gives the
        // parts a and b.
        String[] dimensionArr = dimensions.split("_");
        List<String> hideColumns = getHideColumns(dimensionArr);
        List<String> hideGroupColumns = getHideGroupColumns(swapType, dimensionArr);
        List<AbstractReportColumn> columns = event.getColumns();
        columns.removeIf(columm -> {
            if (columm instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) columm;
                String fieldKey = reportColumn.getFieldKey();
                if (hideColumns.contains(fieldKey) ||
                        hideGroupColumns.contains(fieldKey)) {
                    return true;
                }
            }
            if (columm instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) columm;
                String fieldKey = reportColumnGroup.getFieldKey();
                if (hideColumns.contains(fieldKey) ||
                        hideGroupColumns.contains(fieldKey)) {
                    return true;
                }
                List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                children.removeIf(e -> {
                    if (e instanceof ReportColumn) {
                        ReportColumn reportColumn = (ReportColumn) e;
                        String field = reportColumn.getFieldKey();
                        return hideColumns.contains(field) ||
                                hideGroupColumns.contains(field);
                    }
                    return false;
                });
            }
            return false;
        });
    }

    /**
     * Collects the candidate field keys from the reportlistap control's current columns. It
     * gathers each top-level column key, each group key, and the keys of plain columns directly
     * inside a group.
     */
    private List<String> getListFields() {

        List<String> list = new ArrayList<>(16);
        ReportList reportList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        for (AbstractReportColumn column : columns) {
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

    /**
     * Hides every listed field that getAllFields does not name, then un-hides the selected
     * dimension columns. Each dimension part maps to the key part + "text", unless isText says the
     * part is already a text field. For example, if the list holds sumlevel and orgtext and the
     * only part is org, sumlevel is never hidden because getAllFields names it. orgtext is first
     * hidden, then kept because org maps to it. Text columns of dimensions that were not chosen
     * stay hidden.
     */
    protected List<String> getHideColumns(String[] dimensionArr) {

        List<String> listFields = getListFields();
        List<String> allFields = getAllFields();
        List<String> hideColumns = new ArrayList<>();
        for (String field : listFields) {
            if (!allFields.contains(field)) {
                hideColumns.add(field);
            }
        }
        // the selected dimension columns stay visible
        List<String> dimensions = new ArrayList<>(16);
        List<String> dimensionList = Arrays.stream(dimensionArr).collect(Collectors.toList());
        for (String dimension : dimensionList) {
            if (isText(dimension)) {
                dimensions.add(dimension);
            } else {
                dimensions.add(dimension + "text");
            }

        }
        hideColumns.removeAll(dimensions);

        return hideColumns;
    }

    /**
     * Hook for getHideColumns. Returning false here means every dimension part gets the "text"
     * suffix. A subclass can override it because it is protected.
     */
    protected boolean isText(String field) {
        return false;
    }

    /**
     * Fixed keys that getHideColumns never hides. The amount and profit-and-loss keys among them
     * are shown or hidden only by getHideGroupColumns. Each amount group key is followed by its
     * original-currency and report-currency child keys.
     */
    private List<String> getAllFields() {

        List<String> list = new ArrayList<>(40);
        list.add("sumlevel");
        list.add("paycurrency");
        list.add("reccurrency");
        list.add("plcurrency");
        list.add("contcurrency");
        list.add("countrow");
        list.add("group_conamtpay");
        list.add("conamtpay_original");
        list.add("conamtpay_report");
        list.add("group_conamtrec");
        list.add("conamtrec_original");
        list.add("conamtrec_report");
        list.add("group_hisamtpay");
        list.add("hisamtpay_original");
        list.add("hisamtpay_report");
        list.add("group_hisamtpay_end");
        list.add("hisamtpay_end_original");
        list.add("hisamtpay_end_report");
        list.add("group_hisamtrec");
        list.add("hisamtrec_original");
        list.add("hisamtrec_report");
        list.add("group_hisamtrec_end");
        list.add("hisamtrec_end_original");
        list.add("hisamtrec_end_report");
        list.add("group_floatpl");
        list.add("floatpl_original");
        list.add("floatpl_report");
        list.add("group_floatpl_end");
        list.add("floatpl_end_original");
        list.add("floatpl_end_report");
        list.add("group_pl");
        list.add("pl_original");
        list.add("pl_report");
        list.add("group_totalpl");
        list.add("totalpl_original");
        list.add("totalpl_report");
        return list;
    }

    /**
     * Picks amount columns by which currency sides appear in the dimension parts, using a
     * substring match, so any part containing paycurrency or reccurrency counts. Pay-side contract
     * and historical amounts are hidden when no part mentions paycurrency, and receive-side
     * amounts the same way for reccurrency. For example, with a rateswap dimension containing only
     * paycurrency, every pay column stays, every receive column is hidden, and the
     * original-currency profit-and-loss columns stay.
     */
    protected List<String> getHideGroupColumns(String swapType, String[] dimensionArr) {
        List<String> hideColumns = new ArrayList(10);
        boolean paycurrency = Arrays.stream(dimensionArr).anyMatch(e -> e.contains("paycurrency"));
        boolean reccurrency = Arrays.stream(dimensionArr).anyMatch(e -> e.contains("reccurrency"));
        if (!paycurrency) {
            hideColumns.add("group_conamtpay");
            hideColumns.add("conamtpay_original");
            hideColumns.add("conamtpay_report");
            hideColumns.add("group_hisamtpay");
            hideColumns.add("hisamtpay_original");
            hideColumns.add("hisamtpay_report");
            hideColumns.add("group_hisamtpay_end");
            hideColumns.add("hisamtpay_end_original");
            hideColumns.add("hisamtpay_end_report");
        }

        if (!reccurrency) {
            hideColumns.add("group_conamtrec");
            hideColumns.add("conamtrec_original");
            hideColumns.add("conamtrec_report");
            hideColumns.add("group_hisamtrec");
            hideColumns.add("hisamtrec_original");
            hideColumns.add("hisamtrec_report");
            hideColumns.add("group_hisamtrec_end");
            hideColumns.add("hisamtrec_end_original");
            hideColumns.add("hisamtrec_end_report");
        }

        // without any currency dimension only the report-currency amounts are shown
        if (!paycurrency && !reccurrency) {
            // The earlier additions are undone one by one, so only the original-currency pay and
            // receive amounts remain in the list.
            hideColumns.remove("group_conamtpay");
            hideColumns.remove("conamtpay_report");
            hideColumns.remove("group_hisamtpay");
            hideColumns.remove("hisamtpay_report");
            hideColumns.remove("group_hisamtpay_end");
            hideColumns.remove("hisamtpay_end_report");
            hideColumns.remove("group_conamtrec");
            hideColumns.remove("conamtrec_report");
            hideColumns.remove("group_hisamtrec");
            hideColumns.remove("hisamtrec_report");
            hideColumns.remove("group_hisamtrec_end");
            hideColumns.remove("hisamtrec_end_report");

        }

        // For curswap the original-currency profit-and-loss columns are hidden whatever the
        // dimension. Only their report-currency siblings and groups remain.
        if ("curswap".equals(swapType)) {
            hideColumns.add("floatpl_original");
            hideColumns.add("floatpl_end_original");
            hideColumns.add("pl_original");
            hideColumns.add("totalpl_original");
        } else {
            // For other swap types they are hidden only when no dimension part names a currency,
            // the same test as the restore block above.
            if (!(paycurrency || reccurrency)) {
                hideColumns.add("floatpl_original");
                hideColumns.add("floatpl_end_original");
                hideColumns.add("pl_original");
                hideColumns.add("totalpl_original");
            }
        }

        return hideColumns;
    }

}
