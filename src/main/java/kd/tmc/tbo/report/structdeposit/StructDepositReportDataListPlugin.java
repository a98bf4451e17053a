/*
 * Builds a structured-deposit report of positions, profit and loss and interest, grouped by
 * organization alone, by organization and trade currency, or by organization, currency and
 * structure type. query reads the filters, loads the matching deposits from tm_structdeposit and
 * their P&L records from tbo_plinfo, left-joins them on bill number, and splits the rows by bill
 * status and by the current week, month and year. initMap then creates every report key at zero
 * and fills the name and id lookups. The buildSum methods add amounts into copies of that map,
 * converting to the report currency through a one-pair quote cache, and buildFinalData turns each
 * key into a 31-column row. Currency pairs with no quote are gathered and raised as one error
 * before any row is built.
 */
package kd.tmc.tbo.report.structdeposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class StructDepositReportDataListPlugin extends AbstractTmcTreeReportDataPlugin  {
    /**
     * Deposit fields read by query; the same list, joined with TBO_PLINFO, names the columns kept
     * after the join, so a field added here reaches allBills too.
     */
    private static final String TM_STRUCTDEPOSIT = "billno,org,org.name,org.number,currency,currency.number,structtype,bizdate,billstatus,amount";
    /**
     * P&L fields; the entrys.bizdate and entrys.plamt entry columns make the join yield one row
     * per P&L entry, which is why query drops them and applies distinct where it needs one row per
     * P&L record.
     */
    private static final String TBO_PLINFO = "id,tradebill.number,plcurrency,plcurrency.number,floatplamt,type,entrys.bizdate,entrys.plamt";
    /**
     * Organization number to name, filled by initMap and read by buildFinalData to label rows, so
     * initMap must run first.
     */
    private Map<String, String> ORG_MAP = new HashMap<>(16);
    /**
     * Currency number to name, filled by initMap for the dimensions that include currency;
     * buildFinalData reads it for the currency column.
     */
    private Map<String, String> CUR_MAP = new HashMap<>(16);
    /**
     * Currency number to id, filled alongside CUR_MAP and written by buildFinalData into the
     * originalcurrency column.
     */
    private Map<String, Long> CUR_ID_MAP = new HashMap<>(16);
    /**
     * Currency pair whose quote FQUOTE_INFO holds; calForexAmt fetches a new quote only when the
     * pair differs from this one, so this is a single-entry cache that lives as long as the plugin
     * instance.
     */
    private String CUPAIR = "";
    private ForexQuoteInfo FQUOTE_INFO = null;
    /**
     * Pairs, written trade currency/report currency, for which calForexAmt found no quote;
     * insertion order is kept so the error message lists them in the order met, and query throws
     * if the set is not empty after the report-currency sums.
     */
    private final LinkedHashSet<String> tipPairs = new LinkedHashSet<>(16);

    /**
     * Subtotal label; it is both the suffix of the subtotal keys built by initMap and the buildSum
     * methods and the text buildFinalData looks for with contains, so all of them must get the
     * same string.
     */
    private String getCountFlag() {
        return ResManager.loadKDString("小计", "StructDepositReportDataListPlugin_0", "tmc-tm-report", new Object[0]);
    }

    /**
     * Label used both as the grand-total key and as that row's text.
     */
    private String getTotalFlag() {
        return ResManager.loadKDString("总计", "StructDepositReportDataListPlugin_1", "tmc-tm-report", new Object[0]);
    }

    /**
     * Not used for data: the report reads its rows through query below.
     */
    @Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * Runs the whole report for one request. All report-currency sums must be built before the
     * tipPairs check, since calForexAmt only records a missing quote and returns zero for it. Sums
     * for keys that initMap did not create are never reported, and the name maps filled by initMap
     * are needed later by buildFinalData.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        List<Long> orgIds = getQueryOrgIds(reportQueryParam);
        Map<Object, DynamicObject> orgMap = TmcDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
        Collection<DynamicObject> orgColl = orgMap.values();
        DynamicObjectCollection tradCurColl = (DynamicObjectCollection) this.getFilterValue("filter_tradcurrency", reportQueryParam);
        Object structString = this.getFilterValue("filter_structtype", reportQueryParam);
        String[] structArray;
        if (EmptyUtil.isNoEmpty(structString)) {
            // The value starts with a separator, so the first comma is removed before splitting;
            // for example ",break,total," becomes {break, total}, since split drops the trailing
            // empty string.
            structArray = structString.toString().replaceFirst(",", "").split(",");
        } else {
            // With no structure type chosen, both known types are queried and, under the type
            // dimension, both get keys.
            structArray = new String[]{"break", "total"};
        }
        DynamicObject conCurrency = (DynamicObject) this.getFilterValue("filter_contcurrency", reportQueryParam);
        DynamicObject plCurrency = (DynamicObject) this.getFilterValue("filter_plcurrency", reportQueryParam);
        DynamicObject forexQuote = (DynamicObject) this.getFilterValue("filter_forexquote", reportQueryParam);
        String dimension = (String) this.getFilterValue("filter_dimension", reportQueryParam);
        // Divisor for every amount column; an unrecognised unit code yields one.
        BigDecimal curUnit = getAmtUnit((String) this.getFilterValue("filter_currencyunit", reportQueryParam));
        String timeSection = (String) this.getFilterValue("filter_timesection", reportQueryParam);

        QFilter structFilter = buildStructFilter(orgIds, tradCurColl, structArray);
        // Ordering by org, currency and structure type keeps rows with the same trade currency
        // together within an org, so calForexAmt's one-pair cache is reused on consecutive rows.
        DataSet structBills = QueryServiceHelper.queryDataSet("tm_structdeposit_key", "tm_structdeposit", TM_STRUCTDEPOSIT, new QFilter[]{structFilter}, "org.id,currency.id,structtype");
        // Separate copies are taken before the loop below iterates structBills, so the join and
        // the status filters each work on their own dataset.
        DataSet structBills2 = structBills.copy();
        DataSet depositBills = structBills.copy();
        Set<String> billnos = new HashSet<>(16);
        for (Row structBill : structBills) {
            billnos.add(structBill.getString("billno"));
        }
        // P&L records are limited to those pointing at the deposits just found, matched by bill
        // number.
        QFilter billnoFilter = new QFilter("tradebill.number", "in", billnos);
        DataSet plbills = QueryServiceHelper.queryDataSet("tbo_plinfo_key", "tbo_plinfo", TBO_PLINFO, new QFilter[]{billnoFilter}, "tradebill");

        // A left join keeps deposits with no P&L record, with null P&L fields; a deposit with
        // several P&L entries appears once per entry, which is why positions are summed from
        // depositBills and not from this dataset.
        DataSet allBills = structBills2.join(plbills, JoinType.LEFT).on("billno", "tradebill.number")
                .select(TM_STRUCTDEPOSIT.concat(",").concat(TBO_PLINFO).split(","))
                .finish();
        Date currentDate = TcDateUtils.getCurrentDate();
        Date firstDayOfWeek = TcDateUtils.getFirstDayOfWeek(currentDate);
        // The date filter is inclusive, so the week ends on Sunday, the day before next Monday.
        Date lastDayOfWeek = TcDateUtils.getNextDay(TcDateUtils.getNextWeekMonday(currentDate), -1);

        Date firstDayOfMonth = TcDateUtils.getFirstDayOfCurMonth();
        Date lastDayOfMonth = TcDateUtils.getLastDayOfCurMonth();

        Date firstDayOfYear = TcDateUtils.getFirstDayOfCurYear();
        Date lastDayOfYear = TcDateUtils.getLastDayOfCurYear();

        // Current position, floating P&L and interest use status D only. The week, month and year
        // positions also include status E. Positions count each deposit once, floating P&L and
        // interest each P&L record once, whatever the number of P&L entries.
        DataSet DBills =  depositBills.copy().filter("billstatus = 'D'");
        // Week, month and year positions are deposits in status D or E whose deposit bizdate falls
        // in the period; each period filters its own copy.
        DataSet DEBills = depositBills.copy().filter("billstatus = 'D'or billstatus = 'E'");
        DataSet DPlBills = allBills.copy().filter("billstatus = 'D'").removeFields(new String[]{"entrys.bizdate", "entrys.plamt"}).distinct();
        DataSet weekBills = filterStructDataBills(DEBills,firstDayOfWeek,lastDayOfWeek);
        DataSet monBills = filterStructDataBills(DEBills,firstDayOfMonth,lastDayOfMonth);
        DataSet yearBills = filterStructDataBills(DEBills,firstDayOfYear,lastDayOfYear);

        DataSet  floatBills = DPlBills.copy().filter("type != 'AC'");
        DataSet  interBills = DPlBills.copy().filter("type = 'AC'");
        // Period P&L comes from allBills with no bill-status filter and is selected by the P&L
        // entry date, so each entry dated in the period adds its plamt once.
        DataSet  weekPlBills = filterPlDataBills(allBills,firstDayOfWeek,lastDayOfWeek);
        DataSet  monPlBills = filterPlDataBills(allBills,firstDayOfMonth,lastDayOfMonth);
        DataSet  plCountBills = filterPlDataBills(allBills,firstDayOfYear,lastDayOfYear);

        List<DynamicObject> tradCurList = new ArrayList<>(16);
        // With no trade-currency filter, the currencies are the distinct currency ids of the
        // joined rows, each loaded from the currency cache; with no rows the list is empty and
        // only org, subtotal and total keys are made.
        if (EmptyUtil.isEmpty(tradCurColl)){
            DataSet allBillsCopy = allBills.copy();
            List<Long> curIds =new ArrayList<>(16);
            for (Row row : allBillsCopy) {
                if (!curIds.contains(row.getLong("currency"))){
                    curIds.add(row.getLong("currency"));
                }
            }
            curIds.forEach(curId -> {
                tradCurList.add(BusinessDataServiceHelper.loadSingleFromCache(curId,"bd_currency"));
            });
        }else {
            tradCurColl.forEach(t -> {
                tradCurList.add(t);
            });
        }
        // Every sum map starts as a copy of this map, so each holds every key, at zero where no
        // row matched; that is what lets buildFinalData call get and divide without null checks.
        Map<String, BigDecimal> map = initMap(dimension, orgColl, tradCurList,structArray);

        //按报告货币计算汇总值
        Map<String, BigDecimal> DSumMap = buildSumAmtReportMap(map, DBills.copy(), conCurrency, dimension,"amount", forexQuote);
        Map<String, BigDecimal> weekSumMap = buildSumAmtReportMap(map, weekBills.copy(), conCurrency, dimension,"amount", forexQuote);
        Map<String, BigDecimal> monSumMap = buildSumAmtReportMap(map, monBills.copy(), conCurrency, dimension,"amount", forexQuote);
        Map<String, BigDecimal> yearSumMap = buildSumAmtReportMap(map, yearBills.copy(), conCurrency, dimension,"amount", forexQuote);

        // P&L sums are converted into the P&L currency filter, positions into the contract
        // currency; floating P&L and interest read the record-level floatplamt, period P&L the
        // entry-level plamt.
        Map<String, BigDecimal> floatPlSumMap = buildSumAmtReportMap(map, floatBills.copy(), plCurrency, dimension,"floatplamt", forexQuote);
        Map<String, BigDecimal> weekPlSumMap = buildSumAmtReportMap(map, weekPlBills.copy(), plCurrency, dimension,"entrys.plamt", forexQuote);
        Map<String, BigDecimal> monPlSumMap = buildSumAmtReportMap(map, monPlBills.copy(), plCurrency, dimension,"entrys.plamt", forexQuote);
        Map<String, BigDecimal> yearPlSumMap = buildSumAmtReportMap(map, plCountBills.copy(), plCurrency, dimension,"entrys.plamt", forexQuote);
        Map<String, BigDecimal> interPlSumMap = buildSumAmtReportMap(map, interBills.copy(), plCurrency, dimension,"floatplamt", forexQuote);


        // Raised after all report-currency sums so one message lists every pair lacking a quote,
        // joined with the Chinese enumeration comma, together with the selected forex quote's
        // number.
        if (!EmptyUtil.isEmpty(tipPairs)) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                    "ForwRateAgreeListRpt_0", "tmc-tm-report", new Object[0]),
                    String.join("、", tipPairs), forexQuote.getString("number")));
        }
        //明细币值
        Map<String, BigDecimal> DSumOriginalMap = null;
        Map<String, BigDecimal> weekSumOriginalMap = null;
        Map<String, BigDecimal> monSumOriginalMap = null;
        Map<String, BigDecimal> yearSumOriginalMap = null;
        Map<String, BigDecimal> floatPlSumOriginalMap = null;
        Map<String, BigDecimal> weekPlSumOriginalMap = null;
        Map<String, BigDecimal> monPlSumOriginalMap = null;
        Map<String, BigDecimal> yearPlOriginalMap = null;
        Map<String, BigDecimal> interPlSumOriginalMap = null;
        // The org dimension gets no original-currency sums; these maps stay null and
        // buildFinalData leaves the original columns empty for it.
        if (!dimension.equals("org")) {
            DSumOriginalMap = buildSumAmtOriginalMap(map, DBills.copy(), dimension,"amount");
            weekSumOriginalMap = buildSumAmtOriginalMap(map, weekBills.copy(), dimension,"amount");
            monSumOriginalMap = buildSumAmtOriginalMap(map, monBills.copy(), dimension,"amount");
            yearSumOriginalMap = buildSumAmtOriginalMap(map, yearBills.copy(), dimension,"amount");

            floatPlSumOriginalMap = buildSumAmtOriginalMap(map, floatBills.copy(), dimension,"floatplamt");
            weekPlSumOriginalMap = buildSumAmtOriginalMap(map,weekPlBills.copy(), dimension,"entrys.plamt");
            monPlSumOriginalMap = buildSumAmtOriginalMap(map, monPlBills.copy(), dimension,"entrys.plamt");
            yearPlOriginalMap = buildSumAmtOriginalMap(map, plCountBills.copy(), dimension,"entrys.plamt");
            interPlSumOriginalMap = buildSumAmtOriginalMap(map, interBills.copy(), dimension,"floatplamt");
        }
        // Only the keys from initMap become rows, in its insertion order.
        return buildFinalData(map.keySet(),DSumMap, weekSumMap, monSumMap, yearSumMap, floatPlSumMap, weekPlSumMap, monPlSumMap, yearPlSumMap,interPlSumMap,
                DSumOriginalMap, weekSumOriginalMap, monSumOriginalMap, yearSumOriginalMap, floatPlSumOriginalMap, weekPlSumOriginalMap, monPlSumOriginalMap, yearPlOriginalMap,interPlSumOriginalMap,
                curUnit, conCurrency, plCurrency, dimension, timeSection);
    }
    /**
     * Keeps deposits whose bizdate lies in the period with both ends included, comparing yyyyMMdd
     * day strings so the time of day plays no part.
     */
    private DataSet filterStructDataBills(DataSet forexDataBills, Date firstDay, Date lastDay){
        return forexDataBills.copy().filter("to_char(bizdate, 'yyyyMMdd') >= " + TcDateUtils.formatString(firstDay, "yyyyMMdd") + " and to_char(bizdate, 'yyyyMMdd') <= " + TcDateUtils.formatString(lastDay, "yyyyMMdd"));
    }

    /**
     * Same day-range filter as filterStructDataBills, applied to the P&L entry date of each joined
     * row.
     */
    private DataSet filterPlDataBills(DataSet plDataBills, Date firstDay, Date lastDay){
        return plDataBills.copy().filter("to_char(entrys.bizdate, 'yyyyMMdd') >= " + TcDateUtils.formatString(firstDay, "yyyyMMdd") + " and to_char(entrys.bizdate, 'yyyyMMdd') <= " + TcDateUtils.formatString(lastDay, "yyyyMMdd"));
    }

    /**
     * 构建原币值相加map
     *
     * @return LinkedHashMap<String, BigDecimal>
     */
    private Map<String, BigDecimal> buildSumAmtOriginalMap(Map<String, BigDecimal> map, DataSet Bills, String dimension,  String amtField) {
        // Original-currency sums start from the zero-filled key map and add each row's amtField,
        // null counted as zero, with no conversion. The org subtotal and grand-total keys are
        // never added to here, so they stay zero; only the org/currency subtotal under the type
        // dimension is summed.
        Map<String, BigDecimal> sumMap = new LinkedHashMap<>(map);
        for (Row row : Bills) {
            String tradCurrencyNumber = row.getString("currency.number");
            String key = getKey(row, dimension);
            BigDecimal amt = sumMap.get(key) == null ? BigDecimal.ZERO : sumMap.get(key);
            BigDecimal rowAmt = row.getBigDecimal(amtField) == null ? BigDecimal.ZERO : row.getBigDecimal(amtField);
            sumMap.put(key, amt.add(rowAmt));
            // Under the type dimension each row also adds to its org/currency subtotal, the key
            // ORG/CUR with the subtotal label appended, matching the key initMap made.
            if (dimension.equals("org_currency_type")) {
                //组织+原币小计
                String countKey = row.getString("org.number") + "/" + tradCurrencyNumber + getCountFlag();
                BigDecimal countAmt = sumMap.get(countKey) == null ? BigDecimal.ZERO : sumMap.get(countKey);
                sumMap.put(countKey, countAmt.add(rowAmt));
            }
        }
        return sumMap;
    }

    private Map<String, BigDecimal> buildSumAmtReportMap(Map<String, BigDecimal> map, DataSet Bills, DynamicObject currency, String dimension, String amtField, DynamicObject forexQuote) {
        // Report-currency sums: each row's amtField, null counted as zero, is converted into the
        // given currency and added to its own key, to the grand total and, depending on the
        // dimension, to the subtotals.
        Map<String, BigDecimal> sumMap = new LinkedHashMap<>(map);
        for (Row row : Bills) {
            String tradCurrencyNumber = row.getString("currency.number");
            String key = getKey(row, dimension);
            BigDecimal amt = sumMap.get(key) == null ? BigDecimal.ZERO : sumMap.get(key);
            BigDecimal rowAmt = row.getBigDecimal(amtField) == null ? BigDecimal.ZERO : row.getBigDecimal(amtField);
            BigDecimal calRowAmt = BigDecimal.ZERO;
            // 交易币别为空的不统计合计和总计
            if (EmptyUtil.isNoEmpty(tradCurrencyNumber)) {
                // The same currency needs no quote; otherwise the pair is written trade/report,
                // for example USD/CNY when a USD deposit is reported in CNY.
                if (currency.getString("number").equals(tradCurrencyNumber)) {
                    calRowAmt = rowAmt;
                } else {
                    String cuPair = tradCurrencyNumber + "/" + currency.getString("number");
                    calRowAmt = calForexAmt(rowAmt, cuPair, forexQuote, tipPairs);
                }
                //合计
                sumMap.put(key, amt.add(calRowAmt));
                //总计
                sumMap.put(getTotalFlag(), sumMap.get(getTotalFlag()).add(calRowAmt));
            }
            // Subtotals are added outside the currency check, but calRowAmt is still zero when the
            // trade currency number is empty, so such rows change no subtotal.
            switch (dimension) {
                case "org_currency": {
                    //组织小计
                    String countKey = row.getString("org.number") + getCountFlag();
                    // No null guard here: initMap created an org subtotal key for every queried
                    // org, and the bills are restricted to those orgs.
                    BigDecimal countAmt = sumMap.get(countKey);
                    sumMap.put(countKey, countAmt.add(calRowAmt));
                    break;
                }
                case "org_currency_type": {
                    //组织小计
                    String countKey = row.getString("org.number") + getCountFlag();
                    BigDecimal countAmt = sumMap.get(countKey) == null ? BigDecimal.ZERO : sumMap.get(countKey);
                    sumMap.put(countKey, countAmt.add(calRowAmt));
                    //组织+原币小计
                    countKey = row.getString("org.number") + "/" + tradCurrencyNumber + getCountFlag();
                    countAmt = sumMap.get(countKey) == null ? BigDecimal.ZERO : sumMap.get(countKey);
                    sumMap.put(countKey, countAmt.add(calRowAmt));
                    break;
                }
                default: {

                }
            }

        }
        return sumMap;
    }
    /**
     * 将查询到的数据封装成DataSet并返回给前端
     *
     * @param keySet            维度key列表
     * @param DSumMap         当日头寸金额MAP
     * @param weekSumMap        本周金额Map
     * @param monSumMap         本月金额Map
     * @param yearSumMap        本年金额map
     * @param floatPlSumMap     浮动盈亏金额Map
     * @param DWeekPLMap        本周盈亏金额Map
     * @param DMonthPLMap      本月盈亏金额Map
     * @param DYearPLMap        本年盈亏金额map
     * @param coCurrency        合同货币
     * @param plCurrency        盈亏货币
     * @param dimension         分组维度
     * @param timeSection       筛选的时间区间
     * @return 报表数据
     */
    private DataSet buildFinalData(Set<String> keySet, Map<String, BigDecimal> DSumMap, Map<String, BigDecimal> weekSumMap, Map<String, BigDecimal> monSumMap, Map<String, BigDecimal> yearSumMap, Map<String, BigDecimal> floatPlSumMap ,Map<String, BigDecimal> DWeekPLMap, Map<String, BigDecimal> DMonthPLMap, Map<String, BigDecimal> DYearPLMap, Map<String, BigDecimal> interPlSumMap,
                                   Map<String, BigDecimal> DSumOriginalMap, Map<String, BigDecimal> weekSumOriginalMap, Map<String, BigDecimal> monSumOriginalMap, Map<String, BigDecimal> yearSumOriginalMap, Map<String, BigDecimal> floatPlSumOriginalMap,Map<String, BigDecimal> DWeekOriginPLMap, Map<String, BigDecimal> DMonthOriginPLMap, Map<String, BigDecimal> DYearOriginPLMap, Map<String, BigDecimal> interPlSumOriginalMap,
                                   BigDecimal amtUnit, DynamicObject coCurrency, DynamicObject plCurrency, String dimension, String timeSection) {
        // The 31 fields from getField fix the column order; each valueArray index below must match
        // its position there, with odd indices 3 to 25 holding original-currency values and even
        // indices 4 to 26 report-currency values.
        RowMeta rowMeta = new RowMeta(getField(keySet).toArray(new Field[0]));
        List<Object[]> valueList = new ArrayList<>(keySet.size());
        // Same leading-comma format as the structure type filter; ",week,year," yields {week,
        // year}.
        String[] time = timeSection.replaceFirst(",", "").split(",");
        Set<String> timeSet = Arrays.stream(time).collect(Collectors.toSet());
        for (String key : keySet) {
            Object[] valueArray = new Object[31];
            // Keys take the forms ORG, ORG/CUR and ORG/CUR/TYPE, a subtotal key has the subtotal
            // label appended to its last part, and the total key is the label alone; splitting on
            // "/" gives the org, currency and type parts.
            String[] dimensionArray = key.split("/");
            //判断是否包含小计标识
            if (dimensionArray[0].contains(getCountFlag())) {
                // An org subtotal row shows the org name followed by the subtotal label.
                String orgNumber = dimensionArray[0].replace(getCountFlag(), "");
                valueArray[0] = ORG_MAP.get(orgNumber) + getCountFlag();
            } else if (!dimensionArray[0].contains(getTotalFlag())) {
                valueArray[0] = ORG_MAP.get(dimensionArray[0]);
            } else if (dimensionArray[0].contains(getTotalFlag())){
                valueArray[0] = getTotalFlag();
            }
            if (dimensionArray.length > 1) {
                // An org/currency subtotal shows the currency name with the subtotal label and
                // still carries the currency id.
                if (dimensionArray[1].contains(getCountFlag())) {
                    String curNumber = dimensionArray[1].replace(getCountFlag(), "");
                    valueArray[1] = CUR_MAP.get(curNumber) + getCountFlag();
                    valueArray[27] = CUR_ID_MAP.get(curNumber);
                } else {
                    valueArray[1] = CUR_MAP.get(dimensionArray[1]);
                    valueArray[27] = CUR_ID_MAP.get(dimensionArray[1]);
                }
            }
            if (dimensionArray.length > 2) {
                // The structure type code is shown as stored in the key, not as a name.
                valueArray[2] = dimensionArray[2];
            }
            // ROUND_HALF_UP is a rounding mode, not a scale, so each quotient keeps the scale of
            // the summed amount. For example, 12345.67 divided by the ten-thousand
            // unit gives 1.23, not 1.2346.
            valueArray[4] = DSumMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            valueArray[6] = weekSumMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            valueArray[8] = monSumMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            valueArray[10] = yearSumMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            valueArray[12] = floatPlSumMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            valueArray[14] = DWeekPLMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            // Cumulative P&L columns add the period P&L to the current floating P&L after both are
            // scaled; floating 3.50 and week 1.25 give 4.75 in column 16.
            valueArray[16] = calTotalPlAmount(valueArray[12],valueArray[14]);
            valueArray[18] = DMonthPLMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            valueArray[20] = calTotalPlAmount(valueArray[12],valueArray[18]);
            valueArray[22] = DYearPLMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            valueArray[24] = calTotalPlAmount(valueArray[12],valueArray[22]);
            valueArray[26] = interPlSumMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);

            // For the org dimension the original columns stay null.
            if (!dimension.equals("org")) {
                valueArray[3] = DSumOriginalMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[5] = weekSumOriginalMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[7] = monSumOriginalMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[9] = yearSumOriginalMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[11] = floatPlSumOriginalMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[13] = DWeekOriginPLMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[15] = calTotalPlAmount(valueArray[11],valueArray[13]);
                valueArray[17] = DMonthOriginPLMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[19] = calTotalPlAmount(valueArray[11],valueArray[17]);
                valueArray[21] = DYearOriginPLMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
                valueArray[23] = calTotalPlAmount(valueArray[11],valueArray[21]);
                valueArray[25] = interPlSumOriginalMap.get(key).divide(amtUnit, BigDecimal.ROUND_HALF_UP);
            }
            // Contract and P&L currency ids are repeated on every row.
            valueArray[28] = coCurrency.getPkValue();
            valueArray[29] = plCurrency.getPkValue();
            //表格展示设置合计行
            if (dimensionArray[0].contains(getCountFlag()) || dimensionArray[0].contains(getTotalFlag()) || (dimensionArray.length > 1 && dimensionArray[1].contains(getCountFlag()))) {
                // Marks subtotal and total rows; other rows leave countrow null.
                valueArray[30] = 1;
            }

            // A row is kept when current position, floating P&L or interest is non-zero, or when a
            // period chosen in timeSection has a non-zero position or P&L. A row whose only
            // non-zero value is month P&L is dropped unless "mon" was chosen; subtotal and total
            // rows follow the same rule.
            boolean isAdd = true;
            boolean week = timeSet.contains("week");
            if (new BigDecimal(String.valueOf(valueArray[6])).compareTo(BigDecimal.ZERO) == 0 && new BigDecimal(String.valueOf(valueArray[14])).compareTo(BigDecimal.ZERO) == 0) {
                week = false;
            }
            boolean month = timeSet.contains("mon");
            if (new BigDecimal(String.valueOf(valueArray[8])).compareTo(BigDecimal.ZERO) == 0 && new BigDecimal(String.valueOf(valueArray[18])).compareTo(BigDecimal.ZERO) == 0) {
                month = false;
            }
            boolean year = timeSet.contains("year");
            if (new BigDecimal(String.valueOf(valueArray[10])).compareTo(BigDecimal.ZERO) == 0 && new BigDecimal(String.valueOf(valueArray[22])).compareTo(BigDecimal.ZERO) == 0) {
                year = false;
            }
            if (new BigDecimal(String.valueOf(valueArray[4])).compareTo(BigDecimal.ZERO) == 0 && new BigDecimal(String.valueOf(valueArray[12])).compareTo(BigDecimal.ZERO) == 0 && new BigDecimal(String.valueOf(valueArray[26])).compareTo(BigDecimal.ZERO) == 0 && !week && !month && !year) {
                isAdd = false;
            }
            if (isAdd) {
                valueList.add(valueArray);
            }
        }
        // The kept rows become an in-memory dataset with the meta above.
        Algo algo = Algo.create("");
        return algo.createDataSet(valueList.iterator(), rowMeta);
    }

    /**
     * 获取字段
     */
    private List<Field> getField(Set<String> keySet) {
        // keySet only sizes the list; the order of the adds is the column order buildFinalData
        // writes by index.
        List<Field> field = new ArrayList<>(keySet.size());
        field.add(new Field("org", DataType.StringType));
        field.add(new Field("tradcurrency", DataType.StringType));
        field.add(new Field("structtype", DataType.StringType));

        field.add(new Field("nowpos_original", DataType.BigDecimalType));
        field.add(new Field("nowpos_report", DataType.BigDecimalType));
        field.add(new Field("weekpos_original", DataType.BigDecimalType));
        field.add(new Field("weekpos_report", DataType.BigDecimalType));
        field.add(new Field("monpos_original", DataType.BigDecimalType));
        field.add(new Field("monpos_report", DataType.BigDecimalType));
        field.add(new Field("yearpos_original", DataType.BigDecimalType));
        field.add(new Field("yearpos_report", DataType.BigDecimalType));



        field.add(new Field("nowfloatpl_original", DataType.BigDecimalType));
        field.add(new Field("nowfloatpl_report", DataType.BigDecimalType));
        field.add(new Field("weekpl_original", DataType.BigDecimalType));
        field.add(new Field("weekpl_report", DataType.BigDecimalType));
        field.add(new Field("weeksumpl_original", DataType.BigDecimalType));
        field.add(new Field("weeksumpl_report", DataType.BigDecimalType));
        field.add(new Field("monpl_original", DataType.BigDecimalType));
        field.add(new Field("monpl_report", DataType.BigDecimalType));
        field.add(new Field("monsumpl_original", DataType.BigDecimalType));
        field.add(new Field("monsumpl_report", DataType.BigDecimalType));
        field.add(new Field("yearpl_original", DataType.BigDecimalType));
        field.add(new Field("yearpl_report", DataType.BigDecimalType));
        field.add(new Field("yearsumpl_original", DataType.BigDecimalType));
        field.add(new Field("yearsumpl_report", DataType.BigDecimalType));


        field.add(new Field("nowinterest_original", DataType.BigDecimalType));
        field.add(new Field("nowinterest_report", DataType.BigDecimalType));

        field.add(new Field("originalcurrency", DataType.LongType));
        field.add(new Field("contcurrency", DataType.LongType));
        field.add(new Field("plcurrency", DataType.LongType));

        field.add(new Field("countrow", DataType.IntegerType));

        return field;
    }

    /**
     * Adds two amounts, treating null or empty as zero, through their string form so any numeric
     * object is accepted.
     */
    private Object calTotalPlAmount(Object floatPl, Object addPlAmt) {
        BigDecimal floatPlAmt = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(floatPl)) {
            floatPlAmt = new BigDecimal(String.valueOf(floatPl));
        }
        BigDecimal tempAmt = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(addPlAmt)) {
            tempAmt = new BigDecimal(String.valueOf(addPlAmt));
        }
        return floatPlAmt.add(tempAmt);
    }

    /**
     * 获取map中的key
     */
    private String getKey(Row row, String dimension) {
        // Builds a row's sum-map key to match initMap: org number, then currency number and
        // structure type as the dimension asks; any other dimension value, org included, keys by
        // org number alone.
        switch (dimension) {
            case "org_currency": {
                return row.getString("org.number") + "/" + row.getString("currency.number");
            }
            case "org_currency_type": {
                return row.getString("org.number") + "/" + row.getString("currency.number") + "/" + row.getString("structtype");
            }
            default: {
                return row.getString("org.number");
            }
        }
    }

    /**
     * 换算汇率
     */
    private BigDecimal calForexAmt(BigDecimal rowAmt, String cuPair, DynamicObject fQuote, Set<String> tipPairs) {
        // The quote is looked up only when the pair differs from the cached one, so a run of rows
        // with one pair costs one lookup; a null result is cached too, and each such row adds the
        // pair again to the set, which ignores duplicates.
        BigDecimal forexAmt = BigDecimal.ZERO;
        if (!cuPair.equals(CUPAIR)) {
            CUPAIR = cuPair;
            FQUOTE_INFO = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow((Long) fQuote.getPkValue(), CUPAIR, null, null);
        }
        if (FQUOTE_INFO == null) {
            // 找不到维护的汇率，提示用户
            tipPairs.add(cuPair);
        } else if (FQUOTE_INFO.getFxquote().equals(CUPAIR)) {
            // When the quote is expressed in the requested direction the amount is multiplied by
            // its buy price: 100 at a buy price of 7 gives 700.
            forexAmt = rowAmt.multiply(FQUOTE_INFO.getBuyPrice());
        } else if (EmptyUtil.isNoEmpty(FQUOTE_INFO.getSellPrice())) {
            // Otherwise the amount is divided by the quote's sell price to ten decimals, half up:
            // 100 at a sell price of 8 gives 12.5000000000. With no sell price the result stays
            // zero.
            forexAmt = rowAmt.divide(FQUOTE_INFO.getSellPrice(), 10, BigDecimal.ROUND_HALF_UP);
        }
        return forexAmt;
    }

    /**
     * 默认金额设置为0
     *
     * @return LinkedHashMap<String, BigDecimal>
     */
    private Map<String, BigDecimal> initMap(String dimension, Collection<DynamicObject> orgColl, List<DynamicObject> tradCurList, String[] structArray) {
        // Creates every report key at zero, sorted by org number, then currency number, then
        // structure type, so the LinkedHashMap order becomes the report's row order: each org's
        // detail rows and subtotals, with the grand total last. It also fills ORG_MAP, CUR_MAP and
        // CUR_ID_MAP for buildFinalData.
        LinkedHashMap<String, BigDecimal> map = new LinkedHashMap<>(16);
        switch (dimension) {
            case "org_currency": {
                orgColl.stream().sorted(Comparator.comparing(org -> org.getString("number"))).forEach(s -> {
                    tradCurList.stream().sorted(Comparator.comparing(cur -> cur.getString("number"))).forEach(t -> {
                        map.put(s.getString("number") + "/" + t.getString("number"), BigDecimal.ZERO);
                        CUR_MAP.put(t.getString("number"), t.getString("name"));
                        CUR_ID_MAP.put(t.getString("number"), t.getLong("id"));
                    });
                    //初始化小计
                    map.put(s.getString("number") + getCountFlag(), BigDecimal.ZERO);
                    ORG_MAP.put(s.getString("number"), s.getString("name"));
                });
                map.put(getTotalFlag(), BigDecimal.ZERO);
                return map;
            }
            case "org_currency_type": {
                orgColl.stream().sorted(Comparator.comparing(org -> org.getString("number"))).forEach(s -> {
                    tradCurList.stream().sorted(Comparator.comparing(cur -> cur.getString("number"))).forEach(t -> {
                        //初始化
                        if (EmptyUtil.isNoEmpty(structArray)){
                            // Every chosen structure type gets a key for each org and currency
                            // even where no deposit exists; buildFinalData later drops all-zero
                            // rows.
                            Arrays.stream(structArray).sorted(Comparator.comparing(type -> type)).forEach(bizType -> {
                                map.put(s.getString("number") + "/" + t.getString("number") + "/" + bizType, BigDecimal.ZERO);
                            });
                        }
                        //初始化小计
                        map.put(s.getString("number") + "/" + t.getString("number") + getCountFlag(), BigDecimal.ZERO);
                        CUR_MAP.put(t.getString("number"), t.getString("name"));
                        CUR_ID_MAP.put(t.getString("number"), t.getLong("id"));
                    });
                    //初始化小计
                    map.put(s.getString("number") + getCountFlag(), BigDecimal.ZERO);
                    ORG_MAP.put(s.getString("number"), s.getString("name"));
                });
                //初始化总计
                map.put(getTotalFlag(), BigDecimal.ZERO);
                return map;
            }
            // The org dimension, and any unrecognised dimension value, key by org number only,
            // with no subtotal keys.
            default: {
                orgColl.stream().sorted(Comparator.comparing(org -> org.getString("number"))).forEach(s -> {
                    map.put(s.getString("number"), BigDecimal.ZERO);
                    ORG_MAP.put(s.getString("number"), s.getString("name"));
                });
                map.put(getTotalFlag(), BigDecimal.ZERO);
                return map;
            }
        }
    }

    /**
     * 构建结构性存款查询过滤条件
     */
    private QFilter buildStructFilter(List<Long> orgIds, DynamicObjectCollection tradCurColl, String[] structArray) {
        // Limits the deposit query to the structured-deposit product type, the queried orgs and
        // the chosen structure types; the currency condition is added only when trade currencies
        // were picked, so an empty pick means all currencies.
        QFilter qFilter = new QFilter("protecttype.id", "=", Long.parseLong(ProductTypeEnum.STRUCTDEPOSIT.getId()));
        qFilter.and("org", "in", orgIds);
        Set<Long> tradCurIds = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(tradCurColl)) {
            tradCurColl.forEach(t -> {
                tradCurIds.add(t.getLong("id"));
            });
            qFilter.and(new QFilter("currency", "in", tradCurIds));
        }
        qFilter.and(new QFilter("structtype", "in", Arrays.asList(structArray)));
        return qFilter;
    }

    /**
     * "TenThousand" gives 10000, so 25000.00 is later shown as 2.50.
     */
    private BigDecimal getAmtUnit(String amtunit_filter) {
        switch (amtunit_filter) {
            case "Thousand": {
                return Constants.ONE_THOUSAND;
            }
            case "TenThousand": {
                return Constants.TEN_THOUSAND;
            }
            case "Million": {
                return new BigDecimal("1000000");
            }
            case "HundredMillion": {
                return Constants.ONE_HUNDRED_MILLION;
            }
            default: {
                return BigDecimal.ONE;
            }
        }
    }

    /**
     * 获取过滤条件的值
     */
    private Object getFilterValue(String filterName, ReportQueryParam reportQueryParam) {
        // Reads one filter value by name from the report request; callers cast it to the type that
        // filter holds.
        FilterInfo filters = reportQueryParam.getFilter();
        FilterItemInfo filterItem = filters.getFilterItem(filterName);
        return filterItem.getValue();
    }
}
