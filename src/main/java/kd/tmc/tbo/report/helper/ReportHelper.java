/*
 * Static helpers shared by report plugins and queries. They turn a currency-unit keyword into a
 * divisor string and fill start and end dates on a report model from a week, month or year range.
 * They also pull the first dimension out of a comma list, map column keys to captions, and build a
 * currency-to-rate DataSet for converting amounts into one target currency. The rest join arrays,
 * collect distinct ids from a DataSet and turn filter item values into QFilter conditions. The
 * methods keep no state of their own; calRateDataSet writes into the lists and set its caller
 * passes in.
 */
package kd.tmc.tbo.report.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tbo.common.enums.DateRangeEnum;

public class ReportHelper {

    /**
     * Returns the divisor as a string, e.g. "TenThousand" gives "10000"; any keyword not listed
     * falls back to "1". A null argument throws NullPointerException, as a Java switch on a null
     * String does.
     */
    public static String getUnit(String currencyUnit) {
        String unit = "1";
        switch (currencyUnit) {
            case "Thousand":
                unit = "1000";
                break;
            case "TenThousand":
                unit = "10000";
                break;
            case "Million":
                unit = "1000000";
                break;
            case "Billion":
                unit = "100000000";
                break;
            default:
                break;
        }
        return unit;
    }

    /**
     * 报表配置方案加载后 默认日期范围过滤条件
     * @param view 报表View
     * @param scheme 报表配置方案
     * @param dataRangeProp 日期范围条件字段
     * @param startProp 开始日期字段
     * @param endProp 结束日期字段
     */
    public static void setDateFilterAfterSchemeLoad(IReportView view, DynamicObject scheme, String dataRangeProp, String startProp, String endProp) {
        DataEntityPropertyCollection props = scheme.getDynamicObjectType().getProperties();
        // Only schemes whose type has the date-range property get defaults; otherwise the model
        // and view are left as they are.
        if (props.containsKey(dataRangeProp)) {
            Date currentDate = TcDateUtils.getCurrentDate();
            IDataModel model = view.getModel();
            // The writes happen between beginInit and endInit, and both date fields are then
            // pushed to the view explicitly after endInit. Each range sets the end to today and
            // the start to the first day of that week, month or year. Any other range value leaves
            // both dates unchanged.
            model.beginInit();
            String dateRangeValue = (String) model.getValue(dataRangeProp);
            if (DateRangeEnum.WEEK.getValue().equals(model.getValue(dataRangeProp))) {
                model.setValue(endProp, currentDate);
                model.setValue(startProp, TcDateUtils.getFirstDayOfWeek(currentDate));
            } else if (DateRangeEnum.MONTH.getValue().equals(dateRangeValue)) {
                model.setValue(endProp, currentDate);
                model.setValue(startProp, TcDateUtils.getFirstDayOfMonth(currentDate));
            } else if (DateRangeEnum.YEAR.getValue().equals(dateRangeValue)) {
                model.setValue(endProp, currentDate);
                model.setValue(startProp, TcDateUtils.getFirstYearDate(currentDate));
            }
            model.endInit();
            view.updateView(startProp);
            view.updateView(endProp);
        }
    }

    /**
     * 获取纬度分组字段
     * @return orgtext
     */
    public static String getFirstColumnText(Map<String, Object> paramMap) {
        // The result is spliced into a select list: for "org,currency" it yields ",org.name as
        // orgtext", with the leading comma. A null dimension_filter throws on split.
        String dimensionFilter = (String)paramMap.get("dimension_filter");
        String[] dimensionArr = dimensionFilter.split(",");
        if (dimensionArr.length > 0) {
            return "," + dimensionArr[0] + ".name as orgtext";
        }else {
            return "";
        }
    }

    /**
     * 获取纬度分组字段
     * @return 纬度分组字段
     */
    public static String getGroupColums(String dimensionFilter) {
        // Same first-element rule as getFirstColumnText, but returns the bare field, e.g. "org"
        // for "org,currency".
        String[] dimensionArr = dimensionFilter.split(",");
        if (dimensionArr.length > 0) {
            return dimensionArr[0];
        }else {
            return "";
        }
    }

    /**
     * 获取列段标识
     * @param event
     * @return 字段/名称  map
     */
    public static Map<String, LocaleString> getColumnField(CreateColumnEvent event) {
        List<AbstractReportColumn> columns = event.getColumns();
        // Every column is cast to ReportColumn, so a column group here throws ClassCastException.
        // When two columns share a field key, the first caption is kept.
        Map<String, LocaleString> fieldMap = columns.stream()
                .collect(Collectors.toMap(k -> ((ReportColumn) k).getFieldKey(), AbstractReportColumn::getCaption, (e1, e2) -> e1));
        return fieldMap;
    }

    /**
     * 组装汇率dateset
     */
    public static DataSet calRateDataSet(List<Long> currencyIds, List<Object[]> rateList, DataSet sourceDataSet, DynamicObject forexQuote, DynamicObject toCurrency,
            List<String> currencyIdNames, List<String> currencyNumberNames, Date endDate,Set<String> tipPairs) {
        // Each output row is (currency id, rate), where the rate turns an amount in that currency
        // into toCurrency.
        List<Field> field = new ArrayList<>();
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("rate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[] {}));
        Algo algo = Algo.create("");
        // Caches rates by pair text such as "USD/CNY", so two ids with the same currency number
        // share one market-data lookup.
        Map<String, BigDecimal> exchgRateCache = new HashMap<>(16);
        // Iterates a copy so the caller's sourceDataSet is not consumed here. currencyIdNames and
        // currencyNumberNames are parallel: index i names the id column and the number column of
        // the same currency.
        for (Row row : sourceDataSet.copy()) {
            for(int i=0; i<currencyIdNames.size(); i++){
                Long currnecyId = row.getLong(currencyIdNames.get(i));
                String currnecyNumber = row.getString(currencyNumberNames.get(i));
                // currencyIds is shared with the caller; an id already in it, from this call or an
                // earlier one, gets no new row.
                if (!currencyIds.contains(currnecyId)) {
                    currencyIds.add(currnecyId);
                    BigDecimal rate = null;
                    // A missing number or the target currency itself gets rate 1. If forexQuote is
                    // empty and the currency differs, rate stays null and the row is still added.
                    if (EmptyUtil.isEmpty(currnecyNumber) || currnecyNumber.equals(toCurrency.getString("number"))) {
                        rate = BigDecimal.ONE;
                    }else {
                        if (EmptyUtil.isNoEmpty(forexQuote)) {
                            String cuPair = currnecyNumber + "/" + toCurrency.getString("number");
                            rate = exchgRateCache.get(cuPair);
                            if(rate == null){
                                ForexQuoteInfo fQuoteInfo = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow((Long) forexQuote.getPkValue(),
                                    cuPair, endDate, null);
                                // With no quote, the pair is reported through tipPairs and no row
                                // is added, while the id stays in currencyIds.
                                if (fQuoteInfo == null){
                                    tipPairs.add(cuPair);
                                    continue;
                                }
                                // A quote in the requested direction uses its buy price. Otherwise
                                // the reverse quote is inverted from its sell price at 19
                                // decimals, e.g. sell price 7.2 gives 0.1388888888888888889.
                                if(cuPair.equals(fQuoteInfo.getFxquote())){
                                    rate = fQuoteInfo.getBuyPrice();
                                }else{
                                    rate = BigDecimal.ONE.divide(fQuoteInfo.getSellPrice(),19,RoundingMode.HALF_UP);
                                }
                                exchgRateCache.put(cuPair,rate);
                            }
                        }
                    }
                    final Object[] obj = { currnecyId,rate};
                    rateList.add(obj);
                }
            }
        }
        // The DataSet is built from the whole rateList, including rows the caller put in before
        // this call.
        return algo.createDataSet(rateList, rowMeta);
    }

    /**
     * 合并数组
     * */
    public static String[] concat(String[] arr1, String[] arr2) {
        // The result holds arr1 then arr2 in order; a null array throws.
        String[] newArry = new String[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, newArry, 0, arr1.length);
        System.arraycopy(arr2, 0, newArry, arr1.length, arr2.length);
        return newArry;
    }
    /**
     * 获取dataset的唯一数据
     * */
    public static Set<Long> getDataSetIds(DataSet dataSet, String idField){
        // Reads a copy so the given DataSet can still be used afterwards; repeated ids collapse
        // into one entry.
        DataSet fsDS = dataSet.copy();
        Set<Long> ids = new HashSet<>(16);
        for (Row row : fsDS) {
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    /**
     *  过滤条件处理
     */
    public static void dealFilter(List<QFilter> qFilters, String property, FilterItemInfo filterItemInfo) {
        // Only a collection, a single record or a String produces a condition; any other value
        // type adds nothing.
        if (EmptyUtil.isNoEmpty(filterItemInfo.getValue())) {
            if(filterItemInfo.getValue() instanceof DynamicObjectCollection){//对于基础资料类型，报表控件中获取到的是集合类型，此处使用=查询会报错，故特殊处理
                DynamicObjectCollection col = (DynamicObjectCollection)filterItemInfo.getValue();
                // A single selected record becomes an equality on its id, and several become one
                // in-condition, e.g. ids 3 and 7 give property in {3, 7}.
                if(col.size() == 1){
                    qFilters.add(new QFilter(property, "=", col.get(0).getLong("id")));
                }else{
                    Set<Long> ids = new HashSet<>(col.size());
                    for(DynamicObject obj:col){
                        ids.add(obj.getLong("id")) ;
                    }
                    qFilters.add(new QFilter(property, "in", ids));
                }
            }else if(filterItemInfo.getValue() instanceof DynamicObject){
                // A single record is matched on its primary key value.
                qFilters.add(new QFilter(property, "=", ((DynamicObject)filterItemInfo.getValue()).getPkValue()));
            } else if(filterItemInfo.getValue() instanceof String){
                qFilters.add(new QFilter(property, "=", filterItemInfo.getValue()));
            }
        }
    }
}
