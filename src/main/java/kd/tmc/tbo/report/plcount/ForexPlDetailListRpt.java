/*
 * Builds the forex profit-and-loss detail tree report from forex spot, forward and option bills,
 * from forex swap bills split into near and far legs, and from their business records and P&L
 * data. queryDataSet runs the whole pipeline. It queries the trades, converts amounts to the
 * report currency through ReportHelper.calRateDataSet, expands each trade leg into one row per
 * business record, applies date and status filters, left-joins P&L figures per business record and
 * appends contract subtotal rows. reDealResultDataSet then orders and labels the rows,
 * addSubRowDataSet adds dimension subtotals and getColumns shapes the column tree. The column-name
 * lists, product flags, dimension columns, order columns and sumNameField are filled during
 * queryDataSet and read by those later methods, so queryDataSet must run first on the same
 * instance.
 */
package kd.tmc.tbo.report.plcount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.tbo.common.enums.ForexDetailRptPlColumnEnum;
import kd.tmc.tbo.report.helper.ReportHelper;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class ForexPlDetailListRpt extends AbstractTmcTreeReportDataPlugin {
    /**
     * Set in unionSwapsData: false only when the protect type filter is non-empty and holds no
     * swap type. getColumns drops the "dir" column when it is false.
     */
    private boolean isContainsForexSwaps;
    /**
     * Set in buildQueryFilterByForex when the queried protect types include options. getColumns
     * drops the "tradetype" column when it is false.
     */
    private boolean isContainsForexOptions;
    /**
     * First set from the presence of forwards in buildQueryFilterByForex, then forced to true in
     * unionSwapsData when swaps are queried. The contract column is therefore shown for forwards
     * or swaps.
     */
    private boolean isShowContract;
    /**
     * P&L column names taken from ForexDetailRptPlColumnEnum, filled once per query by
     * buildPlInfoList. They drive the final select, the summed fields and the column groups built
     * in getColumns.
     */
    private final List<String> plInfoList = new ArrayList<>();

    /**
     * One "<op>_amt" name per operation chosen in bizrecord_filter. dealBizRecordDataSet later
     * appends the matching "<op>_amt_report" names, so the list grows during a query.
     */
    private final List<String> bizRecordAmtList = new ArrayList<>();
    /**
     * Starts as "<op>_pl" names. dealBizRecordPlDataSet replaces them with "<op>_pl_report" names,
     * which are the only ones that reach the output.
     */
    private final List<String> bizRecordPlList = new ArrayList<>();
    /**
     * Lower bound of the report period; queryDataSet sets it to 1900-01-01 when no start date
     * filter is given, so every formatted range check has a value.
     */
    private Date startDate;
    /**
     * Upper bound of the report period, taken from enddate_filter with no default. It bounds bill
     * dates, operation dates, P&L dates and the P&L history lookup.
     */
    private Date endDate;
    /**
     * Column that receives the subtotal captions in reDealResultDataSet: the first dimension, with
     * "org" mapped to its text column "orgtext".
     */
    private String sumNameField;
    /**
     * Pairs of (display column, sort column), one pair per chosen dimension, in dimension order.
     * addSubRowDataSet removes pairs from the end as it builds each subtotal level, so the list is
     * empty afterwards.
     */
    private List<String> orderColumnList;
    /**
     * Filter keys this class handles itself. Any other parameter key containing "_filter" is
     * turned into an extra query condition by appendSecondaryDevFilters.
     */
    private static final List<String> STANDARD_PRODUCT_FILTERS = new ArrayList<>();
    /**
     * Temporary sort columns. reDealResultDataSet adds them, sorts on them and removes them again
     * before returning.
     */
    private static final String DIR_ORDER = "dir_order";
    private static final String COMBINED_ORDER = "combined_order";


    static {
        STANDARD_PRODUCT_FILTERS.add("dimension_filter");
        STANDARD_PRODUCT_FILTERS.add("enddate_filter");
        STANDARD_PRODUCT_FILTERS.add("startdate_filter");
        STANDARD_PRODUCT_FILTERS.add("total_filter");
        STANDARD_PRODUCT_FILTERS.add("plcurrency_filter");
        STANDARD_PRODUCT_FILTERS.add("wipecom_filter");
        STANDARD_PRODUCT_FILTERS.add("containsfinished_filter");
        STANDARD_PRODUCT_FILTERS.add("protecttype_filter");
        STANDARD_PRODUCT_FILTERS.add("biztype_filter");
        STANDARD_PRODUCT_FILTERS.add("fquote_filter");
        STANDARD_PRODUCT_FILTERS.add("org_filter");
        STANDARD_PRODUCT_FILTERS.add("daterange_filter");
        STANDARD_PRODUCT_FILTERS.add("bizrecord_filter");
        STANDARD_PRODUCT_FILTERS.add("swaps_filter");
        STANDARD_PRODUCT_FILTERS.add("counterparty_filter");
        STANDARD_PRODUCT_FILTERS.add("buycurrency_filter");
        STANDARD_PRODUCT_FILTERS.add("gainloss_filter");
        STANDARD_PRODUCT_FILTERS.add("tradedirect_filter");
        STANDARD_PRODUCT_FILTERS.add("end_settledate_filter");
        STANDARD_PRODUCT_FILTERS.add("coamtcurrency_filter");
        STANDARD_PRODUCT_FILTERS.add("amtunit_filter");
        STANDARD_PRODUCT_FILTERS.add("sumbycontract_filter");
        STANDARD_PRODUCT_FILTERS.add("start_settledate_filter");
        STANDARD_PRODUCT_FILTERS.add("dir_filter");
    }

    /**
     * 维度列
     */
    private List<String> dimensionColumns = new ArrayList<>();

    /**
     * Columns of the final output before the business-record amount columns, the P&L columns and
     * the extra requested fields are appended in queryDataSet.
     */
    private static final String[] HEAD_SELECT_FIELDS = {"id", "org", "orgtext", "protecttypeid", "protecttype", "biztype",
            "biztypeid", "bizamt", "coamtcurrency", "plcurrency", "billno", "billstatus", "bizdate", "pair",
            "counterparty", "settledate", "tradedirect", "tradetype", "fxquote", "dir",
            "currency", "currencytext", "amount", "amount_report",
            "contract", "exrate", "bizrestamt", "bizrestamt_report", "lv", "seqno"
    };
    /**
     * Appended to the extra requested fields, hence the leading comma. "dir" is empty for non-swap
     * bills. For one protect type the adjusted settle date is used as settledate. For another,
     * when isdaterange is '1', the range start becomes settledate and the range end becomes
     * settledate_end; every other bill has a null settledate_end.
     */
    private static final String TM_FOREX_FIELDS = ",org.name as orgtext,id,pair,amount,settledelay,billstatus,bizdate,protecttype.number,protecttype.name,'' as dir,billno,"
            + "counterparty.name as counterparty,case when protecttype.id=941773368233832448 then adjustsettledate when protecttype.id=937487193708953600" +
            " and isdaterange='1' then settledate_start else settledate end as settledate,"
            + "case when protecttype.id=937487193708953600 and isdaterange='1' then settledate_end else null end as settledate_end,"
            + "tradedirect,tradetype,fxquote,currency.id as currency,currency.number as currencytext";
    /**
     * Swap near-leg fields. buyamount_far, settledate_far and swaptype are read only by
     * unionSwapsData to derive the far leg and the spot flag, and are dropped before the union
     * with the forex rows.
     */
    private static final String TM_SWAPS_FIELDS = ",org.name as orgtext,id,pair,amount,swaptype,settledelay,billstatus,bizdate,protecttype.number,protecttype.name,buyamount_far,"
            + "'isnear' as dir,billno,counterparty.name as counterparty,settledate,settledate_far,null as settledate_end,tradedirect,tradetype,fxquote,currency.id as "
            + "currency,currency.number as currencytext";
    /**
     * P&L bill fields with one row per P&L entry. "tradeid" and "bizrecordid" are the keys that
     * later link P&L rows to trade legs and business records.
     */
    private static final String PL_INFO_FIELDS =
            "id,org,tradebill.id as tradeid,entrys.biztype,entrys.bizbillplcurrency,"
                    + "entrys.bizbillplcurrency.number as bizbillplcurrencynumber,"
                    + "entrys.plamt,entrys.bizdate,swapdir,bizrecord as bizrecordid";
    /**
     * Columns kept when trade rows are right-joined with the grouped business records. "rate" is
     * kept so the report-currency amounts can be computed after the join.
     */
    private static final String[] GROUPED_TRADE_FIELDS = {"id", "org", "orgtext", "protecttypeid", "protecttype", "biztype",
            "biztypeid", "rate", "bizamt", "coamtcurrency", "billstatus", "bizdate", "dir", "billno", "pair", "counterparty",
            "settledate", "settledate_end",
            "tradedirect", "tradetype", "fxquote", "currency", "currencytext",
            "amount", "amount_report", "contract", "lv", "seqno", "restamt", "exrate", "bizrestamt", "bizrecordid", "bizbillopdate",
            "expireddate", "expired_end"
    };
    /**
     * Key columns kept from the P&L group when the per-operation P&L report amounts are joined on
     * in dealBizRecordPlDataSet.
     */
    private static final String[] GROUPED_PL_INFO_FIELDS = {
            "tradeid", "swapdir", "org", "plcurrency", "bizrecordid"
    };
    /**
     * Business record header plus one row per operation entry. The record description is exposed
     * as "contract", and "tradebillid" with "swapdir" link the record to its trade leg.
     */
    private static final String BIZ_RECORD_FIELDS =
            "id as bizrecordid,srcbizbill,exrate,lv,seqno,restamt,desc as contract,tradebillid,"
                    + "swapdir,entryentity.bizop,entryentity.opdate,entryentity.amount as amount";
    /**
     * Passed with rateList to ReportHelper.calRateDataSet for the trade currency conversion; this
     * class never reads either of them itself.
     */
    private List<Long> currencyIds = new ArrayList<>();
    private List<Object[]> rateList = new ArrayList<>();
    /**
     * Same role as currencyIds, but for the P&L currency conversion in plProcess.
     */
    private List<Long> plCurrencyIds = new ArrayList<>();
    private List<Object[]> plRateList = new ArrayList<>();
    /**
     * Handed to both rate lookups. After the P&L lookup, plProcess throws if it holds any currency
     * pair, so pairs left there by the trade currency lookup also stop the report.
     */
    private final LinkedHashSet<String> tipPairs = new LinkedHashSet<String>(16);

    /**
     * Steps run in a fixed order. The name lists must be built before any query because later
     * selects use them. Business records are matched against the unfiltered trade union. Remaining
     * amounts must exist before the finished-bill filter and before P&L rows are chosen.
     */
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        startDate = (Date) paramMap.get("startdate_filter");
        if (startDate == null) {
            // Without a start date filter the period is unbounded below, yet the date strings
            // built later still need a concrete value.
            startDate = DateUtils.stringToDate("1900-01-01", "yyyy-MM-dd");
        }
        endDate = (Date) paramMap.get("enddate_filter");
        // 构造业务记录筛选字段
        buildBizRecordList(paramMap);
        // 构造损益信息筛选字段
        buildPlInfoList(paramMap);
        // 查询外汇远期直接得到的单据数据
        DataSet forexData = queryForexData(paramMap);
        // 查询外汇掉期得到的单据数据
        DataSet totalForexData = unionSwapsData(forexData, paramMap);
        // 处理外汇远期直接得到的单据数据
        DataSet processedForexData = forexProcess(totalForexData, paramMap).distinct();
        // 过滤交易方向
        processedForexData = filterTradeDirect(paramMap, processedForexData);
        // 查询业务记录数据
        DataSet bizRecordData = queryBizRecordData(totalForexData);
        // 处理业务记录数据
        processedForexData = dealBizRecordDataSet(processedForexData, bizRecordData, paramMap);
        // 过滤业务日期
        processedForexData = processedForexData.filter(String.format("to_char(bizdate, 'yyyyMMdd') <= %s",
                DateUtils.formatString(endDate, "yyyyMMdd")));
        // 过滤起息日期
        processedForexData = filterSettleDate(paramMap, processedForexData);
        // 判断是否展示交割期限&判断是否因为合约拆分而展示相同合约号
        processedForexData = processedForexData.updateField("settledate",
                "case when settledate_end is not null then to_char(settledate, 'yyyy-MM-dd') +' ~ '+ "
                        + "to_char(settledate_end, 'yyyy-MM-dd') else to_char(settledate, 'yyyy-MM-dd') end");
        // Sums the remaining amount over all business records of one bill leg. For example, a leg
        // split into records with 300 and 0 remaining gets a totalrestamt of 300. A copy is
        // grouped so processedForexData can still be joined next.
        DataSet groupedDataSet = processedForexData.copy().groupBy(new String[]{"billno", "dir"}).sum("bizrestamt").finish();
        // Attaches the leg total to every record row of that leg as "totalrestamt", while all
        // existing columns are kept.
        processedForexData = processedForexData.leftJoin(groupedDataSet).on("billno", "billno").on("dir", "dir").select(
                processedForexData.getRowMeta().getFieldNames(), new String[]{"bizrestamt as totalrestamt"}).finish();
        // Unless finished bills are wanted, whole legs whose summed remaining amount is not
        // positive are dropped. Single records with zero remaining stay when their leg still has
        // an open amount.
        if (!(Boolean) paramMap.get("containsfinished_filter")) {
            processedForexData = processedForexData.filter("totalrestamt > 0");
        }
        // 更新单据状态
        processedForexData = processedForexData.updateField("billstatus", "case when totalrestamt>0 then 'D' else 'E' end");
        // 查询损益信息数据
        DataSet originalPlDataSet = queryPlInfoData(processedForexData, paramMap);
        // 处理损益信息数据
        DataSet processedPlDataSet = plProcess(originalPlDataSet, paramMap);
        // 组装所有数据 附加上损益信息和操作记录信息
        String[] fields = concat(HEAD_SELECT_FIELDS, bizRecordAmtList.toArray(new String[0]),
                plInfoList.toArray(new String[0]), bizRecordPlList.toArray(new String[0]));
        // Fields requested by the report but not built here are put in front, so they survive the
        // join.
        fields = appendSecondaryDevFields(paramMap, fields);
        // A left join keeps trade rows with no P&L data; their P&L columns stay null.
        DataSet dataSet = processedForexData.leftJoin(processedPlDataSet).on("bizrecordid", "bizrecordid").select(fields).finish();
        String dimension_filter = (String) paramMap.get("dimension_filter");
        // dimension_filter is split without a null check, so a dimension value is required. A
        // value such as "org,counterparty" gives two dimensions.
        String[] dimensions = dimension_filter.split(",");
        // Only the first "org" is swapped for "orgtext", because that is the column key shown in
        // the grid. getColumns moves these columns to the front in this order.
        dimensionColumns = Arrays.stream(dimension_filter.replaceFirst("org", "orgtext").split(",")).collect(Collectors.toList());
        // Base grouping for contract subtotals. The sort copies of the other chosen dimensions are
        // added in the loop below.
        List<String> contractSubTotalGroupedFields = Arrays.stream(new String[]{
                "org",
                "billno",
                "currency",
                "counterparty",
                "currencytext",
                "dir",
        }).collect(Collectors.toList());
        orderColumnList = new ArrayList<>(3);
        // Builds orderColumnList. For example, dimensions "biztype,counterparty" give [biztype,
        // biztypeid, counterparty, counterparty_order], and the second entry of each pair is the
        // sort key.
        for (String column : dimensions) {
            if ("protecttype".equals(column)) {
                orderColumnList.add("protecttype");
                orderColumnList.add("protecttypeid");
            } else if ("biztype".equals(column)) {
                orderColumnList.add("biztype");
                orderColumnList.add("biztypeid");
            } else if ("org".equals(column)) {
                orderColumnList.add("orgtext");
                orderColumnList.add("org");
                // org is turned into text here so it can act as a text sort key.
                dataSet = dataSet.updateField("org", "org+''");
            } else {
                orderColumnList.add(column);
                orderColumnList.add(column + "_order");
                // 维度字段的文本副本，用于排序和合约小计分组
                contractSubTotalGroupedFields.add(column + "_order");
                // A text copy of the dimension value serves as its sort key and as an extra
                // contract-subtotal grouping key.
                dataSet = dataSet.addField(column + "+''", column + "_order");
            }
        }
        // 添加合约小记行
        List<String> sumFields = buildSumFields(false);
        // Contract subtotals are built from the detail rows before the type ids below become text;
        // addContractSubTotalDataSet converts its own rows the same way, so both sides of the
        // union below have matching column forms.
        DataSet contractDs = addContractSubTotalDataSet(paramMap, sumFields, dataSet, contractSubTotalGroupedFields);
        // The type ids are ranks from forexProcess, stored as text here so that addSubTotalDataSet
        // can append '0' to them.
        dataSet = dataSet.updateField("protecttypeid", "protecttypeid+''");
        dataSet = dataSet.updateField("biztypeid", "biztypeid+''");
        dataSet = dataSet.updateField("org", "org+''");
        // For example, with dimensions "org,counterparty" the captions go into "orgtext".
        sumNameField = "org".equals(dimensions[0]) ? "orgtext" : dimensions[0];

        // contractDs is null when per-contract subtotals are not requested.
        if (contractDs != null) {
            dataSet = dataSet.union(contractDs);
        }
        return dataSet;
    }

    /**
     * Takes out the rows with sumlevel 2 so they are neither sorted nor relabelled, sorts the
     * remaining rows, writes subtotal captions, appends those rows again at the end, blanks
     * repeated text, and adds the two report currency id columns.
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam param) {
        if (dataSet != null && !dataSet.isEmpty()) {
            Map<String, Object> paramMap = transQueryParam(param);
            // 动态行排序
            String dimension_filter = (String) paramMap.get("dimension_filter");
            String[] dimensions = dimension_filter.split(",");
            // 未选为维度的对手方、币种、单据编号组合成一个排序字段
            StringBuilder combinedOrderExpression = buildCombinedOrderExpression(dimensions);
            // The first result holds the sumlevel 2 rows and the second holds all other rows, in
            // the order of the two filter strings.
            DataSet[] dataSets = dataSet.splitByFilter(new String[]{"sumlevel = 2", "sumlevel != 2"}, false);
            DataSet sumDataSet = dataSets[0];
            DataSet bizDs = dataSets[1];
            // For example, with dimensions "org,counterparty" this sorts on currencytext+billno,
            // which keeps the rows of one bill together inside the chosen dimensions.
            bizDs = bizDs.addField(combinedOrderExpression.toString(), COMBINED_ORDER);
            // Within one bill, near legs sort before far legs.
            bizDs = bizDs.addField("case when dir = 'isnear' then 1 when dir = 'isfar' then 2 when dir is null then 3 else 0 end",
                    DIR_ORDER);
            // 排序自动识别选择的动态维度和行维度
            bizDs = bizDs.orderBy(getOrderBy(paramMap));
            // The sort helpers exist only for this orderBy and must not reach the grid.
            bizDs = bizDs.removeFields(new String[]{COMBINED_ORDER, DIR_ORDER});
            // 小计行、合约小计行展示处理
            bizDs = bizDs.updateField(sumNameField,
                    String.format(
                            "case when billno is null then '%s' else %s end",
                            ResManager.loadKDString("小计", "ForexPlDetailListRpt_0", "tmc-tm-report", new Object[0]),
                            sumNameField));
            // Contract subtotal rows keep their billno, so the previous "subtotal" caption skips
            // them; they are marked by lv 999 and get the contract subtotal caption instead.
            bizDs = bizDs.updateField(sumNameField,
                    String.format(
                            "case when lv=999 then '%s' else %s end",
                            ResManager.loadKDString("合约小计", "ForexPlDetailListRpt_1", "tmc-tm-report", new Object[0]),
                            sumNameField));
            // 合并合计行
            if (sumDataSet != null) {
                // Rows with sumlevel 2 are appended after the sorted rows, so they are listed
                // last.
                bizDs = bizDs.union(sumDataSet);
            }

            // Contract subtotals are grouped by counterparty and currency. When those are not
            // chosen dimensions, the values are cleared on subtotal rows so they are not shown.
            if (!dimension_filter.contains("counterparty")) {
                bizDs = bizDs.updateField("counterparty", "case when lv=999 then null else counterparty end");
            }
            if (!dimension_filter.contains("currencytext")) {
                bizDs = bizDs.updateField("currencytext", "case when lv=999 then null else currencytext end");
            }
            // For a contract split into several business records, only the record with lv 0 and
            // seqno 0 shows the bill status.
            bizDs = bizDs.updateField("billstatus",
                    "case when contract is not null and (lv!=0 or seqno!=0) then null else billstatus end");
            // Both currency filters are read without a null check; their ids become constant
            // columns that the amount columns in getColumns use for currency formatting.
            DynamicObject plCurrency = (DynamicObject) paramMap.get("plcurrency_filter");
            DynamicObject coAmtCurrency = (DynamicObject) paramMap.get("coamtcurrency_filter");
            return bizDs.addFields(new String[]{
                            String.valueOf(coAmtCurrency.getLong("id")),
                            String.valueOf(plCurrency.getLong("id"))
                    }
                    , new String[]{"coamtcurrency", "plreportcurrency"});
        } else {
            return dataSet;
        }
    }

    /**
     * Adds one subtotal level per dimension, from the most detailed grouping down to the first
     * dimension alone, and only when totals are requested. orderColumnList is consumed in the
     * process.
     */
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // Contract subtotal rows (lv 999) get level 1, so the "sumlevel = 0" filter below leaves
        // them out and they are not counted twice.
        bizDs = bizDs.updateField(sumField, "case when lv=999 then 1 else sumlevel end");
        if (!(Boolean) paramMap.get("total_filter")) {
            return bizDs;
        }
        // Example with [protecttype, protecttypeid, counterparty, counterparty_order]: the first
        // pass groups by all four columns, the second by the protecttype pair only, and then the
        // list is empty. New subtotal rows have level 1, so later passes do not add them up again.
        while (true) {
            if (orderColumnList.size() > 0) {
                DataSet subTotalRows = addSubTotalDataSet(bizDs.copy().filter("sumlevel = 0"), orderColumnList, buildSumFields(true));
                bizDs = bizDs.union(subTotalRows);
                // 删除最后一组分组字段
                if (orderColumnList.size() != 0) {
                    // Removes one (display, sort) pair, which moves up one grouping level.
                    orderColumnList.remove(orderColumnList.size() - 1);
                    orderColumnList.remove(orderColumnList.size() - 1);
                }
            } else {
                break;
            }
        }
        return bizDs;
    }

    @Override
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // Total rows are added only when the total filter is set.
        if ((Boolean) paramMap.get("total_filter")) {
            return super.addSumRowDataSet(bizDs, paramMap);
        }
        return bizDs;
    }

    /**
     * Null until queryDataSet has run.
     */
    public String sumNameField() {
        return sumNameField;

    }

    public List<String> groupFields() {
        return Collections.singletonList("org");
    }

    /**
     * Only report-currency amounts are summed, because these share one currency across rows.
     */
    public List<String> sumAmountFields() {
        return buildSumFields(true);
    }

    protected boolean isNeedDimCurrency() {
        return false;
    }

    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    /**
     * Keeps a row when its settle date, or the end of its settle range, lies within the chosen
     * settle period. The filter is applied only when both bounds are given.
     */
    private DataSet filterSettleDate(Map<String, Object> paramMap, DataSet processedForexData) {
        Date start = (Date) paramMap.get("start_settledate_filter");
        Date end = (Date) paramMap.get("end_settledate_filter");
        // When either bound is missing, no settle date filtering takes place.
        if (EmptyUtil.isAnyoneEmpty(new Object[]{start, end})) {
            return processedForexData;
        }
        // 交割日或交割结束日落在筛选区间内即保留，非区间交割的结束日期为空
        String startDateStr = TcDateUtils.formatString(start, "yyyyMMdd");
        String endDateStr = TcDateUtils.formatString(end, "yyyyMMdd");
        StringBuilder filterBuilder = new StringBuilder();
        // Compares yyyyMMdd strings. For example, a settle range whose start lies before the
        // period but whose end lies inside it is kept by the second clause.
        filterBuilder.append(
                String.format("(to_char(settledate, 'yyyyMMdd') >= %s and to_char(settledate, 'yyyyMMdd') <= %s)", startDateStr,
                        endDateStr));
        filterBuilder.append(" or ");
        filterBuilder.append(String.format(
                "(settledate_end is not null and to_char(settledate_end, 'yyyyMMdd') >= %s and to_char(settledate_end, 'yyyyMMdd') <= "
                        + "%s)", startDateStr, endDateStr));
        return processedForexData.filter(filterBuilder.toString());
    }

    /**
     * Concatenates, with "+", those of counterparty, currencytext and billno that are not chosen
     * dimensions, as one text sort expression.
     */
    private StringBuilder buildCombinedOrderExpression(String[] ss) {
        List<String> mixtureOrderColumns = new ArrayList<>(4);
        mixtureOrderColumns.add("counterparty");
        mixtureOrderColumns.add("currencytext");
        mixtureOrderColumns.add("billno");
        // For example, dimensions "org,counterparty" leave "currencytext+billno".
        for (String column : ss) {
            mixtureOrderColumns.remove(column);
        }
        StringBuilder combinedOrderExpression = new StringBuilder();
        for (int i = 0; i < mixtureOrderColumns.size(); i++) {
            String mixtureOrderColumn = mixtureOrderColumns.get(i);
            combinedOrderExpression.append(mixtureOrderColumn);
            if (i != mixtureOrderColumns.size() - 1) {
                combinedOrderExpression.append("+");
            }
        }
        return combinedOrderExpression;
    }

    /**
     * Returns null when the per-contract subtotal filter is off. Otherwise it returns the subtotal
     * rows with the type ids and org as text, matching the detail rows.
     */
    private DataSet addContractSubTotalDataSet(Map<String, Object> paramMap, List<String> sumFields, DataSet dataSet,
                                               List<String> contractSubTotalGroupedFields) {
        DataSet contractTotalRows = null;
        if ((Boolean) paramMap.get("sumbycontract_filter")) {
            contractTotalRows = buildContractSubTotal(dataSet.copy(), sumFields, contractSubTotalGroupedFields);
            contractTotalRows = contractTotalRows.updateField("protecttypeid", "protecttypeid+''");
            contractTotalRows = contractTotalRows.updateField("biztypeid", "biztypeid+''");
            contractTotalRows = contractTotalRows.updateField("org", "org+''");
        }
        return contractTotalRows;
    }

    /**
     * Gathers the amount columns to sum: fixed trade amounts, business-record operation amounts,
     * report-currency P&L columns and business-record P&L columns.
     */
    private List<String> buildSumFields(boolean isOnlySumReportAmt) {
        List<String> sumFields = new ArrayList<>(16);
        sumFields.add("amount");
        sumFields.add("amount_report");
        sumFields.add("bizrestamt");
        sumFields.add("bizrestamt_report");
        sumFields.addAll(bizRecordAmtList);
        for (String column : plInfoList) {
            if (column.contains("report")) {
                sumFields.add(column);
            }
        }
        sumFields.addAll(bizRecordPlList);
        // Keeps only names containing "report". For example, "<op>_amt" is dropped and
        // "<op>_amt_report" stays.
        if (isOnlySumReportAmt) {
            sumFields.removeIf(column -> !column.contains("report"));
        }
        return sumFields;
    }

    /**
     * Applies the trade direction only when exactly one direction is chosen; choosing both means
     * no restriction.
     */
    private DataSet filterTradeDirect(Map<String, Object> paramMap, DataSet processedForexData) {
        String tradeDirect = (String) paramMap.get("tradedirect_filter");
        if (EmptyUtil.isNoEmpty(tradeDirect)) {
            // The first comma is dropped before splitting, so ",buy,sell" gives two entries and
            // ",buy" gives one.
            String[] tradeDirects = tradeDirect.replaceFirst(",", "").split(",");
            if (tradeDirects.length == 1) {
                processedForexData = processedForexData.filter(String.format("tradedirect = '%s'", tradeDirects[0]));
            }
        }
        return processedForexData;
    }

    /**
     * Builds one subtotal row per group with the same columns as rowSet, so the result can be
     * unioned with the detail rows.
     */
    protected DataSet addSubTotalDataSet(DataSet rowSet, List<String> groupFields, List<String> sumFields) {

        GroupbyDataSet gdsTemp = rowSet.groupBy(groupFields.toArray(new String[groupFields.size()]));

        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }

        DataSet ds = gdsTemp.finish();

        List<String> selectField = new LinkedList<>();

        Field[] fields = rowSet.getRowMeta().getFields();

        // 小计行保持与明细行相同的字段，非分组、非汇总字段填充为空
        String lastGroupField = groupFields.get(groupFields.size() - 1);
        for (Field field : fields) {
            // The last group field is the sort key of the deepest dimension. Appending '0' makes
            // the subtotal key follow the key of the rows it sums in a text sort; for example, '2'
            // becomes '20'.
            if (field.getName().equals(lastGroupField)) {
                // 最后一个分组字段转为文本
                selectField.add(lastGroupField + "+'0' as " + lastGroupField);
            } else if (groupFields.contains(field.getName()) || sumFields.contains(field.getName())) {
                selectField.add(field.getName());
            } else {
                // Marks the row as a subtotal level.
                if (field.getName().equals(sumField)) {
                    selectField.add("1 as " + sumField);
                } else {
                    // billno becomes null here, which reDealResultDataSet uses to caption the row
                    // as a subtotal.
                    selectField.add("NULL as " + field.getName());
                }
            }
        }
        ds = ds.select(String.join(",", selectField));
        return ds;
    }

    /**
     * The third parameter is the caller's contract grouping list, not the orderColumnList field.
     * One row is produced per bill leg and dimension values, and only when the leg spans more than
     * one business record.
     */
    protected DataSet buildContractSubTotal(DataSet rowSet, List<String> sumFields, List<String> orderColumnList) {
        DataSet dsTemp = rowSet.copy();
        // Groups by org, billno, currency, counterparty, currencytext, dir and the chosen
        // dimension sort copies.
        GroupbyDataSet gdsTemp = dsTemp.groupBy(orderColumnList.stream().toArray(String[]::new));

        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        // The max values of id and the type ids let the subtotal row sort within its trade; lv is
        // replaced with 999 by the select below.
        gdsTemp.max("id");
        gdsTemp.max("lv");
        gdsTemp.max("protecttypeid");
        gdsTemp.max("biztypeid");
        gdsTemp.count("count");
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();
        for (Field field : fields) {
            if ("protecttypeid".equals(field.getName()) || "biztypeid".equals(field.getName())
                    || "id".equals(field.getName()) || orderColumnList.contains(field.getName())
                    || sumFields.contains(field.getName())) {
                selectField.add(field.getName());
            } else {
                if (field.getName().equals(sumField)) {
                    selectField.add("1 as " + sumField);
                } else if (field.getName().equals("lv")) {
                    // lv 999 marks contract subtotal rows. It places them after the records of
                    // their leg in the lv sort, and other methods test for it.
                    selectField.add(String.format("%s as " + field.getName(), 999));
                } else {
                    selectField.add("NULL as " + field.getName());
                }
            }
        }
        selectField.add("count");
        // A leg with a single business record needs no contract subtotal, so groups with a count
        // of one are dropped.
        return ds.select(String.join(",", selectField)).filter("count>1").removeFields(new String[]{"count"});
    }

    /**
     * Joins the arrays left to right through ReportHelper.concat; a single array comes back
     * unchanged.
     */
    private String[] concat(String[]... arrays) {
        if (arrays.length == 0) {
            return new String[0];
        }
        String[] result = arrays[0];
        for (int i = 1; i < arrays.length; i++) {
            result = ReportHelper.concat(result, arrays[i]);
        }
        return result;
    }

    /**
     * Builds the sort keys. Example with dimension "counterparty": [counterparty_order, org,
     * protecttypeid, combined_order, biztypeid, dir_order, lv, seqno].
     */
    private String[] getOrderBy(Map<String, Object> paramMap) {
        List<String> unchosenOrderColumns = new ArrayList<>(3);
        unchosenOrderColumns.add("org");
        unchosenOrderColumns.add("protecttypeid");
        String dimension_filter = (String) paramMap.get("dimension_filter");
        String[] dimensions = dimension_filter.split(",");
        List<String> list = new ArrayList<>(16);
        // Dimension sort keys come first, in the order the dimensions were chosen.
        for (String column : dimensions) {
            if ("protecttype".equals(column)) {
                list.add("protecttypeid");
                unchosenOrderColumns.remove("protecttypeid");
            } else if ("biztype".equals(column)) {
                list.add("biztypeid");
            } else if ("org".equals(column)) {
                list.add("org");
                unchosenOrderColumns.remove("org");
            } else {
                list.add(column + "_order");
            }
        }
        // org and protecttypeid sort next when they are not dimensions.
        list.addAll(unchosenOrderColumns);
        list.add(COMBINED_ORDER);
        if (!dimension_filter.contains("biztype")) {
            list.add("biztypeid");
        }
        // Direction, then record level and sequence, order the records within one bill, so the
        // first record (lv 0, seqno 0) leads.
        list.add(DIR_ORDER);
        list.add("lv");
        list.add("seqno");

        return list.stream().toArray(String[]::new);
    }

    /**
     * For each chosen operation key, registers an "<op>_amt" and an "<op>_pl" column name.
     */
    private void buildBizRecordList(Map<String, Object> paramMap) {
        String bizRecordFilter = (String) paramMap.get("bizrecord_filter");
        if (EmptyUtil.isNoEmpty(bizRecordFilter)) {
            // The first comma is dropped, so ",a,b" gives a_amt and b_amt plus a_pl and b_pl.
            String[] bizRecords = bizRecordFilter.replaceFirst(",", "").split(",");
            // 业务记录操作金额默认都需要
            bizRecordAmtList.addAll(Arrays.stream(bizRecords).map(b -> b + "_amt").collect(Collectors.toList()));
            bizRecordPlList.addAll(Arrays.stream(bizRecords).map(b -> b + "_pl").collect(Collectors.toList()));
        }
    }

    /**
     * Picks the P&L columns: gain and loss columns when gainloss_filter is set, otherwise float
     * P&L columns. The filter value is unboxed, so it must not be null.
     */
    private void buildPlInfoList(Map<String, Object> paramMap) {
        boolean gainLossFilter = (Boolean) paramMap.get("gainloss_filter");
        if (gainLossFilter) {
            plInfoList.add(ForexDetailRptPlColumnEnum.GAINPLAMT.getValue());
            plInfoList.add(ForexDetailRptPlColumnEnum.GAINPLAMT_REPORT.getValue());
            plInfoList.add(ForexDetailRptPlColumnEnum.LOSSPLAMT.getValue());
            plInfoList.add(ForexDetailRptPlColumnEnum.LOSSPLAMT_REPORT.getValue());
        } else {
            plInfoList.add(ForexDetailRptPlColumnEnum.FLOATPLAMT.getValue());
            plInfoList.add(ForexDetailRptPlColumnEnum.FLOATPLAMT_REPORT.getValue());
        }
        // The period P&L and total P&L report columns are added in both cases.
        plInfoList.add(ForexDetailRptPlColumnEnum.PLAMT_REPORT.getValue());
        plInfoList.add(ForexDetailRptPlColumnEnum.TOTALPLAMT_REPORT.getValue());
    }

    /**
     * Queries spot, forward and option bills with the shared base filter, the protect type and
     * business type filter, and the combination trade exclusion.
     */
    private DataSet queryForexData(Map<String, Object> paramMap) {
        QFilter forexFilter = buildForexBaseFilter(paramMap);
        // 查询外汇即期、远期和期权
        buildQueryFilterByForex(paramMap, forexFilter);
        // 剔除组合交易中的单据
        buildForexFilterByWipeCom(paramMap, forexFilter);
        // The extra requested fields lead the select, and TM_FOREX_FIELDS starts with a comma to
        // follow them.
        String selectField = String.join(",", getSelectFields(paramMap));
        return QueryServiceHelper.queryDataSet("tm_forex_info", "tm_forex_forward",
                selectField + TM_FOREX_FIELDS, forexFilter.toArray(), null);
    }

    /**
     * Adds swap rows as separate near and far legs, with columns aligned to the forex rows, unless
     * the protect type filter excludes swaps.
     */
    private DataSet unionSwapsData(DataSet forexData, Map<String, Object> paramMap) {
        DynamicObjectCollection protectTypes = (DynamicObjectCollection) paramMap.get("protecttype_filter");
        // An empty protect type filter counts as all products, so swaps are queried.
        if (EmptyUtil.isNoEmpty(protectTypes)) {
            Set<Long> typeNum = protectTypes.stream()
                    .filter(f -> ProductTypeEnum.FOREXSWAPS.getId().equals(String.valueOf(f.getLong("id"))))
                    .map(s -> s.getLong("id")).collect(Collectors.toSet());
            // 无掉期的情况下
            if (typeNum.size() == 0) {
                isContainsForexSwaps = false;
                return forexData;
            }
        }
        // Swaps carry contracts, so the contract column is shown whenever swaps are queried.
        isContainsForexSwaps = true;
        isShowContract = true;
        QFilter swapsFilter = buildForexBaseFilter(paramMap);
        // 查询外汇掉期
        buildQueryFilterBySwaps(paramMap, swapsFilter);
        buildForexFilterByWipeCom(paramMap, swapsFilter);
        String selectField = String.join(",", getSelectFields(paramMap));
        DataSet nearDataSet = QueryServiceHelper.queryDataSet("tm_swaps_info", "tm_forex_swaps",
                selectField + TM_SWAPS_FIELDS, swapsFilter.toArray(), null);
        // The near leg counts as spot for SpotToSpot and SpotToFwd swaps.
        nearDataSet = nearDataSet.addField("case when swaptype = 'SpotToSpot' or swaptype = 'SpotToFwd' then 1 else 0 "
                + "end", "spotflag");
        // The far leg copies the near leg with buy and sell swapped for both business type and
        // trade direction, takes the far amount and far settle date, and is tagged 'isfar'. For
        // example, a near 'buy' leg gets a 'sell' far leg.
        DataSet farDataSet = nearDataSet.copy().updateFields(new String[]{"biztype", "tradedirect", "amount", "settledate", "dir"},
                new String[]{
                        "case when biztype = 'buy' then 'sell' when biztype = 'sell' then 'buy' else 'diff' end",
                        "case when tradedirect = 'buy' then 'sell' when tradedirect = 'sell' then 'buy' else '' end",
                        "buyamount_far", "settledate_far", "'isfar'"
                });
        // The far leg counts as spot only for SpotToSpot.
        farDataSet = farDataSet.updateField("spotflag", "case when swaptype = 'SpotToSpot' then 1 else 0 end");
        DataSet swapsData = nearDataSet.union(farDataSet).removeFields(new String[]{"settledate_far"});
        // Spot legs are dropped unless swaps_filter asks for them.
        if (!(Boolean) paramMap.get("swaps_filter")) {
            swapsData = swapsData.filter("spotflag != 1");
        }
        // The business type filter is applied again after the flip. buildQueryFilterBySwaps
        // widened the query to both types so that the opposite far legs could be built.
        String bizType = (String) paramMap.get("biztype_filter");
        if (EmptyUtil.isNoEmpty(bizType)) {
            String[] bizTypeArray = bizType.replaceFirst(",", "").split(",");
            String join = String.join("','", bizTypeArray);
            swapsData = swapsData.filter("biztype in ('" + join + "')");
        }
        // As with trade direction, only a single chosen swap direction restricts the rows.
        String dirFilter = (String) paramMap.get("dir_filter");
        if (EmptyUtil.isNoEmpty(dirFilter)) {
            String[] dirArray = dirFilter.replaceFirst(",", "").split(",");
            int len = dirArray.length;
            if (len == 1) {
                swapsData = swapsData.filter(String.format("dir='%s'", dirArray[0]));
            }
        }
        // The column list mirrors the aliases of TM_FOREX_FIELDS in the same order, so the union
        // lines up columns with the forex rows.
        return forexData.union(
                swapsData.select(selectField + ",orgtext,id,pair,amount,settledelay,billstatus,bizdate,protecttype.number,"
                        + "protecttype.name,dir,billno,counterparty,settledate,settledate_end,"
                        + "tradedirect,tradetype,fxquote,currency,currencytext"));
    }


    /**
     * Loads the business records of every queried trade. Trades dropped later lose their records
     * in the join with filtered rows in dealBizRecordDataSet.
     */
    private DataSet queryBizRecordData(DataSet forexData) {
        Set<Long> dataSetIds = getDataSetIds(forexData);
        QFilter qFilter = new QFilter("tradebillid", "in", dataSetIds);
        return QueryServiceHelper.queryDataSet("tm_bizrecord_data", "tm_bizrecord", BIZ_RECORD_FIELDS,
                qFilter.toArray(),
                null);
    }

    /**
     * Turns each trade leg into one row per business record, with period operation amounts,
     * business amount and remaining amount, then adds report-currency values.
     */
    private DataSet dealBizRecordDataSet(DataSet processedForexData, DataSet bizRecordData, Map<String, Object> paramMap) {
        // 查询业务记录的源业务单据字段
        Set<Long> ids = getSrcBizBillIds(bizRecordData.copy());
        // Source business bills supply the operation date and the expiry dates; for date-range
        // bills, the range start and end are used.
        DataSet bizBillDataSet = QueryServiceHelper.queryDataSet("tm_businessbill_info", "tm_businessbill",
                "id as srcbizbill,bizdate as bizbillopdate,case when isdaterange='1' then expired_start else expireddate end as expireddate,case when isdaterange='1' then expired_end else null end as expired_end",
                new QFilter("id", "in", ids).toArray(), null);
        // A left join keeps business records without a source bill; their dates stay null.
        bizRecordData = bizRecordData.leftJoin(bizBillDataSet).on("srcbizbill", "srcbizbill").select(new String[]{
                "bizrecordid", "srcbizbill", "exrate", "lv", "seqno", "restamt", "contract", "tradebillid",
                "swapdir", "entryentity.bizop", "entryentity.opdate", "amount", "bizbillopdate", "expireddate", "expired_end"
        }).finish();
        String currUnit = (String) paramMap.get("amtunit_filter");
        String unit = ReportHelper.getUnit(currUnit);
        List<String> reportCurrencyAmtFields = new ArrayList<>(8);
        List<String> reportCurrencyAmtExpressions = new ArrayList<>(8);
        StringBuilder bizRecordFields = new StringBuilder();
        bizRecordFields.append("bizrecordid,contract");
        // Amounts are divided by the chosen amount unit from ReportHelper.getUnit.
        bizRecordFields.append(String.format(",restamt/%s as restamt", unit));
        bizRecordFields.append(String.format(",amount/%s as amount", unit));
        bizRecordFields.append(",lv,exrate,seqno,tradebillid,swapdir,bizbillopdate,expireddate,expired_end");
        // Each chosen operation gets its amount from entries whose op is the key itself or the key
        // with "_n" or "_f", dated within the report period.
        for (String bizRecord : bizRecordAmtList) {
            // Only the part before the first '_' is used as the operation key.
            String op = bizRecord.split("_")[0];
            // 按操作日期范围取各操作的金额
            String field = String.format(
                    ",case when entryentity.bizop in ('%s','%s_n','%s_f') and to_char(entryentity.opdate, 'yyyyMMdd') >= '%s' and "
                            + "to_char"
                            + "(entryentity.opdate, 'yyyyMMdd') <= '%s' then amount/%s else 0 end as %s",
                    op, op, op, TcDateUtils.formatString(startDate, "yyyyMMdd"),
                    TcDateUtils.formatString(endDate, "yyyyMMdd"), unit, bizRecord);
            bizRecordFields.append(field);
            reportCurrencyAmtFields.add(bizRecord + "_report");
            reportCurrencyAmtExpressions.add(bizRecord + "*rate");
        }
        // section_op_amt holds the amount of every operation entry dated within the period,
        // whatever the operation.
        String sectionOpAmt = String.format(",case when to_char"
                        + "(entryentity.opdate, 'yyyyMMdd') >= '%s' and to_char(entryentity.opdate, 'yyyyMMdd') <= '%s' then %s else 0 end as "
                        + "section_op_amt",
                TcDateUtils.formatString(startDate, "yyyyMMdd"), TcDateUtils.formatString(endDate, "yyyyMMdd"),
                String.format("amount/%s", unit));
        bizRecordFields.append(sectionOpAmt);
        // Groups the entry rows back into one row per business record.
        GroupbyDataSet groupSet = bizRecordData.select(bizRecordFields.toString()).groupBy(new String[]{
                "tradebillid", "swapdir", "bizrecordid", "contract", "lv", "seqno",
                "bizbillopdate", "expireddate", "expired_end"});
        // The exchange rate and remaining amount repeat on each entry row, so max keeps the single
        // value, while entry amounts are summed.
        groupSet.max("exrate");
        groupSet.max("restamt");
        // Summing all entry amounts gives the total amount ever operated on the record.
        groupSet.sum("amount");
        groupSet.sum("section_op_amt");
        for (String sum : bizRecordAmtList) {
            groupSet.sum(sum);
        }
        DataSet bizRecordDataSet = groupSet.finish();
        // 业务金额 = 剩余金额 + 操作金额
        bizRecordDataSet = bizRecordDataSet.addField("restamt+amount", "bizamt");
        // 业务剩余金额 = 业务金额 - 区间内的操作金额
        bizRecordDataSet = bizRecordDataSet.updateField("section_op_amt", "case when section_op_amt is null then 0 else "
                + "section_op_amt end");
        // Example: remaining 400 plus operated 600 gives bizamt 1000; if 200 of the operated
        // amount falls in the period, bizrestamt is 800.
        bizRecordDataSet = bizRecordDataSet.addField("bizamt-section_op_amt", "bizrestamt");
        String[] fields = concat(GROUPED_TRADE_FIELDS, bizRecordAmtList.toArray(new String[0]));
        fields = appendSecondaryDevFields(paramMap, fields);
        // A right join keeps every business record; records whose trade leg is not among the
        // filtered rows come through with a null id.
        processedForexData = processedForexData.rightJoin(bizRecordDataSet)
                .on("id", "tradebillid")
                .on("dir", "swapdir").select(fields).finish();
        // Drops records that belong to no remaining trade leg.
        processedForexData = processedForexData.filter("id is not null");
        // Report-currency operation amounts use the trade currency rate from forexProcess. Their
        // names are added to bizRecordAmtList so the final select and getColumns include them.
        if (!reportCurrencyAmtFields.isEmpty()) {
            processedForexData = processedForexData.addFields(reportCurrencyAmtExpressions.toArray(new String[0]),
                    reportCurrencyAmtFields.toArray(new String[0]));
            bizRecordAmtList.addAll(reportCurrencyAmtFields);
        }
        // Only the first record of a leg (lv 0, seqno 0) keeps the bill's dates and original
        // amount. Later records show their source bill's dates and a zero amount, so sums count
        // the original amount once.
        processedForexData = processedForexData.updateFields(new String[]{"bizdate", "settledate", "settledate_end", "amount",
                "amount_report"}, new String[]{"case when lv=0 and seqno=0 then bizdate else bizbillopdate end",
                "case when lv=0 and seqno=0 then settledate else expireddate end",
                "case when lv=0 and seqno=0 then settledate_end else expired_end end",
                "case when lv=0 and seqno=0 then amount else 0 end",
                "case when lv=0 and seqno=0 then amount_report else 0 end"});
        // The remaining amount is converted with the same trade currency rate.
        processedForexData = processedForexData.addField("bizrestamt*rate", "bizrestamt_report");
        return processedForexData;
    }

    /**
     * Collects the source business bill ids used for the lookup in dealBizRecordDataSet.
     */
    private Set<Long> getSrcBizBillIds(DataSet ds) {
        Set<Long> ids = new HashSet<>(16);
        for (Row row : ds) {
            ids.add(row.getLong("srcbizbill"));
        }
        return ids;
    }

    /**
     * Loads P&L entries for all remaining trades. For business records that are still open, it
     * attaches the float P&L and currency of the latest history entry up to the end date.
     */
    private DataSet queryPlInfoData(DataSet forexData, Map<String, Object> paramMap) {
        DataSet forexDataCopy = forexData.copy();
        Set<Long> tradeIds = new HashSet<>(16);
        Set<Long> bizRecordIds = new HashSet<>(16);
        // A copy is read so that forexData stays usable for the caller.
        for (Row row : forexDataCopy) {
            tradeIds.add(row.getLong("id"));
            BigDecimal bizRestAmt = row.getBigDecimal("bizrestamt");
            // Only records with a positive remaining amount get a history lookup, so closed
            // records get a null float P&L.
            if (bizRestAmt != null && bizRestAmt.compareTo(BigDecimal.ZERO) > 0) {
                bizRecordIds.add(row.getLong("bizrecordid"));
            }
        }
        // P&L entries without a business record (null or 0) are excluded, since every later join
        // keys on bizrecordid.
        QFilter qFilter = new QFilter("tradebill.id", "in", tradeIds);
        qFilter.and(new QFilter("bizrecord", "!=", 0L).and(QFilter.isNotNull("bizrecord")));
        DataSet plDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_data", "tbo_plinfo",
                PL_INFO_FIELDS, qFilter.toArray(), null);
        // 查询截止日期前的损益历史数据
        Date endDate = (Date) paramMap.get("enddate_filter");
        // History rows after the end date are ignored, so the float P&L reflects the state at the
        // end date.
        QFilter plFilter = new QFilter("bizrecord", "in", bizRecordIds).and("updatedate", "<=", endDate);
        DataSet plHistoryDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_history_data",
                "tbo_plinfo_history", "plbill,updatedate,plcurrency,plcurrency.number as plcurrencyNumber,floatplamt", plFilter.toArray(),
                "plbill,updatedate");
        // maxP takes each value from the row with the latest update date per P&L bill, giving one
        // history row per bill.
        DataSet maxDatePlDataSet =
                plHistoryDataSet.groupBy(new String[]{"plbill"}).maxP("updatedate", "plcurrency")
                        .maxP("updatedate", "plcurrencyNumber").maxP("updatedate", "floatplamt").finish();
        // 关联每条损益最新一条历史记录的币种和浮动损益
        DataSet dataSet = plDataSet.leftJoin(maxDatePlDataSet).on("id", "plbill")
                .select("id,org,tradeid,plcurrency,plcurrencyNumber,entrys.biztype,entrys.bizbillplcurrency,bizbillplcurrencynumber,entrys.plamt,entrys.bizdate,swapdir,bizrecordid"
                        .split(","), new String[]{"floatplamt"}).finish();
        return dataSet;
    }


    /**
     * Reads a copy so the passed DataSet can still be used by the caller.
     */
    private static Set<Long> getDataSetIds(DataSet dataSet) {
        DataSet fsDS = dataSet.copy();
        Set<Long> ids = new HashSet<>(16);
        for (Row row : fsDS) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Returns the requested fields that this class does not build itself; these are added to
     * queries and selects as extra fields.
     */
    private List<String> getSelectFields(Map<String, Object> paramMap) {
        // The list under "fields" is iterated without a null check.
        List<String> fields = (List<String>) paramMap.get("fields");
        Set<String> noSelectFields = new HashSet<>(23);
        noSelectFields.add("orgtext");
        noSelectFields.add("sumlevel");
        noSelectFields.add("coamtcurrency");
        noSelectFields.add("plcurrency");
        noSelectFields.add("plreportcurrency");
        noSelectFields.add("billno");
        noSelectFields.add("billstatus");
        noSelectFields.add("contract");
        noSelectFields.add("dir");
        noSelectFields.add("bizdate");
        noSelectFields.add("counterparty");
        noSelectFields.add("settledate");
        noSelectFields.add("tradedirect");
        noSelectFields.add("tradetype");
        noSelectFields.add("currency");
        noSelectFields.add("pair");
        noSelectFields.add("fxquote");
        noSelectFields.add("exrate");
        noSelectFields.add("currencytext");
        noSelectFields.add("bizamt");
        noSelectFields.add("amount");
        noSelectFields.add("amount_report");
        noSelectFields.add("bizrestamt");
        noSelectFields.add("bizrestamt_report");
        noSelectFields.add("id");
        noSelectFields.add("protecttypeid");
        List<String> selectField = new ArrayList<>(16);

        for (String field : fields) {
            if (!noSelectFields.contains(field)) {
                selectField.add(field);
            }
        }
        return selectField;
    }

    /**
     * Base filter shared by the forex and swap queries: bill status, extra filters, authorized
     * orgs, buy currencies, counterparties and bill date within the report period.
     */
    private QFilter buildForexBaseFilter(Map<String, Object> paramMap) {
        QFilter filter = new QFilter("billstatus", "in",
                new String[]{TcBillStatusEnum.SURVIVAL.getValue(), TcBillStatusEnum.FINISH.getValue()});

        appendSecondaryDevFilters(paramMap, filter);
        // 查询组织
        List<Long> orgIds = getAuthorizedOrgIds(getQueryParam());
        // The org restriction comes from getAuthorizedOrgIds, not directly from org_filter.
        filter.and("org", "in", orgIds);
        // 买入币种
        DynamicObjectCollection buyCurrencyCollection = (DynamicObjectCollection) paramMap.get("buycurrency_filter");
        if (buyCurrencyCollection != null && buyCurrencyCollection.size() > 0) {
            filter.and("currency", "in",
                    buyCurrencyCollection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        }
        // 对手方
        DynamicObjectCollection counterPartyCollection = (DynamicObjectCollection) paramMap.get("counterparty_filter");
        if (counterPartyCollection != null && counterPartyCollection.size() > 0) {
            filter.and("counterparty", "in",
                    counterPartyCollection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        }

        // endDate has no default, unlike startDate.
        filter.and(
                        "bizdate", ">=", startDate)
                .and("bizdate", "<=", endDate);
        return filter;
    }

    /**
     * Turns each non-standard "<field>_filter" parameter into a condition on "<field>". For
     * example, "region_filter" with ",a,b" becomes region in [a, b].
     */
    private void appendSecondaryDevFilters(Map<String, Object> paramMap, QFilter filter) {
        List<String> secondaryDevFilters = new ArrayList<>(2);
        for (String s : paramMap.keySet()) {
            // Keys listed in STANDARD_PRODUCT_FILTERS are handled elsewhere and are skipped here.
            if (s.contains("_filter") && !STANDARD_PRODUCT_FILTERS.contains(s)) {
                secondaryDevFilters.add(s);
            }
        }
        if (secondaryDevFilters.size() > 0) {
            for (String s : secondaryDevFilters) {
                String qcp = "in";
                // Strips the seven characters of "_filter" from the end of the key.
                String field = s.substring(0, s.length() - 7);
                Object v = paramMap.get(s);
                if (EmptyUtil.isEmpty(v)) {
                    continue;
                }
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                if (v instanceof DynamicObjectCollection) {
                    v = ((DynamicObjectCollection) v).stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                }
                // A string with a comma is split after its first comma is dropped and compared
                // with "in"; a string without a comma uses "=". Other value types keep "in".
                if (v instanceof String) {
                    if (((String) v).contains(",")) {
                        v = ((String) v).replaceFirst(",", "").split(",");
                    } else {
                        qcp = "=";
                    }
                }
                filter.and(field, qcp, v);
            }
        }
    }

    /**
     * Restricts the forex query to the chosen non-swap protect types, or to spot, forward and
     * option when none are chosen, and records which products are present.
     */
    private void buildQueryFilterByForex(Map<String, Object> paramMap, QFilter filter) {
        DynamicObjectCollection protectTypes = (DynamicObjectCollection) paramMap.get("protecttype_filter");
        Set<Long> typeNum = new HashSet<>(4);
        // Swap types are removed here because swaps come from their own query.
        if (EmptyUtil.isNoEmpty(protectTypes)) {
            typeNum = protectTypes.stream()
                    .filter(f -> !ProductTypeEnum.FOREXSWAPS.getId().equals(String.valueOf(f.getLong("id"))))
                    .map(s -> s.getLong("id")).collect(Collectors.toSet());
        } else {
            // 三种产品
            typeNum.add(Long.parseLong(ProductTypeEnum.FOREXSPOT.getId()));
            typeNum.add(Long.parseLong(ProductTypeEnum.FOREXFORWARD.getId()));
            typeNum.add(Long.parseLong(ProductTypeEnum.FOREXOPTION.getId()));
        }
        // These flags are read in getColumns.
        isContainsForexOptions = typeNum.contains(Long.parseLong(ProductTypeEnum.FOREXOPTION.getId()));
        // Only forwards count at this point; unionSwapsData turns this on when swaps are queried.
        isShowContract = typeNum.contains(Long.parseLong(ProductTypeEnum.FOREXFORWARD.getId()));
        filter.and("protecttype.id", "in", typeNum);
        // 业务类型筛选
        String bizType = (String) paramMap.get("biztype_filter");
        if (EmptyUtil.isNoEmpty(bizType)) {
            String[] bizTypeArray = bizType.replaceFirst(",", "").split(",");
            filter.and("biztype", "in", Arrays.stream(bizTypeArray).collect(Collectors.toSet()));
        }
    }

    /**
     * Limits the swap query to the swap protect type and to the chosen business types, widened as
     * the comment below explains.
     */
    private void buildQueryFilterBySwaps(Map<String, Object> paramMap, QFilter filter) {
        filter.and("protecttype.id", "=", Long.parseLong(ProductTypeEnum.FOREXSWAPS.getId()));
        // 业务类型筛选
        String bizType = (String) paramMap.get("biztype_filter");
        // For example, ",buy" queries buy and sell swaps; unionSwapsData then keeps near buy legs
        // and the buy far legs of sell swaps.
        if (EmptyUtil.isNoEmpty(bizType)) {
            String[] bizTypeArray = bizType.replaceFirst(",", "").split(",");
            Set<String> bizTypeSet = Arrays.stream(bizTypeArray).collect(Collectors.toSet());
            // 掉期远端的业务类型与近端相反，买入和卖出需成对查询
            if (bizType.contains("buy") && !bizType.contains("sell")) {
                bizTypeSet.add("sell");
            }
            if (!bizType.contains("buy") && bizType.contains("sell")) {
                bizTypeSet.add("buy");
            }
            filter.and("biztype", "in", bizTypeSet);
        }
    }

    /**
     * When wipecom_filter is set, excludes trades that belong to audited combination trades or
     * option combinations.
     */
    private void buildForexFilterByWipeCom(Map<String, Object> paramMap, QFilter forexFilter) {
        boolean wipecomFilter = (Boolean) paramMap.get("wipecom_filter");
        if (!wipecomFilter) {
            return;
        }
        // The same audit status and audit date condition is applied to both combination queries.
        QFilter filter = new QFilter("billstatus", "=", TcBillStatusEnum.AUDIT.getValue());
        // Adding one day with a strict "<" includes the whole end day.
        filter.and("auditdate", "<", TcDateUtils.getNextDay(endDate, 1)).and("auditdate", ">=", startDate);
        Set<Long> idSet = new HashSet<>(16);
        DynamicObject[] combtrades = TmcDataServiceHelper.load("tm_combtrade",
                "billno,entryentity,entryentity.tradebill", filter.toArray());
        if (EmptyUtil.isNoEmpty(combtrades)) {
            for (DynamicObject combtrade : combtrades) {
                DynamicObjectCollection entryentity = combtrade.getDynamicObjectCollection("entryentity");
                Set<Long> collect = entryentity.stream().map(e -> e.getLong("tradebill")).collect(Collectors.toSet());
                idSet.addAll(collect);
            }
        }
        // Option combination entries reference their trades through "entrys.tradeno".
        DynamicObjectCollection optioncombs = QueryServiceHelper.query("tm_optioncomb", "billno,entrys,entrys.tradeno",
                filter.toArray());
        Set<Long> opIdSet = optioncombs.stream().map(e -> e.getLong("entrys.tradeno")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(opIdSet)) {
            idSet.addAll(opIdSet);
        }
        // An empty set adds no condition.
        if (idSet.size() > 0) {
            forexFilter.and("id", "not in", idSet);
        }
    }

    /**
     * Converts trade amounts to the report currency, turns protect type and business type into
     * numeric rank columns for sorting, and tags each row with the report currency id.
     */
    private DataSet forexProcess(DataSet forexData, Map<String, Object> paramMap) {
        DynamicObject currency = (DynamicObject) paramMap.get("coamtcurrency_filter");
        DynamicObject forexQuote = (DynamicObject) paramMap.get("fquote_filter");
        String currUnit = (String) paramMap.get("amtunit_filter");
        String unit = ReportHelper.getUnit(currUnit);
        // Rates are looked up per trade currency against the coamtcurrency filter as of the end
        // date.
        DataSet exchgRateDataSet = ReportHelper.calRateDataSet(currencyIds, rateList, forexData, forexQuote, currency,
                Collections.singletonList("currency"), Collections.singletonList("currencytext"), endDate, tipPairs);
        // protecttypeid ranks spot 1, forward 2, swap 3 and others 4; biztypeid ranks buy 1, sell
        // 2, diff 3 and others 4. For example, with a unit divisor of 10000 and a rate of 7, an
        // amount of 1000000 becomes 100 with an amount_report of 700.
        String[] selectField =
                new String[]{"id", "org", "orgtext", "protecttype.name as protecttype", "biztype", "rate",
                        "case when protecttype.number = '01FOREXSPOT' then 1 when protecttype.number = '02FOREXFORWARD' then "
                                + "2 "
                                + "when protecttype.number = '03FOREXSWAPS' then 3 else 4 end as protecttypeid",
                        "case when biztype = 'buy' then 1 when biztype = 'sell' then 2 when biztype = 'diff' then "
                                + "3 else "
                                + "4 end as biztypeid", "billstatus", "bizdate", "dir", "billno", "pair", "counterparty",
                        "settledate", "settledate_end", "tradedirect", "tradetype", "fxquote", "currency", "currencytext",
                        String.format("amount/%s as amount", unit), String.format("amount*rate/%s as amount_report", unit)};
        selectField = appendSecondaryDevFields(paramMap, selectField);
        // A left join keeps trades without a rate; their rate and amount_report stay null.
        DataSet finish = forexData.leftJoin(exchgRateDataSet).on("currency", "currency").select(selectField).finish();
        // The currency filter is read without a null check.
        finish = finish.addField(currency.getString("id"), "coamtcurrency");
        return finish;
    }

    /**
     * Prepends requested extra fields that the given select does not already produce, either by
     * name or by alias.
     */
    private String[] appendSecondaryDevFields(Map<String, Object> paramMap, String[] selectFields) {
        List<String> secondaryDevFields = new ArrayList<>(2);
        List<String> fields = getSelectFields(paramMap);
        for (String field : fields) {
            if (!contains(selectFields, field)) {
                secondaryDevFields.add(field);
            }
        }
        if (secondaryDevFields.size() > 0) {
            // Extra fields go in front of the existing select.
            selectFields = ReportHelper.concat(secondaryDevFields.stream().toArray(String[]::new), selectFields);
        }
        return selectFields;
    }

    /**
     * Checks whether a select entry yields the field, matching the alias after " as " when there
     * is one. For example, "amount/100 as amount" matches "amount".
     */
    private boolean contains(String[] selectFields, String field) {
        for (String s : selectFields) {
            // For an entry with an alias, only the alias is compared, not the expression before
            // it.
            if (s.contains(" as ")) {
                String[] ss = s.split(" as ");
                if (ss[1].trim().equals(field)) {
                    return true;
                }
            } else if (s.equals(field)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Converts P&L to the report P&L currency. The float P&L of the latest history entry uses its
     * own currency rate, while entry P&L in the period uses the entry currency rate. Results are
     * grouped per trade leg and business record.
     */
    private DataSet plProcess(DataSet originalPlDataSet, Map<String, Object> paramMap) {
        DynamicObject currency = (DynamicObject) paramMap.get("plcurrency_filter");
        DynamicObject forexQuote = (DynamicObject) paramMap.get("fquote_filter");
        String currUnit = (String) paramMap.get("amtunit_filter");
        String unit = ReportHelper.getUnit(currUnit);
        // Rates are needed for both the history currency and the entry currency, so both are
        // passed.
        DataSet exchgRateDataSet = ReportHelper.calRateDataSet(plCurrencyIds, plRateList, originalPlDataSet, forexQuote, currency,
                Arrays.asList("plcurrency", "entrys.bizbillplcurrency"),
                Arrays.asList("plcurrencyNumber", "bizbillplcurrencynumber"), endDate, tipPairs);
        // A missing quotation for any pair stops the report with the pairs listed.
        if (!EmptyUtil.isEmpty(tipPairs)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                            "ForwRateAgreeListRpt_0", "tmc-tm-report", new Object[0]),
                            String.join("、", tipPairs), forexQuote.getString("number")));
        }
        // The float P&L is split by sign. For example, -50 gives a gainplamt of 0 and a lossplamt
        // of -50, and plamt counts only entries dated within the period.
        String[] selectField = new String[]{"id", "tradeid", "org", "plcurrency", "swapdir", "rate as floatplexrate",
                "bizrecordid",
                "entrys.bizbillplcurrency", "bizbillplcurrencynumber", String.format("floatplamt/%s as floatplamt", unit),
                String.format("case when floatplamt > 0 then floatplamt/%s else 0 end as gainplamt", unit),
                String.format("case when floatplamt < 0 then floatplamt/%s else 0 end as lossplamt", unit),
                String.format(
                        "case when to_char(entrys.bizdate, 'yyyyMMdd') >= '%s' and to_char(entrys.bizdate, 'yyyyMMdd') <= '%s' then "
                                + "%s else"
                                + " 0 "
                                + "end "
                                + "as "
                                + "plamt",
                        TcDateUtils.formatString(startDate, "yyyyMMdd"), TcDateUtils.formatString(endDate, "yyyyMMdd"),
                        String.format("entrys.plamt/%s", unit))};
        // floatplexrate comes from the history currency.
        DataSet plDataSet =
                originalPlDataSet.copy().leftJoin(exchgRateDataSet.distinct()).on("plcurrency", "currency").select(selectField).finish();
        // plexrate comes from the entry currency, so each entry is converted at its own rate.
        plDataSet = plDataSet.leftJoin(exchgRateDataSet.distinct()).on("entrys.bizbillplcurrency", "currency").select(plDataSet.getRowMeta().getFieldNames(), new String[]{
                "rate as plexrate"}).finish();
        plDataSet = plDataSet.addField("plamt*plexrate", ForexDetailRptPlColumnEnum.PLAMT_REPORT.getValue());
        // The float values repeat on every entry row of a P&L bill, so max keeps one value, while
        // the period P&L is summed across entries. The total adds the float and period report
        // amounts.
        DataSet plInfoGroup = plDataSet.groupBy(new String[]{"tradeid", "org", "bizrecordid", "swapdir", "plcurrency"})
                .max("floatplexrate")
                .max(ForexDetailRptPlColumnEnum.FLOATPLAMT.getValue()).max(ForexDetailRptPlColumnEnum.GAINPLAMT.getValue())
                .max(ForexDetailRptPlColumnEnum.LOSSPLAMT.getValue()).sum(ForexDetailRptPlColumnEnum.PLAMT_REPORT.getValue()).finish()
                .addFields(new String[]{"floatplamt*floatplexrate", "gainplamt*floatplexrate", "lossplamt*floatplexrate"}, new String[]{
                        ForexDetailRptPlColumnEnum.FLOATPLAMT_REPORT.getValue(), ForexDetailRptPlColumnEnum.GAINPLAMT_REPORT.getValue(),
                        ForexDetailRptPlColumnEnum.LOSSPLAMT_REPORT.getValue()})
                .addField("case when floatplamt_report = null then 0 else floatplamt_report end+case when plamt_report = null then 0 else plamt_report end", ForexDetailRptPlColumnEnum.TOTALPLAMT_REPORT.getValue());
        // Per-operation P&L is computed only when operations were chosen in bizrecord_filter.
        if (bizRecordPlList.size() > 0) {
            DataSet distinct = exchgRateDataSet.distinct();
            plInfoGroup = dealBizRecordPlDataSet(plInfoGroup.copy(), originalPlDataSet, distinct, paramMap);
        }
        return plInfoGroup;
    }

    /**
     * Adds the report-currency P&L per chosen operation to each business record and swaps
     * bizRecordPlList over to the new report column names.
     */
    private DataSet dealBizRecordPlDataSet(DataSet plInfoGroup, DataSet originalPlDataSet, DataSet exchgRateDataSet,
                                           Map<String, Object> paramMap) {
        String currUnit = (String) paramMap.get("amtunit_filter");
        String unit = ReportHelper.getUnit(currUnit);
        StringBuilder plFields = new StringBuilder();
        // 使用 ';' 作为分割标记，因为字段表达式中含有 ','
        plFields.append("tradeid;swapdir;rate;bizrecordid;entrys.bizbillplcurrency");
        // Each operation takes the P&L of entries whose business type is the key itself or the key
        // with "_n" or "_f", dated within the period.
        for (String bizRecord : bizRecordPlList) {
            String op = bizRecord.split("_")[0];
            String field = String.format(
                    ";case when entrys.biztype in ('%s','%s_n','%s_f') and to_char(entrys.bizdate, "
                            + "'yyyyMMdd') >= '%s' and to_char(entrys.bizdate, 'yyyyMMdd') <= '%s' then entrys.plamt/%s else 0 end as %s",
                    op, op, op, TcDateUtils.formatString(startDate, "yyyyMMdd"),
                    TcDateUtils.formatString(endDate, "yyyyMMdd"), unit, bizRecord);
            plFields.append(field);
        }
        // Grouping by entry currency keeps different rates apart before conversion.
        GroupbyDataSet groupSet = originalPlDataSet.leftJoin(exchgRateDataSet)
                .on("entrys.bizbillplcurrency", "currency")
                .select(plFields.toString().split(";")).finish().groupBy(new String[]{"tradeid", "bizrecordid", "swapdir",
                        "entrys.bizbillplcurrency"});
        // All rows in a group share one currency, so max returns that rate.
        groupSet.max("rate");
        String[] reportCurrencyAmtExpressions = new String[bizRecordPlList.size()];
        String[] reportCurrencyAmtFields = new String[bizRecordPlList.size()];
        for (int i = 0; i < bizRecordPlList.size(); i++) {
            String column = bizRecordPlList.get(i);
            groupSet.sum(column);
            reportCurrencyAmtExpressions[i] = column + "*rate";
            reportCurrencyAmtFields[i] = column + "_report";
        }
        DataSet finish = groupSet.finish();
        // Example: a record with operation P&L of 10 in a currency with rate 7 and 5 in a currency
        // with rate 1 gives report values 70 and 5.
        DataSet bizRecordPlDataSet = finish.addFields(reportCurrencyAmtExpressions, reportCurrencyAmtFields);
        // The currency groups are then summed per business record; for the example above this
        // gives 75.
        GroupbyDataSet groupbyDataSet = bizRecordPlDataSet.groupBy(new String[]{"bizrecordid"});
        for (String field : reportCurrencyAmtFields) {
            groupbyDataSet.sum(field);
        }
        DataSet ds = groupbyDataSet.finish();
        // From here on only the report-currency names exist, and they are used by the final select
        // in queryDataSet.
        bizRecordPlList.clear();
        bizRecordPlList.addAll(Arrays.stream(reportCurrencyAmtFields).collect(Collectors.toList()));
        String[] fields = concat(GROUPED_PL_INFO_FIELDS, reportCurrencyAmtFields, plInfoList.toArray(new String[0]));
        // A left join keeps P&L groups without operation P&L.
        return plInfoGroup.leftJoin(ds).on("bizrecordid", "bizrecordid").select(fields).finish();
    }


    /**
     * Adds the P&L and operation column groups, drops the columns of products that were not
     * queried, and moves the dimension columns to the front in the chosen order.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        // Only "_report" names create columns; a matching original-currency name turns the entry
        // into a group of two columns.
        for (String key : plInfoList) {
            if (!key.contains("_report")) {
                continue;
            }
            // For example, "floatplamt_report" has the base "floatplamt". "plamt_report" has the
            // base "plamt", which is not in the list, so it becomes a single report column.
            String prop = key.split("_report")[0];
            if (plInfoList.contains(prop)) {
                // The original amount is formatted by the row's plcurrency, and the report amount
                // by the plreportcurrency column added in reDealResultDataSet.
                ReportColumnGroup columnGroup = newReportColumnGroup(prop + "_group",
                        new LocaleString(ForexDetailRptPlColumnEnum.getName(prop)));
                ReportColumn column =
                        newReportColumn(prop, "plcurrency",
                                new LocaleString(ResManager.loadKDString("原币", "ForexPlDetailListRpt_2", "tmc-tm-report", new Object[0])));
                ReportColumn column_reportCurrency =
                        newReportColumn(prop + "_report", "plreportcurrency",
                                new LocaleString(ResManager.loadKDString("报告币", "ForexPlDetailListRpt_3", "tmc-tm-report", new Object[0])));
                columnGroup.getChildren().add(column);
                columnGroup.getChildren().add(column_reportCurrency);
                columns.add(columnGroup);
            } else {
                ReportColumn column =
                        newReportColumn(key, "plreportcurrency",
                                new LocaleString(ForexDetailRptPlColumnEnum.getName(key)));
                columns.add(column);
            }
        }
        // Only the "<op>_amt" names split into exactly two parts; the added "_report" names, and
        // any key that itself contains '_', are skipped.
        for (String bizRecordAmt : bizRecordAmtList) {
            String[] ss = bizRecordAmt.split("_");
            if (ss.length != 2) {
                continue;
            }
            ReportColumnGroup columnGroup =
                    newReportColumnGroup(bizRecordAmt + "_group",
                            new LocaleString(String.format(ResManager.loadKDString("%s", "ForexPlDetailListRpt_4", "tmc-tm-report", new Object[0]), BizOperateEnum.getName(ss[0]))));
            ReportColumn column =
                    newReportColumn(bizRecordAmt, "currency",
                            new LocaleString(String.format(ResManager.loadKDString("操作金额（原币）", "ForexPlDetailListRpt_6", "tmc-tm-report", new Object[0]))));
            ReportColumn column_reportCurrency =
                    newReportColumn(bizRecordAmt + "_report", "coamtcurrency",
                            new LocaleString(String.format(ResManager.loadKDString("操作金额（报告币）", "ForexPlDetailListRpt_7", "tmc-tm-report", new Object[0]))));
            // Refers to the "<op>_pl_report" column produced by dealBizRecordPlDataSet.
            ReportColumn pl_reportCurrency =
                    newReportColumn(ss[0] + "_pl_report", "plreportcurrency",
                            new LocaleString(String.format(ResManager.loadKDString("损益（报告币）", "ForexPlDetailListRpt_8", "tmc-tm-report", new Object[0]))));
            columnGroup.getChildren().add(column);
            columnGroup.getChildren().add(column_reportCurrency);
            columnGroup.getChildren().add(pl_reportCurrency);
            columns.add(columnGroup);
        }
        // 不含掉期直接移除业务方向
        if (!isContainsForexSwaps) {
            // Only leaf columns are matched; columns inside groups are not examined.
            columns.removeIf(column -> column instanceof  ReportColumn && ((ReportColumn) column).getFieldKey().equals("dir"));
        }
        // 不含期权移除交易类型
        if (!isContainsForexOptions) {
            columns.removeIf(column -> column instanceof  ReportColumn && ((ReportColumn) column).getFieldKey().equals("tradetype"));
        }
        // 不含远期和掉期时移除合约
        if (!isShowContract) {
            columns.removeIf(column -> column instanceof  ReportColumn && ((ReportColumn) column).getFieldKey().equals("contract"));
        }
        // Dimension columns are removed from their place and kept by key, to be inserted at the
        // front below.
        Map<String, AbstractReportColumn> dimensionReportColumnMap = new HashMap<>(3);
        Iterator<AbstractReportColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            if (column instanceof ReportColumn && dimensionColumns.contains(((ReportColumn) column).getFieldKey())) {
                dimensionReportColumnMap.put(((ReportColumn) column).getFieldKey(), column);
                iterator.remove();
            }
        }
        // Inserting at index 0 from the last dimension to the first keeps the chosen order. For
        // example, [orgtext, counterparty] inserts counterparty, then orgtext before it.
        for (int i = dimensionColumns.size() - 1; i >= 0; i--) {
            columns.add(0, dimensionReportColumnMap.get(dimensionColumns.get(i)));
        }
        return columns;
    }

    /**
     * 结构树列表公共构造方法
     */
    private ReportColumnGroup newReportColumnGroup(String fieldKey, LocaleString caption) {
        // Groups carry only a key and caption; the amount columns are added as children by the
        // caller.
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setFieldKey(fieldKey);
        reportColumnGroup.setCaption(caption);
        return reportColumnGroup;
    }

    /**
     * 树列表公共构造方法
     */
    private ReportColumn newReportColumn(String fieldKey, String currencyField, LocaleString caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        // Every column built here is an amount column that is hidden when zero.
        reportColumn.setFieldType("amount");
        reportColumn.setZeroShow(false);
        // Names the row column that holds the currency id used to format this amount.
        reportColumn.setCurrencyField(currencyField);
        reportColumn.setCaption(caption);
        return reportColumn;
    }

    /**
     * 查询有权限的组织
     */
    public List<Long> getAuthorizedOrgIds(ReportQueryParam queryParam) {
        List<Long> orgIds = new ArrayList<>(10);
        // Two paths: in org view mode, orgs come from the chosen view; otherwise they come from
        // org_filter or the user's authorized orgs, optionally narrowed for group node detail
        // queries and widened to lower orgs.
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        String queryWay = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        Object queryDetail = queryParam.getCustomParam().get("queryDetail");
        Object isGroupNode = queryParam.getCustomParam().get("isgroupnode");
        //build orgView cond
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            // If no org view is chosen, the initial empty list is returned.
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem("filter_orgview").getValue();
            if (EmptyUtil.isNoEmpty(orgView)) {
                // With no orgs chosen, the authorized orgs of the view and their subordinates are
                // used.
                orgIds = (List<Long>) queryParam.getFilter().getFilterItem("filter_org").getValue();
                if (EmptyUtil.isEmpty(orgIds)) {
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId,
                            formId, "47150e89000000ac", true, true);
                } else {
                    // Reads as: group node flag missing, or present and true. Only then are the
                    // chosen orgs widened to all their subordinates in the view.
                    if (EmptyUtil.isEmpty(isGroupNode) || EmptyUtil.isNoEmpty(isGroupNode) && (Boolean) isGroupNode) {
                        orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                    }
                }
            }
        } else {
            // Outside org view mode, the chosen orgs are used, falling back to the user's
            // authorized orgs.
            orgIds = (List<Long>) queryParam.getFilter().getFilterItem("filter_org").getValue();
            if (EmptyUtil.isEmpty(orgIds)) {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            }
            // containProp is checked first, so the item is only read when the form has it.
            boolean isIncludeLower = queryParam.getFilter().containProp("filter_isincludelower") &&
                    (Boolean) queryParam.getFilter().getFilterItem("filter_isincludelower").getValue();

            // A detail query from a group node narrows the orgs below, and both flags must be
            // true.
            boolean queryLower = isGroupNode != null && ((Boolean) isGroupNode) && queryDetail != null && ((Boolean) queryDetail);

            if (queryLower) {
                FilterItemInfo orgFilter = queryParam.getFilter().getFilterItem("org_filter");
                Object orgList = orgFilter.getValue();
                // Keeps only the orgs chosen in org_filter that are subordinate to the current org
                // list.
                if (EmptyUtil.isNoEmpty(orgList)) {
                    List<Long> selOrgIds =
                            ((DynamicObjectCollection) orgList).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    List<Long> subOrgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(8L, orgIds, true);
                    selOrgIds.retainAll(subOrgIds);
                    orgIds = selOrgIds;
                } else {
                    List<Long> allOrgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(8L, orgIds, true);
                    List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
                    // Without a chosen org, keeps the authorized orgs that are subordinate to the
                    // current list.
                    authOrgIds.retainAll(allOrgIds);
                    orgIds = authOrgIds;
                }
            }
            // When lower orgs are included, all subordinates of the resulting list are added.
            if (isIncludeLower) {
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(8L, orgIds, true);
            }
        }
        return orgIds;
    }

}
