/*
 * Builds a tree report of foreign-exchange profit and loss. It reads non-swap forex deals and
 * forex swaps, splitting each swap into a near leg and a far leg, and converts their amounts into
 * the chosen currency and unit. It then rebuilds each deal's holding at the end date from its
 * business-operation records, attaches realized and latest floating P&L, and sums everything per
 * chosen dimension. queryDataSet drives this pipeline and stores the grouping fields, dimensions,
 * show type, sum-field list and column flags on the instance. addSubRowDataSet, isNeedOrgTree,
 * groupFields, sumAmountFields and getColumns read that state, so they rely on queryDataSet having
 * run first. Both rate conversions share tipPairs, and calPlInfoData throws when that set holds
 * any currency pair.
 */
package kd.tmc.tbo.report.plcount;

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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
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

/**
 * 外汇盈亏统计表
 */
public class ForexPlCountListRpt extends AbstractTmcTreeReportDataPlugin{

	/**
	 * Set by buildBaseList to the opposite of gainloss_filter; when true, getColumns adds the
	 * single floating P&L column.
	 */
	private boolean isShowFloatPlamt; // 是否显示浮动损益
	/**
	 * Set to gainloss_filter; when true, getColumns adds separate floating gain and floating loss
	 * columns instead of the single floating P&L column.
	 */
	private boolean isShowGainpLossPlamt; // 是否显示浮动盈利和浮动亏损
	/**
	 * buildBaseList always sets this to true, so the total P&L column is always added.
	 */
	private boolean isShowTotalPlamt; // 是否显示总损益
	
	/**
	 * Filled by buildBizRecordList with one "<op>_amt" name per selected business operation; each
	 * becomes a per-op amount expression in dealHistoryBizRecordDataSet, a summed column and a
	 * report column.
	 */
	private final List<String> bizRecordAmtList = new ArrayList<>();	// 业务操作信息列表
	/**
	 * Matching "<op>_pl" names; calPlInfoData computes these as per-op realized P&L within the
	 * date range.
	 */
	private final List<String> bizRecordPlList = new ArrayList<>();
	/**
	 * Holds "hbizamt" and "plamt" once buildBaseList has run; these go into the select list of the
	 * final holding-to-P&L join.
	 */
	private final List<String> endDateList = new ArrayList<>();

	// 外汇字段
	private static final String[] HEAD_SELECT_FIELD = new String[]{"id", "orgtext", "protecttypeid", "biztypeid",
			"bizamt", "amount", "bizdate", "floatplamt", "gainplamt", "lossplamt", "totalplamt", "coamtcurrency",
			"plcurrency", "swapdir"};

	/**
	 * Tail of the forex deal query, appended after the dynamic select fields and first-column
	 * text; the constant swapdir literal gives forex rows the same columns as swap rows so that
	 * the two can be unioned.
	 */
	private static final String TM_FOREX_QUERY = ",id,pair,amount,bizrestamt,settledelay,billstatus,bizdate,protecttype.number," +
			"protecttype.name,'' as swapdir,currency,currency.number as currencynumber";
	// 外汇掉期字段
	private static final String TM_SWAPS_QUERY = ",id,pair,amount,bizrestamt,farbizrestamt,swaptype,settledelay,billstatus,bizdate," +
			"protecttype.number,protecttype.name,buyamount_far,'isnear' as swapdir,currency,currency.number as currencynumber";
	// 损益信息字段
	private static final String PL_INFO = "id,org,tradebill.id as tradeid,bizrecord as bizrecordid,entrys.biztype,entrys.bizbillplcurrency " +
			"bizbillplcurrency,entrys.bizbillplcurrency.number bizbillplcurrencynumber, entrys.plamt,entrys.bizdate,swapdir";
	// 损益历史信息字段
	private static final String PL_HISTORY_INFO = "plbill,updatedate,floatplamt,plcurrency,plcurrency.number as plcurrencyNumber";
	// 处理后查询字段
	private static final String[] DEAL_SELECT = new String[]{"id", "orgtext", "protecttypeid", "biztypeid", "rate",
			"bizamt", "coamtcurrency", "billstatus", "bizdate", "amount", "swapdir"};
	// 业务操作记录字段
	private static final String BIZ_RECORD = "id recordeid,pid,srcbizbill,lv,seqno,tradebillid,restamt,swapdir,entryentity.bizop,entryentity.opdate,entryentity.amount";

	/**
	 * Grouping fields from getStatDim: the chosen dimensions plus orgtext, and protecttypeid or
	 * biztypeid when those dimensions are chosen.
	 */
	private String[] groupArr;	// 分组维度字段数组
	/**
	 * The same list object as sumFields in queryDataSet; contractamt and the end-date fields are
	 * appended after the grouping loops run, so only the later subtotal and total rows sum them
	 * through this list.
	 */
	private List<String> amountFields;	// 求和字段
	/**
	 * Dimension keys in the user's order, split from dimension_filter; addSubRowDataSet relies on
	 * this order to drop trailing dimensions, and isNeedOrgTree checks it.
	 */
	private String[] dimensions;
	private String showType;

	/**
	 * Passed with rateList to ReportHelper.calRateDataSet when deal currencies are converted into
	 * the amount currency.
	 */
	private final List<Long> currencyIds = new ArrayList<>();	// 原币种
	private final List<Object[]> rateList = new ArrayList<>(); // 原币汇率
	/**
	 * The equivalent pair for converting P&L currencies into the P&L currency in calPlInfoData.
	 */
	private final List<Long> plCurrencyIds = new ArrayList<>();
	private final List<Object[]> plRateList = new ArrayList<>();

	/**
	 * Receives currency pairs from calRateDataSet in both conversions; the linked set keeps
	 * insertion order for the error text, and calPlInfoData throws if the set is non-empty.
	 */
	private final LinkedHashSet<String> tipPairs = new LinkedHashSet<>(16);
	
	/**
	 * Runs the whole pipeline: deals → converted amounts → holdings rebuilt from business records
	 * → P&L per record → grouped sums, contract amount and end-date totals. The steps must stay in
	 * this order because later queries filter on ids and record ids taken from earlier datasets.
	 */
	@Override
	public DataSet queryDataSet(ReportQueryParam param) {
		Map<String, Object> paramMap = transQueryParam(param);
		Date startDate = (Date)paramMap.get("startdate_filter");
		// Stored on the instance, because the subtotal and grouping accessors use it after this
		// method returns.
		groupArr = getStatDim(paramMap);

		// Must run before any query, because the op-name lists it fills shape the SQL expressions
		// and select arrays built below.
		buildBaseList(paramMap);
		buildBizRecordList(paramMap);

		// 查询外汇交易数据
		DataSet forexData = queryForexData(paramMap);
		// 查询外汇掉期数据，且合并外汇交易
		DataSet forexAllData = querySwapsDataUnionForex(forexData, paramMap);
		// 按照汇率单位进行范围汇率转换
		DataSet calForexData = calForexDataByRateUnit(forexAllData, paramMap).distinct();
		// Contract amount: the sum of converted deal amounts per group. When a start date is
		// given, only deals whose bizdate is on or after it count; otherwise every deal up to the
		// end date from the base filter counts.
		DataSet amountSum;
		if (startDate != null) {
			amountSum = calForexData.copy()
					.filter("to_char(bizdate, 'yyyyMMdd') >=" + TcDateUtils.formatString(startDate, "yyyyMMdd"))
					.groupBy(groupArr)
					.sum("amount")
					.finish();
		}else {
			amountSum = calForexData.copy().groupBy(groupArr).sum("amount").finish();
		}

		// 查询业务操作数据
		DataSet bizRecordData = queryBizRecordData(forexAllData);
		// 处理业务操作损益数据，与外汇数据关联
		calForexData = dealHistoryBizRecordDataSet(calForexData, bizRecordData, paramMap);
		// 查询损益数据
		DataSet plInfoData = queryPlInfoData(calForexData, paramMap);
		// 按照币种汇率单位对损益数据进行处理
		DataSet calPlInfoData = calPlInfoData(plInfoData, paramMap);
		// 关联损益数据
		List<String> selectFields = getSelectFields(paramMap);

		// Builds the select list for the final join: requested fields first, then
		// HEAD_SELECT_FIELD, then hbizamt and plamt, then the per-op amounts and the per-op P&Ls.
		String[] dealArray = ReportHelper.concat(HEAD_SELECT_FIELD, endDateList.toArray(new String[0]));
		dealArray = ReportHelper.concat(selectFields.toArray(new String[0]), dealArray);
		dealArray = ReportHelper.concat(dealArray, bizRecordAmtList.toArray(new String[0]));
		if (!bizRecordPlList.isEmpty()) {
			dealArray = ReportHelper.concat(dealArray, bizRecordPlList.toArray(new String[0]));
		}
		List<String> sumFields =  new ArrayList<>(16);
		// Renames orgtext for swap legs only after amountSum has been computed, so amountSum keeps
		// the original text.
		calForexData = updateTextByProtectType(calForexData, paramMap);
		// Each holding row carries one business record id; it is matched to the P&L row for that
		// record, and rows with no match get null P&L fields.
		DataSet allDataSet = calForexData.leftJoin(calPlInfoData).on("recordeid", "bizrecordid").select(dealArray).finish();
		// Keeps only rows with a non-null org after the left join; the end-date totals below are
		// built from this same dataset, so dropped rows are left out of every column.
		allDataSet = allDataSet.filter("org != null");
		// 根据开始日期过滤合计数据
		DataSet bills;
		// Period sums use only rows dated on or after the start date, while allDataSet stays
		// unfiltered for the end-date columns.
		if (startDate != null) {
			bills = allDataSet.copy().filter("to_char(bizdate, 'yyyyMMdd') >=" + TcDateUtils.formatString(startDate, "yyyyMMdd"));
		}else {
			bills = allDataSet.copy();
		}
		// Stored for addSubRowDataSet and isNeedOrgTree, which run later through the base class.
		dimensions = ((String)paramMap.get("dimension_filter")).split(",");
		showType = (String)paramMap.get("filter_showttype");
		
		// 按照统计维度 + 单据id + 掉期方向进行分组，获取每个单据的期间内损益
		sumFields.add("hbizamt");	// 期初持仓金额
		sumFields.add("plamt");	// 已实现损益
		sumFields.add("floatplamt");	// 浮动损益		
		sumFields.add("gainplamt");  // 浮动盈利
		sumFields.add("lossplamt");  // 浮动亏损
		sumFields.add("totalplamt"); // 总损益
		sumFields.addAll(bizRecordAmtList);
		sumFields.addAll(bizRecordPlList);

		amountFields = sumFields;
		// The first grouping also splits by deal id and swap leg, so each deal leg collapses to
		// one row before the rows roll up to the dimension groups.
		GroupbyDataSet calForexDataGroup = bills.groupBy(ReportHelper.concat(groupArr, new String[]{"id", "swapdir"}));
		for (String sum : amountFields) {
			calForexDataGroup.sum(sum);
		}
		bills = calForexDataGroup.finish();
		GroupbyDataSet groupbyDataSet = bills.groupBy(groupArr);
		for (String sum : amountFields) {
			groupbyDataSet.sum(sum);
		}
		DataSet finish = groupbyDataSet.finish();

		// The join uses every group field except orgtext, because updateTextByProtectType may have
		// rewritten orgtext for swap legs while amountSum still carries the original text.
		JoinDataSet joinDataSet = finish.leftJoin(amountSum);
		for (String group : groupArr) {
			if (!"orgtext".equals(group)) {
				joinDataSet.on(group, group);
			}
		}
		// Appended after both grouping loops, so contractamt comes from the join rather than from
		// a sum here.
		amountFields.add("contractamt");	// 当期签约金额
		DataSet ds = joinDataSet.select(finish.getRowMeta().getFieldNames(), new String[]{"amount contractamt"}).finish();

		List<String> endSumFields =  new ArrayList<>(16);
		endSumFields.add("hbizamt_end");
		endSumFields.add("floatplamt_end");

		// 截止日持仓金额与浮动损益不按开始日期过滤
		amountFields.addAll(endSumFields);
		// Copies holding and floating P&L under new names on the unfiltered rows, so the end-date
		// figures ignore the start date.
		allDataSet = allDataSet.addFields(new String[]{"hbizamt", "floatplamt"}, new String[]{"hbizamt_end", "floatplamt_end"});
		GroupbyDataSet allDataGroup = allDataSet.groupBy(groupArr);
		for (String endSumField : endSumFields) {
			allDataGroup.sum(endSumField);
		}
		DataSet endDataSet = allDataGroup.finish();
		// The join starts from the end totals: every period group also appears there, because
		// bills is a subset of allDataSet grouped by the same fields. Groups with no rows on or
		// after the start date keep null period columns.
		JoinDataSet endJoinDataSet = endDataSet.leftJoin(ds);
		for (String group : groupArr) {
			if (!"orgtext".equals(group)) {
				endJoinDataSet.on(group, group);
			}
		}
		String[] fieldNames = ds.getRowMeta().getFieldNames();
		String[] fields = ReportHelper.concat(fieldNames, new String[]{"hbizamt_end", "floatplamt_end"});
		DataSet allDs = endJoinDataSet.select(fields).finish();
		// Keeps a group when the contract amount, the end holding or the end floating P&L is
		// non-null and non-zero; in the filter, "and" binds tighter than "or", so each field gets
		// its own pair of checks.
		allDs = allDs.filter("contractamt !=0 and contractamt != null or hbizamt_end != 0 " +
				"and hbizamt_end != null or floatplamt_end !=0 and floatplamt_end!= null");
		return allDs;
	}

	/**
	 * Returns a null or empty dataset unchanged; otherwise adds constant columns holding the ids
	 * of the chosen amount and P&L currencies, which createColum names as the currency fields of
	 * the amount columns.
	 */
	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam param) {
		if (dataSet == null || dataSet.isEmpty()) {
			return dataSet;
		}
		Map<String, Object> paramMap = transQueryParam(param);
		DynamicObject plCurrency = (DynamicObject)paramMap.get("plcurrency_filter");
		DynamicObject coamtCurrency = (DynamicObject)paramMap.get("coamtcurrency_filter");
		// 添加币种字段
		return dataSet.addFields(new String[]{String.valueOf(coamtCurrency.getLong("id")),
				String.valueOf(plCurrency.getLong("id"))}, new String[]{"coamtcurrency", "plcurrency"});
	}

	/**
	 * Adds subtotal rows only when totals are requested and at least two dimensions are chosen.
	 * With dimensions [org, protecttype, biztype], pass 0 subtotals by org and protecttype (plus
	 * protecttypeid), and pass 1 subtotals those results again by org alone.
	 */
	@Override
	protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		boolean showTotal = (Boolean)paramMap.get("total_filter");
		int dimensionLength = dimensions.length;
		if (showTotal && dimensionLength >= 2) {
			DataSet subTotalDs = bizDs.copy();
			String[] orderBy = getOrderBy(paramMap);
			// Each pass subtotals the previous pass's output rather than the detail rows, so every
			// level adds up the level below it, and the union is re-sorted by the shortened order
			// fields.
			for(int i = 0; i < dimensionLength - 1; i++) {
				List<String> groups = getSubGroups(dimensions, i);
				subTotalDs = addSubTotalDataSet(subTotalDs, groups, amountFields, "orgtext");
				bizDs = bizDs.union(subTotalDs).orderBy(getSubOrderBy(orderBy, i));
			}
			// rowid and pid are first cast to String so the second update can give rowid the
			// uniqueRow expression and set pid and isgroupnode to '0'.
			return bizDs.updateFields(new String[] {"rowid", "pid"}, new String[] {"cast(rowid as String)", "cast(pid as String)"})
					.updateFields(new String[] {"rowid", "pid", "isgroupnode"}, new String[] {uniqueRow, "'0'", "'0'"});
		}
		return bizDs;
	}

	@Override
	protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		// The grand-total row is added through the base class only when total_filter is set.
		boolean showTotal = (Boolean)paramMap.get("total_filter");
		if (!showTotal) {
			return bizDs;
		}
		return super.addSumRowDataSet(bizDs, paramMap);
	}

	@Override
	protected boolean isNeedCurrencyUnit() {
		return false;
	}

	@Override
	protected boolean isNeedDimCurrency() {
		return false;
	}

	@Override
	protected boolean isNeedOrgTree() {
		// Uses the organization tree only when org is the sole dimension and the show type is
		// "step".
		return dimensions.length == 1 && "org".equals(dimensions[0]) && "step".equals(showType);
	}

	// 分组字段列表
	public List<String> groupFields(){
		// Valid only after queryDataSet has set groupArr; the returned list is backed by that
		// array.
		return Arrays.asList(groupArr);
	}

	// 求和字段列表
	public List<String> sumAmountFields(){
		// Returns the live list from queryDataSet, including contractamt and the end-date fields
		// appended after grouping.
		return amountFields;
	}

	// 汇总名称字段
	public String sumNameField() {
		return "orgtext";
	}

	/**
	 * Keeps the first length-step-1 dimensions and adds the matching id fields. Example: [org,
	 * biztype] with step 0 → [org]; [org, biztype, protecttype] with step 0 → [org, biztype,
	 * biztypeid].
	 */
	private List<String> getSubGroups(String[] dimensions, int step) {
		List<String> groups = new ArrayList<>(6);
		groups.addAll(Arrays.asList(dimensions).subList(0, dimensions.length - step - 1));
		if (groups.contains("protecttype")) {
			groups.add("protecttypeid");
		}
		if (groups.contains("biztype")) {
			groups.add("biztypeid");
		}
		return groups;
	}

	/**
	 * Drops the last step+1 order fields so the sort matches the subtotal level; with three fields
	 * and step 1, only the first field remains.
	 */
	private String[] getSubOrderBy(String[] orderBy, int step) {
		if (orderBy.length < step) {
			return orderBy;
		}
		String[] fieldArray = new String[orderBy.length - step - 1];
		System.arraycopy(orderBy, 0, fieldArray, 0, orderBy.length-step-1);
		return fieldArray;
	}

	// 构造基础列表
	private void buildBaseList(Map<String, Object> param) {
		// The lists and flags are instance state that getColumns reads later, which is why they
		// are set at the start of queryDataSet.
		endDateList.add("hbizamt");
		endDateList.add("plamt");
		boolean isShowGainloss = (Boolean)param.get("gainloss_filter");
		isShowFloatPlamt = !isShowGainloss;
		isShowGainpLossPlamt = isShowGainloss;
		isShowTotalPlamt = true;
	}

	/**
	 * Only when the grouping column is protecttype does orgtext become the localized near-leg or
	 * far-leg name, so the two legs of a swap show as separate rows; for other dimensions, orgtext
	 * is left as is.
	 */
	private DataSet updateTextByProtectType(DataSet calForexData, Map<String, Object> paramMap) {
		// 当外汇掉期单独成列时，需要处理名称
		String statDim = (String)paramMap.get("dimension_filter");
		if ("protecttype".equals(ReportHelper.getGroupColums(statDim))) {
			String isnear = ResManager.loadKDString("外汇掉期-近端", "ForexPlCountListRpt_0", "tmc-tm-report", new Object[0]);
			String isfar = ResManager.loadKDString("外汇掉期-远端", "ForexPlCountListRpt_1", "tmc-tm-report", new Object[0]);
			calForexData = calForexData.updateField("orgtext", String.format(
					"case when swapdir = 'isnear' then '%s' when swapdir = 'isfar' then '%s' else orgtext end", isnear, isfar));
		}
		return calForexData;
	}

	private String[] getOrderBy(Map<String, Object> paramMap) {
		String statDim = (String)paramMap.get("dimension_filter");
		// Sorts by the ordinal id codes instead of the names: "org,protecttype,biztype" becomes
		// [org, protecttypeid, biztypeid].
		if (statDim.contains("protecttype")) {
			statDim = statDim.replaceAll("protecttype", "protecttypeid");
		}
		if (statDim.contains("biztype")) {
			statDim = statDim.replaceAll("biztype", "biztypeid");
		}
		return statDim.split(",");
	}

	// 构造业务操作字段列表
	private void buildBizRecordList(Map<String, Object> paramMap) {
		// replaceFirst drops only the first comma, so the value is expected in the form ",x,y";
		// that gives x_amt, y_amt and x_pl, y_pl.
		String bizRecordFilter = (String)paramMap.get("bizrecord_filter");
		if (EmptyUtil.isNoEmpty(bizRecordFilter)) {
			String[] bizRecords = bizRecordFilter.replaceFirst(",", "").split(",");
			bizRecordAmtList.addAll(Arrays.stream(bizRecords).map(b -> b+"_amt").collect(Collectors.toList()));
			bizRecordPlList.addAll(Arrays.stream(bizRecords).map(b -> b+"_pl").collect(Collectors.toList()));
		}
	}

	/**
	 * Non-swap deals: base status, org and date filter, then protect type and business type, then
	 * exclusion of combined trades, then the extra dimension filters.
	 */
	private DataSet queryForexData(Map<String, Object> paramMap) {
		QFilter forexFilter = buildForexBaseFilter(paramMap);
		buildQueryFilterByForex(paramMap, forexFilter);
		buildForexFilterByWipeCom(paramMap, forexFilter);
		buildDefineFilter(paramMap, forexFilter);

		String selectField = String.join(",", getSelectFields(paramMap));
		String firstColumnText = ReportHelper.getFirstColumnText(paramMap);
		return QueryServiceHelper.queryDataSet("tm_forex_info", "tm_forex_options",
				selectField + firstColumnText + TM_FOREX_QUERY, forexFilter.toArray(), null);
	}

	/**
	 * Adds an "in" filter on each extra dimension using the primary keys from its
	 * "<dimension>_filter" collection. The skip test is a substring check on
	 * "org,protecttype,biztype", so any dimension name found inside that text is also skipped.
	 */
	protected void buildDefineFilter(Map<String, Object> paramMap, QFilter filter) {
		String[] dimensions = ((String)paramMap.get("dimension_filter")).split(",");
		for (String dimension : dimensions) {
			if ("org,protecttype,biztype".contains(dimension)) {
				continue;
			}
            // Reads the value selected for this dimension; when it is null or empty, the dimension
            // adds no condition.
            DynamicObjectCollection counterparties = (DynamicObjectCollection)paramMap.get(dimension + "_filter");
           	if (counterparties != null && !counterparties.isEmpty()) {
               	filter.and(dimension, "in", counterparties.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
           	}
        }
	}

	/**
	 * When a protect-type filter is set and does not include swaps, the forex data is returned
	 * alone; otherwise swap deals are queried and turned into near and far legs before the union.
	 */
	private DataSet querySwapsDataUnionForex(DataSet forexData, Map<String, Object> paramMap) {
		DynamicObjectCollection protectTypes = (DynamicObjectCollection)paramMap.get("protecttype_filter");
		if (EmptyUtil.isNoEmpty(protectTypes)) {
            Set<Long> typeNum = protectTypes.stream()
    				.filter(f -> ProductTypeEnum.FOREXSWAPS.getId().equals(String.valueOf(f.getLong("id"))))
    				.map(s -> s.getLong("id")).collect(Collectors.toSet());
    		if (typeNum.isEmpty()) {
    			return forexData;
    		}
		}
		QFilter swapsFilter = buildForexBaseFilter(paramMap);
		buildQueryFilterBySwaps(paramMap, swapsFilter);
		buildForexFilterByWipeCom(paramMap, swapsFilter);
		buildDefineFilter(paramMap, swapsFilter);
		String selectField = String.join(",", getSelectFields(paramMap));

		String firstColumnText = ReportHelper.getFirstColumnText(paramMap);
		boolean isSwapsFilter = (Boolean)paramMap.get("swaps_filter");
		DataSet nearDataSet = QueryServiceHelper.queryDataSet("tm_swaps_info", "tm_forex_swaps",
				selectField + firstColumnText + TM_SWAPS_QUERY, swapsFilter.toArray(), null)
				.updateField("protecttype.name", ResManager.loadKDString("'外汇掉期-近端'", "ForexPlCountListRpt_2", "tmc-tm-report", new Object[0]));
		// Marks near legs of SpotToSpot and SpotToFwd swaps as spot legs.
		nearDataSet = nearDataSet.addField("case when swaptype = 'SpotToSpot' or swaptype = 'SpotToFwd' then 1 else 0 end", "spotflag");
		// Builds the far leg from a copy of each near row: buy and sell are reversed (any other
		// value becomes 'diff'), and the amount and remaining amount come from the far fields,
		// with swapdir set to 'isfar'.
		DataSet farDataSet = nearDataSet.copy().updateFields(new String[]{"biztype","amount", "bizrestamt",
						"protecttype.name", "swapdir"}, new String[]{"case when biztype = 'buy' then 'sell' " +
						"when biztype = 'sell' then 'buy' else 'diff' end", "buyamount_far", "farbizrestamt",
				ResManager.loadKDString("'外汇掉期-远端'", "ForexPlCountListRpt_3", "tmc-tm-report", new Object[0]), "'isfar'"});
		// On the far side, only SpotToSpot counts as spot, because a SpotToFwd far leg is
		// forward-dated.
		farDataSet = farDataSet.updateField("spotflag", "case when swaptype = 'SpotToSpot' then 1 else 0 end");
		DataSet returnData = nearDataSet.union(farDataSet);
		// Spot legs are kept only when swaps_filter is set.
		if (!isSwapsFilter) {
			returnData = returnData.filter("spotflag != 1");
		}
		returnData = returnData.removeFields(new String[]{"spotflag"});
		// The business-type filter is applied here, after the far legs are reversed.
		// buildQueryFilterBySwaps loaded both directions, so a "buy" filter keeps near buy legs
		// and the far legs of sell swaps.
		String bizType = (String)paramMap.get("biztype_filter");
		if (EmptyUtil.isNoEmpty(bizType)) {
			String[] bizTypeArray = bizType.replaceFirst(",", "").split(",");
			String join = String.join("','", bizTypeArray);
			returnData = returnData.filter("biztype in ('" + join + "')");
		}

		// The select lists columns in the same order as the forex query, so the union lines up
		// column by column.
		return forexData.union(returnData.select(selectField + ",orgtext,id,pair,amount,bizrestamt,settledelay,billstatus,bizdate," +
				"protecttype.number,protecttype.name,swapdir,currency,currencynumber"));
	}

	/**
	 * Loads the business-operation records of every deal and swap in the dataset, with one row per
	 * operation entry.
	 */
	private DataSet queryBizRecordData(DataSet forexData) {
		Set<Long> dataSetIds = ReportHelper.getDataSetIds(forexData, "id");
		QFilter qFilter = new QFilter("tradebillid", "in", dataSetIds);
		return QueryServiceHelper.queryDataSet("tm_bizrecord_data", "tm_bizrecord",
				BIZ_RECORD, qFilter.toArray(), null);
	}

	/**
	 * Rebuilds each record's holding at the end date and its per-op amounts in the date range,
	 * then joins these to the converted deal rows. The result has one row per business record,
	 * carrying recordeid, which later joins to the P&L data.
	 */
	private DataSet dealHistoryBizRecordDataSet(DataSet calForexData, DataSet bizRecordData, Map<String, Object> paramMap) {
		String currUnit  = (String) paramMap.get("amtunit_filter");
		String unit = ReportHelper.getUnit(currUnit);
		Date startdate = (Date) paramMap.get("startdate_filter");
		Date enddate = (Date) paramMap.get("enddate_filter");
		String enddateStr = TcDateUtils.formatString(enddate, "yyyyMMdd");
		// 查询出单据的原始日期，用于过滤截止日之后的单据
		DataSet ds = bizRecordData.copy();
		Set<Long> ids = new HashSet<>(16);
		for (Row row : ds) {
			ids.add(row.getLong("srcbizbill"));
		}
		DataSet bizBillDataSet = QueryServiceHelper.queryDataSet("tm_businessbill_info", "tm_businessbill",
				"id as srcbizbill,bizdate as bizbillopdate", new QFilter("id", "in", ids).toArray(), null);
		String[] fieldNames = bizRecordData.getRowMeta().getFieldNames();
		bizRecordData = bizRecordData.leftJoin(bizBillDataSet).on("srcbizbill", "srcbizbill")
				.select(fieldNames, new String[]{"to_char(bizbillopdate, 'yyyyMMdd') bizbillopdate"}).finish();
		List<String> updateList = new ArrayList<>(16);
		StringBuilder builder = new StringBuilder();
		builder.append("recordeid");
		builder.append(",tradebillid");
		builder.append(",swapdir");
		// Amounts are divided by the unit factor from ReportHelper.getUnit here; the rate is
		// applied later, after the join with the deal data.
		builder.append(String.format(",restamt/%s restamt", unit));
		builder.append(String.format(",entryentity.amount/%s eamount", unit));
		// eamt sums only the entries dated on or before the end date, while eamount sums every
		// entry.
		builder.append(",case when to_char(entryentity.opdate, 'yyyyMMdd') <= '");
		builder.append(enddateStr);
		builder.append("' then ");
		builder.append(String.format("entryentity.amount/%s", unit));
		builder.append(" else 0 end as eamt");
		// For each selected op, sums the entry amounts whose bizop is x, x_n or x_f and whose date
		// falls within the start-end range; only the text before the first underscore is used as
		// x.
		for (String bizRecord : bizRecordAmtList){
			String[] split = bizRecord.split("_");
			builder.append(",");
			builder.append("case when entryentity.bizop in ('");
			builder.append(split[0]);
			builder.append("','");
			builder.append(split[0]);
			builder.append("_n','");
			builder.append(split[0]);
			builder.append("_f");
			builder.append("') and ");
			builder.append(getDateRangeStr("entryentity.opdate", startdate, enddate));
			builder.append(" then ");
			builder.append(String.format("entryentity.amount/%s", unit));
			builder.append(" else 0 end as ");
			builder.append(bizRecord);
			// The matching rate expression for each per-op amount is applied after the join, where
			// the rate column is available.
			updateList.add(bizRecord+"*rate");
		}
		// Drops records whose source bill is dated after the end date; records without a source
		// bill date are kept.
		bizRecordData = bizRecordData.filter("bizbillopdate = null or bizbillopdate <='"+enddateStr+"'");
		DataSet select = bizRecordData.select(builder.toString());
		GroupbyDataSet groupSet = select.groupBy(new String[]{"tradebillid", "swapdir", "recordeid"});
		for (String sum : bizRecordAmtList) {
			groupSet.sum(sum);
		}
		// restamt repeats on every entry row of a record, so max takes it once instead of adding
		// it up.
		groupSet.max("restamt");
		groupSet.sum("eamount");
		groupSet.sum("eamt");
		DataSet gDataset = groupSet.finish();
		List<String> selectFields = getSelectFields(paramMap);
		selectFields.add("hbizamt");
		String[] newArray = ReportHelper.concat(bizRecordAmtList.toArray(new String[0]), DEAL_SELECT);
		newArray = ReportHelper.concat(selectFields.toArray(new String[0]), newArray);
		newArray = ReportHelper.concat(new String[]{"recordeid"}, newArray);

		for (String sum : bizRecordAmtList) {
			gDataset = gDataset.updateField(sum, "case when " + sum + " = null then 0 else  " + sum + " end");
		}
		gDataset = gDataset.updateFields(new String[]{"eamount", "eamt"},
				new String[]{"case when eamount = null then 0 else eamount end",
				"case when eamt = null then 0 else eamt end"});
		// The holding at the end date is the current remaining amount plus the operations after
		// the end date. Example: restamt 100, entries 30 (before the end date) and 20 (after) →
		// eamount 50, eamt 30, hbizamt 100 + 50 - 30 = 120.
		gDataset = gDataset.addField("restamt + eamount - eamt", "hbizamt");
		String[] concat = gDataset.getRowMeta().getFieldNames();
		GroupbyDataSet g2DataSet = gDataset.select(concat).groupBy(new String[]{"recordeid", "tradebillid", "swapdir"});
		g2DataSet.sum("hbizamt");
		for (String sum : bizRecordAmtList) {
			g2DataSet.sum(sum);
		}
		DataSet g2Dataset = g2DataSet.finish();

		// The right join keeps every grouped record row and takes the deal fields by trade id and
		// swap leg; the holding and per-op amounts are then multiplied by the deal's conversion
		// rate.
		DataSet dataSet = calForexData.rightJoin(g2Dataset)
					.on("id", "tradebillid").on("swapdir", "swapdir").select(newArray).finish()
					.updateFields(bizRecordAmtList.toArray(new String[0]), updateList.toArray(new String[0]))
				.updateFields(new String[]{"hbizamt"}, new String[]{"hbizamt*rate"});

		return dataSet;
	}

	// 根据业务操作进行查询损益数据
	private DataSet queryPlInfoData(DataSet forexData, Map<String, Object> paramMap) {
		DataSet forexDataCopy = forexData.copy();
		Set<Long> tradeIds = new HashSet<>(16);
		Set<Long> bizRecordIds = new HashSet<>(16);
		for (Row row : forexDataCopy) {
			tradeIds.add(row.getLong("id"));
			// 只保留期初持仓金额大于0的部分
			BigDecimal bizRestAmt = row.getBigDecimal("hbizamt");
			if (bizRestAmt != null && bizRestAmt.compareTo(BigDecimal.ZERO) > 0) {
				bizRecordIds.add(row.getLong("recordeid"));
			}
		}
		QFilter qFilter = new QFilter ("tradebill.id", "in", tradeIds);
		// Excludes P&L entries that are not linked to a business record.
		qFilter.and(new QFilter("bizrecord", "!=", 0L).and(QFilter.isNotNull("bizrecord")));
		DataSet plDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_data", "tbo_plinfo", PL_INFO,
				qFilter.toArray(), null);
		QFilter plFilter = new QFilter("bizrecord", "in", bizRecordIds);	// 业务操作ID过滤
		Date endDate = (Date)paramMap.get("enddate_filter");
		// Restricts the history to updates up to the end date.
		plFilter.and("updatedate", "<=", endDate);
		String[] fieldNames = plDataSet.getRowMeta().getFieldNames();
		DataSet plHistoryDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_history_data","tbo_plinfo_history",
				PL_HISTORY_INFO,  plFilter.toArray(), "plbill,updatedate");
		// maxP takes each value from the row with the latest updatedate per P&L bill, so this
		// yields the latest floating P&L and its currency as of the end date.
		DataSet plHDataSet = plHistoryDataSet.groupBy(new String[]{"plbill"}).maxP("updatedate", "floatplamt")
				.maxP("updatedate", "plcurrency").maxP("updatedate", "plcurrencyNumber").finish();
		return plDataSet.leftJoin(plHDataSet).on("id", "plbill").select(fieldNames,
				new String[]{"floatplamt", "plcurrency", "plcurrencyNumber"}).finish();
	}
	
	// 获取查询字段列表
	private List<String> getSelectFields(Map<String, Object> paramMap) {
		// Returns a new list of the requested fields without the computed ones, so callers may add
		// or remove entries without affecting paramMap.
		List<String> fields = (List<String>)paramMap.get("fields");
		Set<String> noSelectFields = new HashSet<>(16);
		noSelectFields.add("orgtext");
		noSelectFields.add("sumlevel");
		noSelectFields.add("hbizamt");
		noSelectFields.add("protecttypeid");
		noSelectFields.add("amount");
		noSelectFields.add("contractamt");
		noSelectFields.add("coamtcurrency");
		noSelectFields.add("plcurrency");
		noSelectFields.add("floatplamt");
		noSelectFields.add("gainplamt");
		noSelectFields.add("lossplamt");
		List<String> selectField = new ArrayList<>(16);
		for (String field : fields) {
			if (!noSelectFields.contains(field)) {
				selectField.add(field);
			}
		}
		return selectField;
	}

	/**
	 * Common deal filter: billstatus must be SURVIVAL or FINISH, org must be among the org ids
	 * allowed by the query parameters, and bizdate must be no later than the end date when one is
	 * set.
	 */
	private QFilter buildForexBaseFilter(Map<String, Object> paramMap) {
		QFilter filter = new QFilter("billstatus", "in",
				new String[]{TcBillStatusEnum.SURVIVAL.getValue(), TcBillStatusEnum.FINISH.getValue()});
		// 组织管控
		List<Long> orgIds = getQueryOrgIds(this.getQueryParam());
		filter.and("org", "in", orgIds);
		Date endDate = (Date)paramMap.get("enddate_filter");
		if (endDate != null) {
			filter.and(new QFilter("bizdate", "<=", endDate));  // 业务日期过滤
		}
		return filter;
	}

	// 构造外汇单据的过滤条件
	private void buildQueryFilterByForex(Map<String, Object> paramMap, QFilter filter) {
		// With no protect-type filter, the types default to spot, forward and option; otherwise
		// every selected type except swaps is used, since swaps are queried separately.
		DynamicObjectCollection protectTypes = (DynamicObjectCollection)paramMap.get("protecttype_filter");
		Set<Long> typeNum = new HashSet<>(4);
		if (EmptyUtil.isNoEmpty(protectTypes)) {
			typeNum = protectTypes.stream()
					.filter(f -> !ProductTypeEnum.FOREXSWAPS.getId().equals(String.valueOf(f.getLong("id"))))
					.map(s -> s.getLong("id")).collect(Collectors.toSet());
		}else {
			typeNum.add(Long.parseLong(ProductTypeEnum.FOREXSPOT.getId()));
			typeNum.add(Long.parseLong(ProductTypeEnum.FOREXFORWARD.getId()));
			typeNum.add(Long.parseLong(ProductTypeEnum.FOREXOPTION.getId()));
		}
		filter.and("protecttype.id", "in", typeNum);
		
		// The value is expected in the form ",x,y"; see buildBizRecordList.
		String bizType = (String)paramMap.get("biztype_filter");
		if (EmptyUtil.isNoEmpty(bizType)) {
			String[] bizTypeArray = bizType.replaceFirst(",", "").split(",");
			filter.and("biztype", "in", Arrays.stream(bizTypeArray).collect(Collectors.toSet()));
		}
	}

	/**
	 * Limits the query to swaps. When the business type names only buy or only sell, the opposite
	 * type is added as well, because the far leg reverses the direction and
	 * querySwapsDataUnionForex filters again after the reversal.
	 */
	private void buildQueryFilterBySwaps(Map<String, Object> paramMap, QFilter filter) {
		filter.and("protecttype.id", "=", Long.parseLong(ProductTypeEnum.FOREXSWAPS.getId()));
		String bizType = (String)paramMap.get("biztype_filter");
		if (EmptyUtil.isNoEmpty(bizType)) {
			String[] bizTypeArray = bizType.replaceFirst(",", "").split(",");
			Set<String> bizTypeSet = Arrays.stream(bizTypeArray).collect(Collectors.toSet());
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
	 *  构建过滤掉扫空对敲互倒的过滤条件
	 */
	private void buildForexFilterByWipeCom(Map<String, Object> paramMap, QFilter forexFilter) {
		// When wipecom_filter is set, collects the trade bills listed in audited combined trades
		// and option combinations whose audit date falls within the range, and excludes those
		// deals.
		boolean wipecomFilter = (Boolean)paramMap.get("wipecom_filter");
		if (!wipecomFilter) {
			return;
		}
		Date startDate = (Date)paramMap.get("startdate_filter");
		Date enddate = (Date)paramMap.get("enddate_filter");
		// Adding 86399 seconds moves the end to the last second of that day, so audits made later
		// on the end day are included.
		enddate = TcDateUtils.addSecond(enddate, 86399);
		QFilter filter = new QFilter("billstatus", "=", TcBillStatusEnum.AUDIT.getValue());
		if (startDate != null) {
			filter.and("auditdate", ">=", startDate);
		}
		filter.and("auditdate", "<=", enddate);
		Set<Long> idSet = new HashSet<>(16);
		DynamicObjectCollection combtrades = QueryServiceHelper.query("tm_combtrade", "entryentity.tradebill", filter.toArray());
		Set<Long> combIdSet = combtrades.stream().map(e -> e.getLong("entryentity.tradebill")).collect(Collectors.toSet());
		if (EmptyUtil.isNoEmpty(combIdSet)) {
			idSet.addAll(combIdSet);
		}
		DynamicObjectCollection optioncombs = QueryServiceHelper.query("tm_optioncomb", "billno,entrys,entrys.tradeno",
				filter.toArray());
		Set<Long> opIdSet = optioncombs.stream().map(e -> e.getLong("entrys.tradeno")).collect(Collectors.toSet());
		if (EmptyUtil.isNoEmpty(opIdSet)) {
			idSet.addAll(opIdSet);
		}
		if (!idSet.isEmpty()) {
			forexFilter.and("id", "not in", idSet);
		}
	}

	/**
	 * 按照汇率单位对外汇金额字段进行汇率转换
	 */
	private DataSet calForexDataByRateUnit(DataSet forexData, Map<String, Object> paramMap) {
		// Converts deal amounts into the chosen amount currency using the quote and end date, and
		// divides them by the unit factor. It also derives id codes for protect type and business
		// type that are used for sorting.
		DynamicObject currency = (DynamicObject)paramMap.get("coamtcurrency_filter");  // 金额本位币
		DynamicObject forexQuote = (DynamicObject)paramMap.get("fquote_filter");   // 外汇报价
		String currUnit  = (String) paramMap.get("amtunit_filter");
		Date endDate = (Date)paramMap.get("enddate_filter");
		String unit = ReportHelper.getUnit(currUnit);
		DataSet exchgRateDataSet = ReportHelper.calRateDataSet(currencyIds, rateList, forexData,
				forexQuote, currency, Collections.singletonList("currency"),
				Collections.singletonList("currencynumber"), endDate, tipPairs);
		List<String> selectFields = getSelectFields(paramMap);
		selectFields.remove("protecttype");
		// The protecttypeid codes run from '1' to '5' in the order spot, forward, swap near leg,
		// swap far leg, other; biztypeid uses '1' for buy, '2' for sell and '3' for anything else.
		String[] selectField = new String[] {"id", "orgtext", "rate", "protecttype.name as protecttype",
				"case when protecttype.number = '01FOREXSPOT' then '1' when protecttype.number = '02FOREXFORWARD' " +
						"then '2' when protecttype.number = '03FOREXSWAPS' and swapdir = 'isnear' then '3' " +
						"when protecttype.number = '03FOREXSWAPS' and swapdir = 'isfar' then '4' else '5' end as protecttypeid",
				"case when biztype = 'buy' then '1' when biztype = 'sell' then '2' else '3' end as biztypeid",
				String.format("case when billstatus = 'D' then bizrestamt*rate/%s else 0 end as bizamt", unit),
				String.format("amount*rate/%s as amount", unit),
				"billstatus", "bizdate", "swapdir", "currency", "currencynumber"};
		selectField = ReportHelper.concat(selectField, selectFields.toArray(new String[0]));

		DataSet finish = forexData.leftJoin(exchgRateDataSet).on("currency", "currency").select(selectField).finish();
		// Adds the chosen amount currency's id as a constant column.
		finish = finish.addField(currency.getString("id"), "coamtcurrency");
		return finish;
	}

	/**
	 * 按照损益币种单位对损益金额字段进行汇率转换
	 */
	private DataSet calPlInfoData(DataSet plInfoData, Map<String, Object> paramMap) {
		// Converts P&L into the chosen P&L currency. Floating P&L uses the rate of its history
		// currency, and realized P&L uses the rate of the P&L entry's currency; realized P&L and
		// per-op P&L count only inside the date range.
		DynamicObject currency = (DynamicObject)paramMap.get("plcurrency_filter");  // 损益币种
		DynamicObject forexQuote = (DynamicObject)paramMap.get("fquote_filter");
		String currUnit  = (String) paramMap.get("amtunit_filter");
		String unit = ReportHelper.getUnit(currUnit);
		Date startDate = (Date)paramMap.get("startdate_filter");
		Date enddate = (Date)paramMap.get("enddate_filter");
		String dateRangeStr = getDateRangeStr("entrys.bizdate", startDate, enddate);
		DataSet exchgRateDataSet = ReportHelper.calRateDataSet(plCurrencyIds, plRateList, plInfoData,
				forexQuote, currency, Arrays.asList("plcurrency", "bizbillplcurrency"),
				Arrays.asList("plcurrencyNumber", "bizbillplcurrencynumber"), enddate, this.tipPairs);
		// tipPairs also holds pairs left by calForexDataByRateUnit, so a missing quote setting for
		// either conversion stops the report here.
		if (!EmptyUtil.isEmpty(this.tipPairs)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
									"ForwRateAgreeListRpt_0", "tmc-tm-report", new Object[0]),
							String.join("、", this.tipPairs), forexQuote.getString("number")));
		}
		// The gain and loss columns split floating P&L by sign: a value of -50 goes to lossplamt,
		// with gainplamt set to 0.
		String[] selectField = new String[] {"id", "tradeid", "org", "plcurrency", "swapdir", "bizrecordid",
				"bizbillplcurrency", "bizbillplcurrencynumber", String.format("floatplamt*rate/%s as floatplamt", unit),
				String.format("case when floatplamt > 0 then floatplamt*rate/%s else 0 end as gainplamt", unit),
				String.format("case when floatplamt < 0 then floatplamt*rate/%s else 0 end as lossplamt", unit),
				"case when " + dateRangeStr + String.format(" then entrys.plamt/%s else 0 end as plamt", unit)
		};
		String[] select = new String[bizRecordPlList.size()];

		for (int i = 0; i < bizRecordPlList.size(); i++) {
			String bizRecord = bizRecordPlList.get(i);
			String[] split = bizRecord.split("_");
			String name = split[0];
			// Per-op P&L adds up the entries whose biztype is x, x_n or x_f within the date range,
			// matching the per-op amount expressions.
			select[i] = "case when entrys.biztype in ('"+ name+ "','"+name+"_n','"+name+"_f"+"') and " +
					dateRangeStr + String.format(" then entrys.plamt/%s else 0 end as ", unit) + bizRecord;
		}
		String[] concat = ReportHelper.concat(select, selectField);
		// The first join applies the rate for the floating P&L currency; the second joins again on
		// the entry's own P&L currency and keeps that rate as plexrate.
		DataSet plDataSet = plInfoData.leftJoin(exchgRateDataSet.distinct()).on("plcurrency", "currency").select(concat).finish();
		plDataSet = plDataSet.leftJoin(exchgRateDataSet.distinct())
				.on("bizbillplcurrency", "currency")
				.select(plDataSet.getRowMeta().getFieldNames(), new String[]{"rate as plexrate"}).finish();
		// Realized P&L and per-op P&L are then scaled by plexrate, because they are stated in the
		// entry's currency.
		plDataSet = plDataSet.updateField("plamt", "plamt*plexrate");
		for (String bizRecord : bizRecordPlList) {
			plDataSet = plDataSet.updateField(bizRecord, bizRecord + "*plexrate");
		}
		// Each P&L bill repeats its floating P&L on every entry row, so max takes it once while
		// realized amounts are summed.
		GroupbyDataSet groupbyDataSet = plDataSet.groupBy(new String[]{"id", "tradeid", "bizrecordid",
				"org", "swapdir", "plcurrency"});
		for (String hisBizRecord : bizRecordPlList) {
			groupbyDataSet.sum(hisBizRecord);
		}
		groupbyDataSet.sum("plamt");
		groupbyDataSet.max("floatplamt");
		groupbyDataSet.max("gainplamt");
		groupbyDataSet.max("lossplamt");
		DataSet allDataSet = groupbyDataSet.finish();
		// Nulls are treated as 0, so totalplamt exists even when only one side has a value:
		// floatplamt 30 with a null plamt gives 30.
		allDataSet = allDataSet.addField("case when floatplamt = null then 0 else floatplamt end + case when plamt = null then 0 else plamt end", "totalplamt");
		return allDataSet;
	}

	/**
	 * Builds a filter expression comparing the field's yyyyMMdd text with the dates, both ends
	 * inclusive; without a start date, only the upper bound is applied.
	 */
	private String getDateRangeStr(String field, Date startDate, Date enddate) {
		StringBuilder sb = new StringBuilder();
		String enddateStr = TcDateUtils.formatString(enddate, "yyyyMMdd");
		if (startDate != null) {
			String startDateStr = TcDateUtils.formatString(startDate, "yyyyMMdd");
			sb.append("to_char(").append(field).append(", 'yyyyMMdd') >= ")
					.append(startDateStr)
					.append(" and to_char(").append(field).append(", 'yyyyMMdd') <= ").append(enddateStr);
		}else {
			sb.append("to_char(").append(field).append(", 'yyyyMMdd') <= ").append(enddateStr);
		}
		return sb.toString();
	}

	/**
	 * Depends on the flags and op lists set in queryDataSet: it adds either floating P&L or gain
	 * and loss, then realized, total, the two end-date columns with tooltips, and one amount and
	 * one P&L column per selected op.
	 */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> cols) throws Throwable {
		if (isShowFloatPlamt) {
			cols.add(createColum("floatplamt", "plcurrency", new LocaleString(
					ResManager.loadKDString("浮动损益", "ForexPlCountListRpt_4", "tmc-tm-report", new Object[0]))));
		}
		if (isShowGainpLossPlamt) {
			cols.add(createColum("gainplamt", "plcurrency", new LocaleString(
					ResManager.loadKDString("浮动盈利", "ForexPlCountListRpt_5", "tmc-tm-report", new Object[0]))));
			cols.add(createColum("lossplamt", "plcurrency", new LocaleString(
					ResManager.loadKDString("浮动亏损", "ForexPlCountListRpt_6", "tmc-tm-report", new Object[0]))));
		}
		cols.add(createColum("plamt", "plcurrency", new LocaleString(
				ResManager.loadKDString("已实现损益", "ForexPlCountListRpt_7", "tmc-tm-report", new Object[0]))));
		if (isShowTotalPlamt) {
			cols.add(createColum("totalplamt", "plcurrency", new LocaleString(
					ResManager.loadKDString("总损益", "ForexPlCountListRpt_8", "tmc-tm-report", new Object[0]))));
		}
		ReportColumn hbizamtEndColum = createColum("hbizamt_end", "coamtcurrency",
				new LocaleString(ResManager.loadKDString("截止日持仓金额", "ForexPlCountListRpt_11", "tmc-tm-report", new Object[0])));
		hbizamtEndColum.setCtlTips(new Tips("text", null, new LocaleString(
				ResManager.loadKDString("计算到统计截止日期的交易持仓金额", "ForexPlCountFilterRpt_14", "tmc-tm-report", new Object[0])), false, null));
		cols.add(hbizamtEndColum);
		ReportColumn floatplamtEndColum = createColum("floatplamt_end", "plcurrency",
				new LocaleString(ResManager.loadKDString("截止日浮动损益", "ForexPlCountListRpt_12", "tmc-tm-report", new Object[0])));
		floatplamtEndColum.setCtlTips(new Tips("text", null, new LocaleString(
				ResManager.loadKDString("计算到统计截止日期的交易浮动损益", "ForexPlCountFilterRpt_15", "tmc-tm-report", new Object[0])), false, null));
		cols.add(floatplamtEndColum);

		for (String bizRecord : bizRecordAmtList) {
			// The caption uses the op name that BizOperateEnum returns for the text before the
			// first underscore.
			String[] split = bizRecord.split("_");
			cols.add(createColum(bizRecord, "coamtcurrency", new LocaleString(
					String.format(ResManager.loadKDString("%1$s金额", "ForexPlCountListRpt_9", "tmc-tm-report", new Object[0]),
							BizOperateEnum.getName(split[0])))));
		}
		for (String bizRecord : bizRecordPlList) {
			String[] split = bizRecord.split("_");
			cols.add(createColum(bizRecord, "plcurrency", new LocaleString(
					String.format(ResManager.loadKDString("%1$s损益", "ForexPlCountListRpt_10", "tmc-tm-report", new Object[0]),
							BizOperateEnum.getName(split[0])))));
		}
		return cols;
	}

	/**
	 * Every column is an amount column that hides zeros and is tied to one of the two constant
	 * currency columns added by reDealResultDataSet.
	 */
	private ReportColumn createColum(String field, String currencyField, LocaleString res) {
		ReportColumn col = new ReportColumn();
		col.setFieldKey(field);
		col.setFieldType("amount");
		col.setZeroShow(false);
		col.setCurrencyField(currencyField);
		col.setCaption(res);
		return col;
	}
	
	/**
	 * Puts the dimensions into a set along with orgtext and the needed id fields, so duplicates
	 * collapse and the order is not guaranteed; sorting uses getOrderBy instead.
	 */
	private static String[] getStatDim(Map<String, Object> paramMap) {
		String statDim = (String)paramMap.get("dimension_filter");
        Set<String> otherStatdim = Arrays.stream(statDim.split(",")).collect(Collectors.toSet());
		otherStatdim.add("orgtext");
		if (statDim.contains("protecttype")) {
			otherStatdim.add("protecttypeid");
		}
		if (statDim.contains("biztype")) {
			otherStatdim.add("biztypeid");
		}
		String[] statDimArr = new String[otherStatdim.size()];
		return otherStatdim.toArray(statDimArr);
	}

}
