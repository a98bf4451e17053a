/*
 * Builds a forward rate agreement list report for a tree report: it loads agreement bills filtered
 * by org, currency, reference index, status and end date, converts their amounts into a chosen
 * report currency, marks each bill's unsettled amount from its last cash flow, and attaches
 * floating and closed profit and loss converted into a second report currency. init must run
 * first, because it fills the filter list, dimension arrays, groups and parameter map that every
 * later step reads. The joined rows are summed per dimension group twice, once over bills from the
 * start date and once over all bills up to the end date for the period-end columns. The two sums
 * are merged and rows that are zero in all three key amounts are dropped. The base class then
 * calls the subtotal, total-row and field hooks overridden here.
 */
package kd.tmc.tbo.report.forwrateagree;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.tbo.report.helper.ReportHelper;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class ForwRateAgreeListRpt extends AbstractTmcTreeReportDataPlugin {

    private static final String COMMA_SEPARATOR = ",";
    private static final String UNDERLINE_SEPARATOR = "_";

    /**
     * Conditions for the bill query; init appends to this list and queryBillData passes every
     * entry to the query.
     */
    private final List<QFilter> filterList = new ArrayList<>(12);
    /**
     * The raw filter_dimension value, such as org_currency; dimensionArr holds its
     * underscore-separated parts, whose order sets grouping, ordering and subtotal levels.
     */
    private String dimensions;
    private String[] dimensionArr;
    /**
     * Comma form of the dimension string, used as the bill query's order-by; null until init runs.
     */
    private String orderString = null;
    public static final String SUFFIX_TEXT = "text";
    private String showType;
    /**
     * Group-by columns: each dimension followed by its text column, e.g. org, orgtext, currency,
     * currencytext.
     */
    private List<String> groups;

    private DynamicObject coamtcurrency = null;//合约金额报告币种
    private DynamicObject plcurrency = null;//盈亏报告币种

    /**
     * Filter values keyed by filter field name, filled by init and read by most later steps.
     */
    private Map<String, Object> paramMap = null;

    /**
     * Bill columns that are always loaded; org, currency and referindex already come with their
     * text aliases here, which is why getSelectFields skips those dimensions.
     */
    private final static String BILL_INFO = "id,billno,org.id as org,org.name as orgtext,bizdate,billstatus," +
            "currency,currency.number,currency.name currencytext,amount,referindex,referindex.name referindextext,bizrestamt";

    /**
     * One row per entry of each profit-and-loss record, carrying the entry's closed amount, its
     * date and its currency.
     */
    private final static String PL_INFO = "id,org,tradebill.id as tradeid,bizrecord as bizrecordid,entrys.biztype," +
            "entrys.bizbillplcurrency bizbillplcurrency,entrys.bizbillplcurrency.number bizbillplcurrencynumber, " +
            "entrys.plamt,entrys.bizdate,swapdir";

    /**
     * cfbizrecordid is aliased bizrecordid so it matches the group key in buildHistoryAmt.
     */
    private final static String TM_CASHFLOW = "id,billid,billno,cfdirection,cfispay,cfbizrecordid bizrecordid";

    private final static String TM_BUSINESS_BILL = "tradebill,bizdate,billstatus";

    /**
     * plcurrency is aliased currency so plExchangeRateConversion can join the rate table on
     * currency.
     */
    private final static String PL_HISTORY_INFO = "plbill,updatedate,floatplamt,plcurrency as currency,plcurrency.number as plcurrencyNumber";

    /* 汇率转换 */
    private final List<Long> currencyIds = new ArrayList<>();
    private final List<Object[]> rateList = new ArrayList<>();

    /**
     * Separate id and rate collections for the profit-and-loss conversion, so they are not mixed
     * with the contract-amount ones above.
     */
    private final List<Long> plCurrencyIds = new ArrayList<>();
    private final List<Object[]> plRateList = new ArrayList<>();

    /* 未设置报价方式的货币对 */
    private final LinkedHashSet<String> tipPairs = new LinkedHashSet<>(16);

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // Must come first: every step below reads paramMap, groups or filterList set here.
        init(param);

       /* 查询远期利率协议单据 */
        DataSet billDatas = queryBillData();

        /* 合约金额转报告币 */
        DataSet billDataSet = exchangeRateConversion(billDatas, paramMap);

        /* 计算截止日期前未结算的历史金额 */
        billDataSet = buildHistoryAmt(paramMap,billDataSet);

        /* 获取平仓盈亏数据 */
        DataSet plDataSet = queryPlInfoData(billDataSet);

        /* 平仓盈亏转报价币 */
        plDataSet = plExchangeRateConversion(paramMap, plDataSet);

        // The left join keeps bills that have no profit-and-loss rows; their pl fields stay null.
        String[] billNames = billDataSet.getRowMeta().getFieldNames();
        DataSet allBills = billDataSet.leftJoin(plDataSet).on("id", "tradeid")
                .select(billNames, getPlFields())
                .finish();

        // allBills holds everything up to the end date, through init's bizdate filter; bills
        // narrows it to the start date when one is given, and only the period amounts are summed
        // from it.
        Date startDate = (Date) paramMap.get("filter_startdate");
        DataSet bills;
        if (startDate != null) {
            bills = allBills.filter("to_char(bizdate, 'yyyyMMdd') >="
                    + TcDateUtils.formatString(startDate, "yyyyMMdd"));
        } else {
            bills = allBills;
        }

        String unit = (String) paramMap.get("filter_currencyunit");
        List<String> amountFields = getAmountFields(groups);
        // Fields containing _end_ are period-end balances and are summed over allBills; the rest
        // are period amounts summed over bills.
        List<String> endAmountFields = amountFields.stream().filter(e -> e.contains("_end_")).collect(Collectors.toList());
        List<String> notendAmountFields = amountFields.stream().filter(e -> !e.contains("_end_")).collect(Collectors.toList());

        DataSet allDataSet = sumDataSet(bills, notendAmountFields, unit, false);
        DataSet endAllDataSet = sumDataSet(allBills, endAmountFields, unit, true);
        // Joined on every group column, so each period-end group picks up its period sums; a group
        // with no bills in the start-date window gets nulls from the right side.
        JoinDataSet joinDataSet = endAllDataSet.leftJoin(allDataSet);
        for (String group : groups) {
            joinDataSet.on(group, group);
        }
        String[] fields = ReportHelper.concat(allDataSet.getRowMeta().getFieldNames(),
                endAmountFields.toArray(new String[] {}));
        DataSet finish = joinDataSet.select(fields).finish();

        // Drops groups whose contract amount, period-end outstanding amount and period-end
        // floating pl are all zero or null.
        finish = finish.filter("conamt_report != 0 and conamt_report !=null " +
                "or hisamt_end_report != 0 and hisamt_end_report != null " +
                "or floatpl_end_report != 0 and floatpl_end_report!=null");

        return finish;
    }

    /**
     * Sums the fields per groups, then divides each sum by the unit. With isAddFields, each _end_
     * field is first created as a copy of its base field (hisamt_end_report from hisamt_report),
     * because the joined data has no _end_ columns. The unit string is inserted directly into a
     * division expression, so with unit 1000 a sum of 25000 becomes 25.
     */
    private DataSet sumDataSet(DataSet bills, List<String> fields, String amtUnit, boolean isAddFields) {

        if (isAddFields) {
            bills = bills.addFields(fields.stream().map(e -> e.replaceAll("end_", "")).toArray(String[]::new),
                    fields.toArray(new String[] {}));
        }

        GroupbyDataSet groupbyDataSet = bills.groupBy(groups.toArray(new String[] {}));
        List<String> amountUnitExprs = new ArrayList<>(fields.size());
        for (String amountField : fields) {
            groupbyDataSet.sum(amountField);
            amountUnitExprs.add(String.format(amountField + "/%s", amtUnit));
        }
        DataSet allDataSet = groupbyDataSet.finish();

        allDataSet = allDataSet.updateFields(fields.toArray(new String[] {}),
                amountUnitExprs.toArray(new String[] {}));
        return allDataSet;
    }

    @Override
    protected boolean isNeedOrgTree() {
        // True only when the dimension is exactly org and the show type is step; a combination
        // such as org_currency returns false.
        return "org".equals(dimensions) && "step".equals(showType);
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // Adds two constant columns holding the contract and pl report currency ids, read from the
        // objects init stored.
        return dataSet.addFields(new String[]{String.valueOf(coamtcurrency.getLong("id")),
                        String.valueOf(plcurrency.getLong("id"))},
                new String[]{"coamtcurrency", "plcurrency"});
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    @Override
    protected DataSet addSubRowDataSet(DataSet bizDs,  Map<String, Object> paramMap){
        // Unboxed straight from the parameter map, so filter_istotal has to be present.
        boolean showTotal = (Boolean) paramMap.get("filter_istotal");

        int dimensionLength = dimensionArr.length;
        // Subtotal rows are built only with two or more dimensions; with one dimension the data
        // comes back unchanged.
        if (showTotal && dimensionLength >= 2) {
            DataSet subTotalDs = bizDs.copy();
            String[] orderBy = getOrderBy(paramMap);
            // For dimensions org_currency_referindex, level 0 groups by org, currency,
            // currencytext and orders by org, currency; level 1 groups by org alone and orders by
            // org.
            for (int i = 0; i < dimensionLength - 1; i++) {
                // subTotalDs is reassigned, so each level works on what addSubTotalDataSet
                // returned for the level before it.
                List<String> groups = getSubGroups(dimensionArr, i);
                // The name column passed is the first dimension's text column, because isText
                // returns false here.
                subTotalDs = addSubTotalDataSet(subTotalDs, groups, getAmountFields(groups), isText(dimensionArr[0]) ? dimensionArr[0] :
                        dimensionArr[0] + SUFFIX_TEXT);
                bizDs = bizDs.union(subTotalDs).orderBy(getSubOrderBy(orderBy, i));
            }
            // rowid and pid are first cast to strings, then overwritten: rowid with the inherited
            // uniqueRow expression, and pid and isgroupnode with '0'.
            return bizDs
                    .updateFields(
                            new String[]{"rowid", "pid"},
                            new String[]{"cast(rowid as String)", "cast(pid as String)"})
                    .updateFields(
                            new String[]{"rowid", "pid", "isgroupnode"},
                            new String[]{uniqueRow, "'0'", "'0'"}
                    );
        }

        return  bizDs;
    }

    private String[] getOrderBy(Map<String, Object> paramMap) {
        // Ignores paramMap and returns the dimension array as it stands.
        return dimensionArr;
    }

    @Override
    protected List<String> getSelectFields() {
        // Adds each dimension plus an aliased name column (e.g. counterparty and counterparty.name
        // as counterpartytext), except org, currency and referindex, which BILL_INFO already
        // supplies.
        List<String> list = new ArrayList<>(10);
        List<String> noSelectFileds = Arrays.asList("org", "currency", "referindex");
        for (String dimension : dimensionArr) {
            if(!noSelectFileds.contains(dimension)){
                if (isText(dimension)) {
                    list.add(dimension);
                } else {
                    list.add(dimension);
                    list.add(dimension + ".name " + dimension + SUFFIX_TEXT);
                }
            }
        }

        return list;
    }

    private String[] getSubOrderBy(String[] dimensions, int level) {
        // The loop in addSubRowDataSet keeps level at most length minus 2, so the copy branch
        // always runs there; for three dimensions and level 1 it keeps the first one.
        if (dimensions.length < level) {
            return dimensions;
        }
        String[] orders = new String[dimensions.length - level - 1];
        System.arraycopy(dimensions, 0, orders, 0, dimensions.length - level - 1);
        return orders;
    }


    @Override
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // Unboxed from the map, as in addSubRowDataSet; the base total row is added only when the
        // total is switched on.
        boolean showTotal = (Boolean) paramMap.get("filter_istotal");
        if (showTotal) {
            bizDs = super.addSumRowDataSet(bizDs, paramMap);
        }

        DynamicObject conCurrency = (DynamicObject)paramMap.get("filter_coamtcurrency");
        DynamicObject plCurrency = (DynamicObject)paramMap.get("filter_plcurrency");
        // The currency id columns are added whether or not a total row was built.
        bizDs = bizDs.addFields(new String[]{String.valueOf(plCurrency.getLong("id")),
                        String.valueOf(conCurrency.getLong("id"))},
                new String[]{"plcurrency", "contcurrency"});

        return bizDs;
    }

    @Override
    public List<String> groupFields() {
        // The dimensions in filter order serve as the total row's group fields.
        return Arrays.stream(dimensionArr).collect(Collectors.toList());
    }


    @Override
    public String sumNameField() {
        return getTotalField();
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> field = new ArrayList<>(10);
        field.add("conamt_report");
        field.add("hisamt_report");
        field.add("hisamt_end_report");
        field.add("floatpl_report");
        field.add("floatpl_end_report");
        field.add("pl_report");
        field.add("totalpl_report");
        return field;
    }

    private List<String> getAmountFields(List<String> groups) {
        List<String> list = new ArrayList<>();
        // contains matches both currency and currencytext. Original-currency amounts are returned
        // only when some group column is currency-based, so the original amounts are summed only
        // within currency groups.
        boolean containCurrency = groups.stream().anyMatch(e -> e.contains("currency"));
        if (containCurrency) {
            list.add("conamt_original");
            list.add("hisamt_original");
            list.add("hisamt_end_original");
            list.add("floatpl_original");
            list.add("floatpl_end_original");
            list.add("pl_original");
            list.add("totalpl_original");


        }

        list.add("conamt_report");
        list.add("hisamt_report");
        list.add("hisamt_end_report");
        list.add("floatpl_report");
        list.add("floatpl_end_report");
        list.add("pl_report");
        list.add("totalpl_report");

        return list;
    }

    private String[] getPlFields() {
        // The pl columns taken over from plDataSet when it is joined onto the bills.
        List<String> list = new ArrayList<>();

        list.add("floatpl_original");
        list.add("floatpl_report");
        list.add("pl_original");
        list.add("pl_report");
        list.add("totalpl_original");
        list.add("totalpl_report");

        return list.toArray(new String[] {});
    }

    /**
     * Converts floating and closed pl into the pl report currency and reduces them to one row per
     * pl record. Each entry row repeats its record's floatplamt, so floating pl takes the max
     * rather than the sum. Closed pl is summed only for entries dated within the filter range.
     * Example: floating 100, entries of 30 and 20 in range gives pl 50 and total 150.
     */
    private DataSet plExchangeRateConversion(Map<String, Object> paramMap, DataSet plInfoData) {

        /* 浮动盈亏报价币转换*/
        DynamicObject currency = (DynamicObject) paramMap.get("filter_plcurrency");
        DynamicObject forexQuote = (DynamicObject) paramMap.get("filter_forexquote");
        Date startDate = (Date) paramMap.get("filter_startdate");
        Date enddate = (Date) paramMap.get("filter_enddate");
        String dateRangeStr = getDateRangeStr("entrys.bizdate", startDate, enddate);

        // Rates are requested for both the history currency and the entry pl currency, valued at
        // the end date.
        DataSet exchgRateDataSet = ReportHelper.calRateDataSet(plCurrencyIds,
                plRateList, plInfoData, forexQuote, currency, Arrays.asList("currency", "bizbillplcurrency"),
                Arrays.asList("plcurrencyNumber", "bizbillplcurrencynumber"), enddate, tipPairs);

        // tipPairs is also passed to the contract-amount conversion's rate call, so whatever both
        // calls put into it is reported here in one message naming the forex quote.
        if (!EmptyUtil.isEmpty(tipPairs)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                    "ForwRateAgreeListRpt_0", "tmc-tm-report", new Object[0]), String.join("、", tipPairs),
                    forexQuote.getString("number")));
        }

        String[] plInfoNames = plInfoData.getRowMeta().getFieldNames();
        // The history currency's rate converts floating pl; a second join below uses the entry pl
        // currency's rate, stored as plexrate, for closed pl.
        DataSet plDataSet = plInfoData.copy().leftJoin(exchgRateDataSet.distinct()).on("currency", "currency")
                .select(plInfoNames, new String[]{"rate"}).finish();

        // Entries dated outside the start-to-end range get closed pl 0, so they add nothing to the
        // sum below.
        plDataSet = plDataSet.addFields(
                new String[]{"floatplamt", "floatplamt*rate", "case when " + dateRangeStr
                        + " then entrys.plamt else 0 end pl_original"},
                new String[]{"floatpl_original", "floatpl_report", "pl_original"});

        /* 平仓盈亏金额转报价币*/
        plDataSet = plDataSet.leftJoin(exchgRateDataSet.distinct()).on("bizbillplcurrency", "currency")
                .select(plDataSet.getRowMeta().getFieldNames(), new String[]{"rate as plexrate"}).finish();

        plDataSet = plDataSet.addFields(
                new String[]{"pl_original*plexrate"},
                new String[]{"pl_report"});

        // Null floating or closed sums count as 0 in the totals added next, so a record with only
        // one kind of pl still gets a total.
        GroupbyDataSet groupbyDataSet = plDataSet.groupBy(new String[]{"id", "tradeid", "bizrecordid", "org"});
        groupbyDataSet.max("floatpl_original");
        groupbyDataSet.max("floatpl_report");
        groupbyDataSet.sum("pl_original");
        groupbyDataSet.sum("pl_report");
        DataSet allDataSet = groupbyDataSet.finish();

        /* 盈亏=平仓盈亏+浮动盈亏 */
        allDataSet = allDataSet.addFields(
                new String[]{"case when floatpl_original = null then 0 else floatpl_original end + case when pl_original = null then 0 else pl_original end", "case when floatpl_report = null then 0 else floatpl_report end + case when pl_report = null then 0 else pl_report end"},
                new String[]{"totalpl_original", "totalpl_report"});

        return allDataSet;
    }

    /**
     * Builds a filter expression comparing the field as yyyyMMdd text: with a start date it is a
     * closed range from start to end; without one it is only an upper bound at the end date.
     */
    private String getDateRangeStr(String field, Date startDate, Date enddate) {
        StringBuilder sb = new StringBuilder();
        String enddateStr = TcDateUtils.formatString(enddate, "yyyyMMdd");
        if (startDate != null) {
            String startDateStr = TcDateUtils.formatString(startDate, "yyyyMMdd");
            sb.append("to_char(").append(field).append(", 'yyyyMMdd') >= ")
                    .append(startDateStr)
                    .append(" and to_char(")
                    .append(field)
                    .append(", 'yyyyMMdd') <= ")
                    .append(enddateStr);
        } else {
            sb.append("to_char(").append(field).append(", 'yyyyMMdd') <= ").append(enddateStr);
        }

        return sb.toString();
    }

    /**
     * A bill's contract amount counts as historical (outstanding) unless its latest cash flow is
     * paid and a finished interest-pay business bill is dated on or before the end date; in that
     * case both hisamt columns are 0.
     */
    private DataSet buildHistoryAmt(Map<String, Object> paramMap, DataSet bills){
        Date endDate = (Date) paramMap.get("filter_enddate");
        Set<Long> billIds = ReportHelper.getDataSetIds(bills, "id");

        QFilter payFilter = new QFilter("billid", "in", billIds);
        DataSet payCashFlows = QueryServiceHelper.queryDataSet
                ("tm_cashflow_forwrateagree_data", "tm_cashflow",
                TM_CASHFLOW, payFilter.toArray(), null);
        // Cast so maxP compares bill numbers numerically; as text, 9 would rank above 10.
        payCashFlows = payCashFlows.updateField("billno", "cast(billno as long)");
        // Per bill and business record, keeps the id and cfispay of the cash flow with the highest
        // number.
        DataSet lastCashFlows = payCashFlows.groupBy(new String[]{"billid", "bizrecordid"})
                .maxP("billno", "id").maxP("billno", "cfispay").finish();
        // copy keeps lastCashFlows usable for the join below after the paid ids are read.
        DataSet payedLastCashFlows = lastCashFlows.copy().filter("cfispay=true");
        Set<Long> payedBillIds = ReportHelper.getDataSetIds(payedLastCashFlows, "billid");

        /* 获取对应的业务日期 */
        QFilter businessFilter = new QFilter("operate", "in", BizOperateEnum.interestpay.getValue());
        // Business bills are fetched only for bills whose latest cash flow is paid.
        businessFilter.and("tradebill", "in", payedBillIds);
        DataSet businessBills = QueryServiceHelper.queryDataSet("tm_businessbill_forwrateagree_data",
                "tm_businessbill",
                TM_BUSINESS_BILL, businessFilter.toArray(), null);

        String[] cashFlowFieldNames = lastCashFlows.getRowMeta().getFieldNames();
        // Adds the business date and status of the interest-pay business bill to each latest cash
        // flow.
        DataSet dataset = lastCashFlows.leftJoin(businessBills).on("billid", "tradebill")
                .select(cashFlowFieldNames, new String[] {"bizdate", "billstatus"}).finish();

        // isend needs all three: the latest flow is paid, the business bill status is C, F or I,
        // and its date is no later than the end date.
        dataset = dataset.addField(String.format("case when cfispay=true and billstatus in ('C','F','I') and " +
                "to_char(bizdate, 'yyyyMMdd') <= %s then true else false end",
                TcDateUtils.formatString(endDate, "yyyyMMdd")), "isend");

        String[] billFieldNames = bills.getRowMeta().getFieldNames();
        // Each bill row takes isend and bizrecordid from its cash-flow groups.
        DataSet finish = bills.leftJoin(dataset).on("id", "billid")
                .select(billFieldNames, new String[]{"isend", "bizrecordid"}).finish();

        finish = finish.addFields(
                new String[]{"case when isend=false then conamt_original else 0 end",
                "case when isend=false then conamt_report else 0 end"},
                new String[]{"hisamt_original", "hisamt_report"});

        return finish;
    }

    /**
     * Reads the filter items and builds the bill query conditions; the show type, currency and
     * dimension items are read without null checks, so they must be present.
     */
    private void init(ReportQueryParam reportQueryParam) {
        paramMap = transQueryParam(reportQueryParam);
        FilterInfo filters = reportQueryParam.getFilter();

        FilterItemInfo filterCoamtcurrency = filters.getFilterItem("filter_coamtcurrency");
        FilterItemInfo filterPlcurrency = filters.getFilterItem("filter_plcurrency");
        FilterItemInfo filterShowType = filters.getFilterItem("filter_showttype");

        this.showType = (String)filterShowType.getValue();
        this.coamtcurrency = (DynamicObject) filterCoamtcurrency.getValue();
        this.plcurrency = (DynamicObject) filterPlcurrency.getValue();

        dimensions = (String) filters.getFilterItem("filter_dimension").getValue();
        // E.g. org_currency becomes org, currency; groups becomes org, orgtext, currency,
        // currencytext; orderString becomes org,currency.
        dimensionArr = dimensions.split(UNDERLINE_SEPARATOR);
        groups = buildGroup(dimensionArr);

        orderString = dimensions.replaceAll(UNDERLINE_SEPARATOR, COMMA_SEPARATOR);

        List<Long> orgIds = getQueryOrgIds(reportQueryParam);
        // Restricts bills to the orgs returned by getQueryOrgIds; currency and reference index
        // filters are added through dealFilter.
        filterList.add(new QFilter("org", "in", orgIds));
        ReportHelper.dealFilter(filterList, "currency.id", filters.getFilterItem("filter_currency"));
        ReportHelper.dealFilter(filterList, "referindex.id", filters.getFilterItem("filter_referindex"));

        /* 远期利率协议 */
        filterList.add(new QFilter("protecttype.id", "in", Long.parseLong(ProductTypeEnum.FORWRATEAGREE.getId())));
        // Only bills in survival or finish status are loaded.
        filterList.add(new QFilter("billstatus", "in", new String[] {TcBillStatusEnum.SURVIVAL.getValue(),
                TcBillStatusEnum.FINISH.getValue()}));

        Date endDate = (Date) paramMap.get("filter_enddate");
        if (endDate != null) {
            // With no end date, no upper bound is set here.
            filterList.add(new QFilter("bizdate", "<=", endDate));
        }
    }

    /**
     * Adds a text column after each dimension whose isText is false.
     */
    protected List<String> buildGroup(String[] dimensions) {
        List<String> list = new ArrayList<>();
        for (String dimension : dimensions) {
            if (isText(dimension)) {
                list.add(dimension);
            } else {
                list.add(dimension);
                list.add(dimension + "text");
            }
        }

        return list;
    }

    protected boolean isText(String field) {
        // Returns false for every field here, so each dimension gets a text companion in
        // buildGroup, getSelectFields and getSubGroups.
        return false;
    }

    /**
     * Takes the first length-level-1 dimensions and adds text columns for all but the first. For
     * org_currency_referindex at level 0 this gives org, currency, currencytext.
     */
    private List<String> getSubGroups(String[] dimensions, int level) {

        List<String> groups = new ArrayList<>(6);
        List<String> subGroups = Arrays.asList(dimensions).subList(0, dimensions.length - level - 1);
        groups.addAll(subGroups);
        for (int i = 0; i < subGroups.size(); i++) {
            String group = subGroups.get(i);
            if (i != 0 && !isText(group)) {
                groups.add(group + "text");
            }
        }

        return groups;
    }

    private DataSet queryBillData() {

        String selectFields = String.join(",", getSelectFields());

        String allSelectFields = "";
        // With no extra dimension columns, BILL_INFO alone is used so the select list has no
        // leading comma.
        if (EmptyUtil.isEmpty(selectFields)) {
            allSelectFields = BILL_INFO;
        } else {
            allSelectFields = selectFields + "," + BILL_INFO;
        }

        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "tm_forwrateagree_bill",
                "tm_forwrateagree", allSelectFields, filterList.toArray(new QFilter[0]), orderString);
    }

    /**
     * Loads pl records for every bill, and attaches the latest floating pl only for bills with a
     * non-empty historical amount. Records are matched to bills through tradeid, the history
     * through plbill.
     */
    private DataSet queryPlInfoData(DataSet dataSet) {

        // Iterates a copy so the passed-in dataset stays available to the caller's later join.
        DataSet dataSetCopy = dataSet.copy();
        Set<Long> tradeIds = new HashSet<>(16);
        Set<Long> hisTradeIds = new HashSet<>(16);

        for (Row row : dataSetCopy) {
            tradeIds.add(row.getLong("id"));
            BigDecimal hisamtpay = row.getBigDecimal("hisamt_original");
            // Only bills counted as outstanding by buildHistoryAmt get floating pl; for other
            // bills the history fields stay null.
            if (!EmptyUtil.isEmpty(hisamtpay)) {
                hisTradeIds.add(row.getLong("id"));
            }
        }

        QFilter qFilter = new QFilter("tradebill.id", "in", tradeIds);
        // Records with no business record, zero or null, are excluded.
        qFilter.and(new QFilter("bizrecord", "!=", 0L).and(QFilter.isNotNull("bizrecord")));
        DataSet plDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_data",
                "tbo_plinfo", PL_INFO, qFilter.toArray(), null);

        /* 取截止日期前、且交易单在查询范围内的盈亏历史 */
        QFilter plFilter = new QFilter("tradebill.id", "in", hisTradeIds);
        Date endDate = (Date) paramMap.get("filter_enddate");
        // History after the end date is ignored, so the floating pl is the one valued at or before
        // it.
        plFilter.and("updatedate", "<=", endDate);

        String[] fieldNames = plDataSet.getRowMeta().getFieldNames();
        DataSet plHistoryDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_history_data",
                "tbo_plinfo_history", PL_HISTORY_INFO, plFilter.toArray(), "plbill,updatedate");

        /* 取最后一条的plinfo_history */
        DataSet plHDataSet = plHistoryDataSet.groupBy(new String[] {"plbill"}).maxP("updatedate", "floatplamt")
                .maxP("updatedate", "currency").maxP("updatedate", "plcurrencyNumber").finish();

        // Each pl entry row takes its record's latest floating amount and currency, using maxP on
        // updatedate per plbill.
        return plDataSet.leftJoin(plHDataSet).on("id", "plbill")
                .select(fieldNames, new String[]{"floatplamt", "currency", "plcurrencyNumber"})
                .finish();
    }



    private String getTotalField() {
        // Reads the dimension from paramMap again rather than the fields; for org_currency it
        // returns orgtext.
        String dimension = (String) paramMap.get("filter_dimension");
        String[] split = dimension.split(UNDERLINE_SEPARATOR);

        return split[0] + SUFFIX_TEXT;
    }

    /**
     * Adds conamt_original as the bill amount and conamt_report as amount times the rate into the
     * contract report currency at the end date. Missing quote methods are collected in tipPairs
     * and reported later by plExchangeRateConversion.
     */
    public DataSet exchangeRateConversion(DataSet forexData, Map<String, Object> paramMap) {
        DynamicObject currency = (DynamicObject) paramMap.get("filter_coamtcurrency");
        DynamicObject forexQuote = (DynamicObject) paramMap.get("filter_forexquote");
        Date endDate = (Date) paramMap.get("filter_enddate");

        String[] fieldNames = forexData.getRowMeta().getFieldNames();
        DataSet exchgRateDataSet = ReportHelper.calRateDataSet(currencyIds,
                rateList, forexData, forexQuote, currency, Collections.singletonList("currency"),
                Collections.singletonList("currency.number"), endDate, tipPairs);

        // A left join keeps bills whose currency has no rate row; their rate, and so
        // conamt_report, stay null.
        DataSet finish = forexData.copy().leftJoin(exchgRateDataSet).on("currency", "currency")
                .select(fieldNames, new String[]{"rate"}).finish();

        finish = finish.addFields(new String[]{"amount", "amount*rate"},
                new String[]{"conamt_original", "conamt_report"});
        return finish;
    }

}
