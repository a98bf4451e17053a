/*
 * Builds a swap report from tm_rateswap trades. Pay and receive contract amounts are converted
 * into the report currency. Historic amounts come from the latest buy and sell cash flows of each
 * business record, and floating and closing profit and loss come from the P&L bills and their
 * history. The rows are summed per dimension: period amounts over date-filtered rows and end
 * amounts over all rows. Rows with nothing to show are then dropped. The dimension fields set in
 * queryDataSet are read by the overridden total, subtotal and tree hooks, and both rate
 * conversions share the currency and rate lists and the collected unquoted currency pairs.
 */
package kd.tmc.tbo.report.swap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

/**
 * 掉期台账报表
 */
public class SwapReportDataPlugin extends AbstractTmcTreeReportDataPlugin {
	/**
	 * Query columns for swap trades; the aliases give the names later steps expect, such as
	 * paycurrency, orgtext and conamtpay_original, so renaming one breaks the joins, groupings and
	 * expressions that use it.
	 */
	private static final String TM_RATESWAP = "id,billno,org,org.name orgtext,org.number,bizdate,billstatus,currency paycurrency,"
			+ "currency.number paycurrencynumber,currency.name paycurrencytext,amount conamtpay_original,"
			+ "reccurrency reccurrency,reccurrency.number reccurrencynumber,reccurrency.name reccurrencytext, recamount conamtrec_original";
	/**
	 * Cash flow columns; cfbizrecordid is exposed as bizrecordid so it can be grouped with billid
	 * and later joined to the swap rows.
	 */
	private static final String TM_CASHFLOW = "id,billid,billno,cfdirection,cfispay,cfbizrecordid bizrecordid";
	/**
	 * Business bill columns; cashflow_pay and cashflow_rec are the keys matched against the chosen
	 * cash flow ids.
	 */
	private static final String TM_BUSINESS_BILL = "bizdate,billstatus,cashflow_pay,cashflow_rec";
	/**
	 * P&L bill columns with one row per entry; tradeid links a bill back to its swap id, and
	 * bizrecordid ties it to the history query.
	 */
	private static final String PL_INFO = "id,org,"
			+ "tradebill.id as tradeid,"
			+ "bizrecord as bizrecordid,"
			+ "entrys.biztype,"
			+ "entrys.bizbillplcurrency bizbillplcurrency,"
			+ "entrys.bizbillplcurrency.number bizbillplcurrencynumber, "
			+ "entrys.plamt,"
			+ "entrys.bizdate,swapdir";
	/**
	 * P&L history columns; plcurrency is aliased to currency so the rate join in
	 * plExchangeRateConversion can match on it.
	 */
	private static final String PL_HISTORY_INFO = "plbill,updatedate,floatplamt,"
			+ "plcurrency as currency,plcurrency.number as plcurrencyNumber";
	public static final String SUFFIX_TEXT = "text";

	/**
	 * Raw dimension filter value, split on underscores into dimensionArr; isNeedOrgTree compares
	 * it whole with org.
	 */
	private String dimensions;
	/**
	 * Dimension codes in display order; null until queryDataSet runs, yet sumNameField,
	 * groupFields, getSelectFields and the subtotal code all read it.
	 */
	private String[] dimensionArr;
	private String showType;
	/**
	 * Only the value rateswap selects rate swaps and adds the original-currency P&L amount fields;
	 * any other value selects currency swaps.
	 */
	private String swapType;
	/**
	 * Grouping columns from buildGroup: each dimension followed by its text column, e.g.
	 * org_paycurrency gives org, orgtext, paycurrency, paycurrencytext.
	 */
	private List<String> groups;
	
	// 货币id（用于取汇率）
	private final List<Long> currencyIds = new ArrayList<>();
	// 货币兑汇率信息
	private final List<Object[]> rateList = new ArrayList<>();
	// 浮盈浮亏币别id（用于取汇率）
	private final List<Long> plCurrencyIds = new ArrayList<>();
	// 浮盈浮亏币别汇率信息
	private final List<Object[]> plRateList = new ArrayList<>();
	// 未设置报价方式的货币对提示信息，每个对只记录一条
	private final LinkedHashSet<String> tipPairs = new LinkedHashSet<>(16);

	/**
	 * Runs the whole pipeline, and the order matters because each step adds columns the next one
	 * reads. buildHistoryAmt needs the report amounts from the rate conversion, and
	 * queryPlInfoData needs the historic amounts and bizrecordid from buildHistoryAmt.
	 */
	@Override
	public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
		Map<String, Object> paramMap = this.transQueryParam(reportQueryParam);
		List<Long> orgIds = this.getQueryOrgIds(reportQueryParam);
		dimensions = (String) this.getFilterValue("filter_dimension", reportQueryParam);
		showType = (String) this.getFilterValue("filter_showttype", reportQueryParam);
		swapType = (String) this.getFilterValue("filter_swaptype", reportQueryParam);
		// The dimension filter must hold a value, since split is called on it directly.
		dimensionArr = dimensions.split("_");
		groups = buildGroup(dimensionArr);

		/** 过滤出符合条件的掉期业务数据，汇率转换 */
		DataSet swapBills = querySwapTradeBills(paramMap, orgIds);
		swapBills = exchangeRateConversion(paramMap, swapBills);

		/**  查询出每个掉期的历史金额和存续状态 */
		swapBills = buildHistoryAmt(paramMap, swapBills);

		/** 查询浮盈浮亏变动历史信息 */
		DataSet plDataSet = queryPlInfoData(paramMap, swapBills);
		plDataSet = plExchangeRateConversion(paramMap, plDataSet);

		/**  关联浮盈浮亏数据 */
		String[] swapBillNames = swapBills.getRowMeta().getFieldNames();
		// The left join keeps swaps without P&L bills; for them the six P&L columns stay null.
		DataSet allBills = swapBills
				.leftJoin(plDataSet).on("id", "tradeid")
				.select(swapBillNames, getPlFields())
				.finish();

		/** 过滤指定日期以后的数据 */
		Date startDate = (Date) paramMap.get("filter_startdate");
		DataSet bills;
		// The start date limits only the period figures; the end sums below use allBills, which
		// covers every trade up to the end date that the query already applied.
		if (startDate != null) {
			bills = allBills.filter("to_char(bizdate, 'yyyyMMdd') >=" + TcDateUtils.formatString(startDate, "yyyyMMdd"));
		} else {
			bills = allBills;
		}

		/** 组装所有金额字段，并进行汇总 */
		String unit = (String) paramMap.get("filter_currencyunit");

		List<String> amountFields = getAmountFields(groups);
		// These four are the only original-currency P&L fields; their report counterparts are
		// always in the list from getAmountFields.
		if ("rateswap".equals(swapType)) {//利率互换才有浮盈字段
			amountFields.add("floatpl_original");
			amountFields.add("pl_original");
			amountFields.add("totalpl_original");
			amountFields.add("floatpl_end_original");
		}
		// Names containing _end_ are end-of-period amounts, e.g. hisamtpay_end_report goes to the
		// first list and hisamtpay_report to the second.
		List<String> endAmountFields = amountFields.stream().filter(e ->e.contains("_end_")).collect(Collectors.toList());
		List<String> notendAmountFields = amountFields.stream().filter(e ->!e.contains("_end_")).collect(Collectors.toList());

		// Period sums come from the date-filtered rows and end sums from all rows; sumDataSet
		// fills each _end_ field from its plain counterpart before summing.
		DataSet allDataSet = sumDataSet(bills, notendAmountFields, unit, false);
		DataSet endAllDataSet = sumDataSet(allBills, endAmountFields, unit, true);

		// The end set drives the left join on every group column, so a group whose trades all fall
		// before the start date still appears, with null period sums.
		JoinDataSet joinDataSet = endAllDataSet.leftJoin(allDataSet);
		for (String group : groups) {
			joinDataSet.on(group, group);
		}

		String[] fields = ReportHelper.concat(allDataSet.getRowMeta().getFieldNames(), endAmountFields.toArray(new String[0]));
		DataSet finish = joinDataSet.select(fields).finish();
		// Drops groups whose contract, end historic and end P&L report amounts are all zero or
		// null.
		finish = filterDataSet(finish);

		return finish;

	}

	/**
	 * 过滤掉合同金额、期末历史金额及期末浮盈浮亏全部为0或为空的记录
	 */
	private DataSet filterDataSet(DataSet dataSet) {
		// Conditions are joined with or, and and binds tighter, so a row is kept when any listed
		// amount is both non-zero and non-null; the last clause closes the trailing or of each
		// block.
		StringBuilder sb = new StringBuilder();
		// contains matches both the code and the text group column, e.g. paycurrency and
		// paycurrencytext.
		boolean contaiPaycurrency = this.groups.stream().anyMatch(e -> e.contains("paycurrency"));
		boolean contaiReccurrency = this.groups.stream().anyMatch(e -> e.contains("reccurrency"));


		if(contaiPaycurrency) {
			// 按支付币别分组时，保留支付方向报表币金额不为0的记录
			sb.append("conamtpay_report != 0 and conamtpay_report != null or hisamtpay_end_report != 0 and hisamtpay_end_report != null or ");
		}
		if (contaiReccurrency) {
			// 按收取币别分组时，保留收取方向报表币金额不为0的记录
			sb.append("conamtrec_report != 0 and conamtrec_report != null or hisamtrec_end_report != 0 and hisamtrec_end_report != null or ");
		}

		if (!contaiPaycurrency && !contaiReccurrency) {
			// 未按币别分组时，两个方向的金额都参与判断
			sb.append("conamtpay_report != 0 and conamtpay_report != null or hisamtpay_end_report != 0 and hisamtpay_end_report != null or ");
			sb.append("conamtrec_report != 0 and conamtrec_report != null or hisamtrec_end_report != 0 and hisamtrec_end_report != null or ");
		}
		sb.append("floatpl_end_report != 0 and floatpl_end_report != null");

		dataSet = dataSet.filter(sb.toString());

		return dataSet;
	}

	/**
	 * Report-currency amount columns handed to the base class for total rows.
	 */
	@Override
	public List<String> sumAmountFields() {
		List<String> field = new ArrayList<>(10);
		field.add("conamtpay_report");
		field.add("conamtrec_report");
		field.add("hisamtpay_report");
		field.add("hisamtrec_report");
		field.add("floatpl_report");
		field.add("pl_report");
		field.add("totalpl_report");
		field.add("hisamtpay_end_report");
		field.add("hisamtrec_end_report");
		field.add("floatpl_end_report");
		return field;
	}

	/**
	 * isText always returns false here, so the result is the first dimension plus text, e.g. org
	 * gives orgtext.
	 */
	@Override
	public String sumNameField() {
		String field = dimensionArr[0];
		if (isText(field)) {
			return dimensionArr[0];
		}
		return field + SUFFIX_TEXT;
	}

	@Override
	public List<String> groupFields() {
		return Arrays.stream(dimensionArr).collect(Collectors.toList());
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
	protected boolean isText(String field) {
		return false;
	}

	/**
	 * The organisation tree is used only when org is the sole dimension and the display type is
	 * step.
	 */
	@Override
	protected boolean isNeedOrgTree() {
		return "org".equals(dimensions) && "step".equals(showType);
	}

	/**
	 * filter_total and both currency filters must hold values: the boolean is unboxed and getLong
	 * is called on each currency. After the optional total row, every row gets the P&L and
	 * contract currency ids as the constant columns plcurrency and contcurrency.
	 */
	@Override
	protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		boolean showTotal = (boolean) paramMap.get("filter_total");
		if (showTotal) {
			bizDs = super.addSumRowDataSet(bizDs, paramMap);
		}
		DynamicObject conCurrency = (DynamicObject) paramMap.get("filter_contcurrency");
		DynamicObject plCurrency = (DynamicObject) paramMap.get("filter_plcurrency");
		bizDs = bizDs.addFields(new String[]{String.valueOf(plCurrency.getLong("id")), String.valueOf(conCurrency.getLong("id"))},
				new String[]{"plcurrency", "contcurrency"});
		return bizDs;
	}

	/**
	 * Subtotals are added only with totals on and at least two dimensions. Each level i drops one
	 * more trailing dimension, e.g. org_paycurrency_reccurrency gives groups org, paycurrency,
	 * paycurrencytext at i = 0 and org at i = 1. Each level's rows are unioned into bizDs and
	 * sorted on the kept codes.
	 */
	@Override
	protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		boolean showTotal = (boolean) paramMap.get("filter_total");
		int dimensionLength = dimensionArr.length;
		if (showTotal && dimensionLength >= 2) {
			// subTotalDs is fed back each round, so each level is computed from the previous
			// level's output rather than from the detail rows.
			DataSet subTotalDs = bizDs.copy();
			String[] orderBy = getOrderBy(paramMap);
			for (int i = 0; i < dimensionLength - 1; i++) {
				List<String> groups = getSubGroups(dimensionArr, i);
				subTotalDs = addSubTotalDataSet(subTotalDs, groups, getAmountFields(groups),
						isText(dimensionArr[0]) ? dimensionArr[0] : dimensionArr[0] + SUFFIX_TEXT);
				bizDs = bizDs.union(subTotalDs).orderBy(getSubOrderBy(orderBy, i));
			}
			// rowid and pid are cast to strings and then overwritten: rowid from uniqueRow, while
			// pid and isgroupnode become '0' on every row.
			return bizDs.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"})
					.updateFields(new String[]{"rowid", "pid", "isgroupnode"}, new String[]{uniqueRow, "'0'", "'0'"});
		}
		return bizDs;
	}

	/**
	 * Converts P&L amounts into the chosen P&L currency using rates from the chosen forex quote as
	 * of the end date. The conversion covers both the currency of the latest history record and
	 * each entry's own P&L currency.
	 */
	private DataSet plExchangeRateConversion(Map<String, Object> paramMap, DataSet plInfoData) {
		DynamicObject currency = (DynamicObject) paramMap.get("filter_plcurrency");
		DynamicObject forexQuote = (DynamicObject) paramMap.get("filter_forexquote");
		Date startDate = (Date) paramMap.get("filter_startdate");
		Date enddate = (Date) paramMap.get("filter_enddate");
		String dateRangeStr = getDateRangeStr("entrys.bizdate", startDate, enddate);

		DataSet exchgRateDataSet = ReportHelper.calRateDataSet(plCurrencyIds, plRateList, plInfoData, forexQuote, currency,
				Arrays.asList("currency", "bizbillplcurrency"),
				Arrays.asList("plcurrencyNumber", "bizbillplcurrencynumber"), enddate, tipPairs);

		// tipPairs is shared with exchangeRateConversion, which does not check it, so a contract
		// currency pair without a quote setting also ends the query here, with every collected
		// pair listed and the quote's number.
		if (!EmptyUtil.isEmpty(tipPairs)) {
			throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
					"ForwRateAgreeListRpt_0", "tmc-tm-report", new Object[0]), String.join("、", tipPairs), forexQuote.getString("number")));
		}

		// 获取期末币对应的外汇报价中期末日期的汇率
		String[] plInfoNames = plInfoData.getRowMeta().getFieldNames();
		// Attaches the rate for the currency of the latest history record to each entry row.
		DataSet plDataSet = plInfoData
				.leftJoin(exchgRateDataSet.distinct())
				.on("currency", "currency")
				.select(plInfoNames, new String[]{"rate"}).finish();
		// floatpl_original is the latest floating amount and floatpl_report is that amount times
		// the rate; pl_original keeps an entry's plamt only when its date lies in the range,
		// otherwise 0.
		plDataSet = plDataSet
				.addFields(
						new String[]{"floatplamt", "floatplamt*rate",
								"case when " + dateRangeStr + " then entrys.plamt else 0 end pl_original"}, //平仓损益
						new String[]{"floatpl_original", "floatpl_report", "pl_original"});  //平仓损益
		// Closing P&L uses the rate of the entry's own currency, joined as plexrate.
		plDataSet = plDataSet.leftJoin(exchgRateDataSet.distinct())
				.on("bizbillplcurrency", "currency")
				.select(plDataSet.getRowMeta().getFieldNames(), new String[]{"rate as plexrate"}).finish();
		plDataSet = plDataSet
				.addFields(
						new String[]{"pl_original*plexrate"},
						new String[]{"pl_report"});

		// 取出同一笔的最大值，即浮盈浮亏为截之前最新变动，sum平仓损益，取同一笔
		GroupbyDataSet groupbyDataSet = plDataSet.groupBy(new String[]{"id", "tradeid", "bizrecordid", "org"});
		groupbyDataSet.max("floatpl_original");
		groupbyDataSet.max("floatpl_report");
		groupbyDataSet.sum("pl_original");
		groupbyDataSet.sum("pl_report");
		DataSet allDataSet = groupbyDataSet.finish();
		/** 累计损益（i） ＝ 浮盈浮亏余额（i） + 平仓损益（i） */
		allDataSet = allDataSet.addFields(new String[]{"case when floatpl_original = null then 0 else floatpl_original end + case when pl_original = null then 0 else pl_original end",
						"case when floatpl_report = null then 0 else floatpl_report end + case when pl_report = null then 0 else pl_report end" },
				new String[]{"totalpl_original", "totalpl_report"});

		return allDataSet;
	}

	/**
	 * Builds an inclusive range test on the field's yyyyMMdd text, or only the upper bound when no
	 * start date is given; eight-digit yyyyMMdd values order the same way as the days they stand
	 * for.
	 */
	private String getDateRangeStr(String field, Date startDate, Date enddate) {
		StringBuilder sb = new StringBuilder();
		String enddateStr = TcDateUtils.formatString(enddate, "yyyyMMdd");
		if(startDate != null) {
			String startDateStr = TcDateUtils.formatString(startDate, "yyyyMMdd");
			sb.append("to_char(").append(field).append(", 'yyyyMMdd') >= ").append(startDateStr)
				.append(" and to_char(").append(field).append(", 'yyyyMMdd') <= ").append(enddateStr);
		} else {
			sb.append("to_char(").append(field).append(", 'yyyyMMdd') <= ").append(enddateStr);
		}
		return sb.toString();
	}

	private DataSet queryPlInfoData(Map<String, Object> paramMap, DataSet dataset) {
		// The loop reads a copy, so the passed set is left intact for the caller's later join.
		DataSet dataSetCopy = dataset.copy();
		Set<Long> tradeIds = new HashSet<>(16);
		Set<Long> bizRecordIds = new HashSet<>(16);

		for (Row row : dataSetCopy) {
			tradeIds.add(row.getLong("id"));

			BigDecimal hisamtpay = row.getBigDecimal("hisamtpay_original");
			BigDecimal hisamtrec = row.getBigDecimal("hisamtrec_original");
			// Trade ids are taken from every row, but a business record joins the history query
			// only when either historic amount is not empty.
			if (!EmptyUtil.isEmpty(hisamtpay) || !EmptyUtil.isEmpty(hisamtrec)) {
				bizRecordIds.add(row.getLong("bizrecordid"));
			}
		}

		QFilter qFilter = new QFilter("tradebill.id", "in", tradeIds);
		// Only P&L bills with a non-null, non-zero business record are read.
		qFilter.and(new QFilter("bizrecord", "!=", 0L).and(QFilter.isNotNull("bizrecord")));
		DataSet plDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_data", "tbo_plinfo", PL_INFO,
				qFilter.toArray(), null);

		// 浮盈浮亏历史
		QFilter plFilter = new QFilter("bizrecord", "in", bizRecordIds);
		Date endDate = (Date) paramMap.get("filter_enddate");
		plFilter.and("updatedate", "<=", endDate);
		String[] fieldNames = plDataSet.getRowMeta().getFieldNames();
		// History is limited to records updated up to the end date and sorted by bill and update
		// date.
		DataSet plHistoryDataSet = QueryServiceHelper.queryDataSet("tbo_plinfo_history_data", "tbo_plinfo_history", PL_HISTORY_INFO,
				plFilter.toArray(), "plbill,updatedate");

		// 按浮盈浮亏单分组，取最新一条的浮盈浮亏金额和币种
		DataSet plHDataSet = plHistoryDataSet.groupBy(new String[]{"plbill"}).maxP("updatedate", "floatplamt")
				.maxP("updatedate", "currency")
				.maxP("updatedate", "plcurrencyNumber").finish();

		// Each P&L bill gets the amount and currency of its latest history record; bills with no
		// such record keep null floatplamt and currency.
		return plDataSet.leftJoin(plHDataSet)
				.on("id", "plbill")
				.select(fieldNames, new String[]{"floatplamt", "currency", "plcurrencyNumber"}).finish();
	}

	private DataSet exchangeRateConversion(Map<String, Object> paramMap, DataSet swapBills) {
		// One rate set keyed by currency serves both sides: paycurrency joins for payrate and
		// reccurrency for recrate, and each contract amount is multiplied by its rate. The _report
		// columns are added only when the rate set is not null.
		DynamicObject contcurrency = (DynamicObject) paramMap.get("filter_contcurrency");
		DynamicObject forexquote = (DynamicObject) paramMap.get("filter_forexquote");
		Date endDate = (Date) paramMap.get("filter_enddate");

		DataSet exchgRateDataSet = ReportHelper.calRateDataSet(currencyIds, rateList, swapBills, forexquote, contcurrency,
				Arrays.asList("paycurrency", "reccurrency"),
				Arrays.asList("paycurrencynumber", "reccurrencynumber"), endDate, tipPairs);
		// 买入：获取转换后币种
		if (exchgRateDataSet != null) {
			String[] swapBillFieldNames = swapBills.getRowMeta().getFieldNames();
			// 进款转换金额
			swapBills = swapBills.leftJoin(exchgRateDataSet)
					.on("paycurrency", "currency")
					.select(swapBillFieldNames, new String[]{"rate payrate"}).finish();
			swapBills = swapBills.addFields(new String[]{"conamtpay_original*payrate"},
					new String[]{"conamtpay_report"});

			// 卖出：获取转换后币种
			swapBillFieldNames = swapBills.getRowMeta().getFieldNames();
			// 销款转换金额
			swapBills = swapBills.leftJoin(exchgRateDataSet)
					.on("reccurrency", "currency")
					.select(swapBillFieldNames, new String[]{"rate recrate"}).finish();
			swapBills = swapBills.addFields(new String[]{"conamtrec_original*recrate"},
					new String[]{"conamtrec_report"});
		}

		return swapBills;
	}

	/**
	 * 根据买入（buy）和卖出（sell）方向的现金流量计算历史金额：
	 * 按掉期和业务记录分组，取单据编号最大的现金流量；
	 * 已支付的现金流量关联业务收付款单，取其业务日期和单据状态，
	 * 满足条件时记为已终止，已终止的历史金额记为0，否则取合同金额。
	 * @param paramMap
	 * @param swapBills
	 * @return
	 */
	private DataSet buildHistoryAmt(Map<String, Object> paramMap, DataSet swapBills) {
		//1.获取掉期和现金流的关联信息：id:bizrecord
		Date endDate = (Date) paramMap.get("filter_enddate");
		// 掉期id
		Set<Long> swapIds = ReportHelper.getDataSetIds(swapBills, "id");
		// Buy cash flows are treated as the pay side here, and sell cash flows as the receive side
		// below.
		QFilter payFilter = new QFilter("billid", "in", swapIds);
		payFilter.and("cfdirection", "=", "buy");
		DataSet payCashFlows = QueryServiceHelper.queryDataSet("tm_cashflow_pay_data", "tm_cashflow", TM_CASHFLOW, payFilter.toArray(), null);
		// billno is cast to long so maxP orders numerically: as strings 9 would beat 10, as
		// numbers 10 wins.
		payCashFlows = payCashFlows.updateField("billno", "cast(billno as long)");
		// For each swap and business record, id and cfispay are taken from the cash flow with the
		// largest billno.
		DataSet payLastCashFlows = payCashFlows.groupBy(new String[]{"billid", "bizrecordid"}).maxP("billno", "id").maxP("billno", "cfispay").finish();
		//cfispay为true，说明是已支付，根据支付的业务收付款单找到对应的业务日期
		DataSet payedLastCashFlows = payLastCashFlows.copy().filter("cfispay=true");
		Set<Long> payedLastCashFlowIds = ReportHelper.getDataSetIds(payedLastCashFlows, "id");
		//业务单
		QFilter payBusinessFilter = new QFilter("cashflow_pay", "in", payedLastCashFlowIds);
		DataSet payBusinessBills = QueryServiceHelper.queryDataSet("tm_businessbill_pay_data", "tm_businessbill", TM_BUSINESS_BILL, payBusinessFilter.toArray(), null);


		// 卖出方向现金流关联
		QFilter recFilter = new QFilter("billid", "in", swapIds);
		recFilter.and("cfdirection", "=", "sell");
		DataSet recCashFlows = QueryServiceHelper.queryDataSet("tm_cashflow_pay_data", "tm_cashflow", TM_CASHFLOW, recFilter.toArray(), null);
		recCashFlows = recCashFlows.updateField("billno", "cast(billno as long)");
		DataSet recLastCashFlows = recCashFlows.groupBy(new String[]{"billid", "bizrecordid"}).maxP("billno", "id").maxP("billno", "cfispay").finish();
		//cfispay为true，说明是已收款，根据收款的业务收付款单找到对应的业务日期
		DataSet recPayedLastCashFlows = recLastCashFlows.copy().filter("cfispay=true");
		Set<Long> recPayedLastCashFlowIds = ReportHelper.getDataSetIds(recPayedLastCashFlows, "id");
		//业务单
		QFilter recBusinessFilter = new QFilter("cashflow_rec", "in", recPayedLastCashFlowIds);
		DataSet recBusinessBills = QueryServiceHelper.queryDataSet("tm_businessbill_rec_data", "tm_businessbill", TM_BUSINESS_BILL, recBusinessFilter.toArray(), null);

		// Both sides are grouped the same way, so they share these column names. The left joins
		// keep unpaid cash flows, with null bizdate and billstatus.
		String[] cashFlowFieldNames = payLastCashFlows.getRowMeta().getFieldNames();
		DataSet payDataset = payLastCashFlows
				.leftJoin(payBusinessBills).on("id", "cashflow_pay")
				.select(cashFlowFieldNames, new String[]{"bizdate", "billstatus"})
				.finish();
		DataSet recDataset = recLastCashFlows
				.leftJoin(recBusinessBills).on("id", "cashflow_rec")
				.select(cashFlowFieldNames, new String[]{"bizdate", "billstatus"})
				.finish();

		/**
		 * 已支付、业务单状态为C/F/I且业务日期<=截止日的记为已终止，
		 * 否则（含没有关联业务单的）记为未终止
		 */
		payDataset = payDataset.addField(String.format("case when cfispay=true and billstatus in ('C','F','I') and to_char(bizdate, 'yyyyMMdd') <= %s then true else false end",
				TcDateUtils.formatString(endDate, "yyyyMMdd")), "isend");
		recDataset = recDataset.addField(String.format("case when cfispay=true and billstatus in ('C','F','I') and to_char(bizdate, 'yyyyMMdd') <= %s then true else false end",
				TcDateUtils.formatString(endDate, "yyyyMMdd")), "isend");

		// 现金流数据和原始掉期关联，当现金流未终止时，记录当前金额，否则记录0
		String[] swapBillFieldNames = swapBills.getRowMeta().getFieldNames();
		// The pay join matches on swap id only, so a swap yields one row per pay-side business
		// record and takes that bizrecordid; the receive side then matches on both id and
		// bizrecordid.
		swapBills = swapBills.leftJoin(payDataset).on("id", "billid")
				.select(swapBillFieldNames, new String[]{"isend ispayend", "bizrecordid"}).finish();
		swapBillFieldNames = swapBills.getRowMeta().getFieldNames();
		DataSet finish = swapBills.leftJoin(recDataset).on("id", "billid").on("bizrecordid", "bizrecordid")
				.select(swapBillFieldNames, new String[]{"isend isrecend"}).finish();

		// A historic amount keeps the contract amount while its side's flag is false and is
		// otherwise 0. For example, a pay flag of true with conamtpay_original 1000 gives
		// hisamtpay_original 0.
		finish = finish.addFields(new String[]{
						"case when ispayend=false then conamtpay_original else 0 end",
						"case when ispayend=false then conamtpay_report else 0 end",
						"case when isrecend=false then conamtrec_original else 0 end",
						"case when isrecend=false then conamtrec_report else 0 end"},
				new String[]{"hisamtpay_original", "hisamtpay_report",
						"hisamtrec_original", "hisamtrec_report"});
		return finish;
	}

	private DataSet querySwapTradeBills(Map<String, Object> paramMap, List<Long> orgIds) {
		// 买入/询价币别、卖出/基准币别
		DynamicObjectCollection payCurrency = (DynamicObjectCollection) paramMap.get("filter_paycurrency");
		DynamicObjectCollection chargeCurrency = (DynamicObjectCollection) paramMap.get("filter_reccurrency");
		Date endDate = (Date) paramMap.get("filter_enddate");

		// 组装查询字段
		String selectFields = String.join(",", getSelectFields());
		// Dimension columns from getSelectFields come first; with none, only the base columns are
		// queried.
		String allSelectFields = "";
		if (EmptyUtil.isEmpty(selectFields)) {
			allSelectFields = TM_RATESWAP;
		} else {
			allSelectFields = selectFields + "," + TM_RATESWAP;
		}

		// 组装条件：保护类型、互换类型、组织范围、币别、业务日期及单据状态
		QFilter swapFilter = buildSwapFilter(this.swapType, orgIds, payCurrency, chargeCurrency, endDate);
		DataSet swapBills = QueryServiceHelper.queryDataSet("tm_rateswap_key", "tm_rateswap", allSelectFields, new QFilter[]{swapFilter}, null);

		return swapBills;
	}

	private DataSet sumDataSet(DataSet bills, List<String> fields, String amtUnit, boolean isAddFields) {
		// 期末字段的初始数据部分是全量数据
		if(isAddFields) {
			// Each end column is first created from its name without end_, e.g. floatpl_end_report
			// from floatpl_report, so end sums are the same amounts taken over the rows passed in.
			bills = bills.addFields(fields.stream().map(e -> e.replaceAll("end_", "")).toArray(String[]::new), fields.toArray(new String[0]));
		}
		GroupbyDataSet groupbyDataSet = bills.groupBy(groups.toArray(new String[0]));
		List<String> amountUnitExprs = new ArrayList<>(fields.size());
		for (String amountField : fields) {
			groupbyDataSet.sum(amountField);
			// Each sum is later divided by the unit filter, e.g. a unit of 1000 turns a sum of
			// 5000 into 5.
			amountUnitExprs.add(String.format(amountField + "/%s", amtUnit));
		}
		DataSet allDataSet = groupbyDataSet.finish();
		// 金额转换
		allDataSet = allDataSet.updateFields(fields.toArray(new String[0]), amountUnitExprs.toArray(new String[0]));
		return allDataSet;
	}

	/**
	 * org, paycurrency and reccurrency are skipped because TM_RATESWAP already selects them with
	 * text aliases. Any other dimension dim adds dim and dim.name aliased as dimtext. isText
	 * always returns false, so only the else branch runs.
	 */
	@Override
	protected List<String> getSelectFields() {
		List<String> list = new ArrayList<>(10);
		List<String> noSelectFileds = Arrays.asList("org", "paycurrency", "reccurrency");
		for (String dimension : dimensionArr) {
			if(!noSelectFileds.contains(dimension)) {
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

	/**
	 * Ignores paramMap and returns the dimension codes as they are.
	 */
	private String[] getOrderBy(Map<String, Object> paramMap) {
		return dimensionArr;
	}
	
	/**
	 * Keeps the first length - level - 1 codes, e.g. three dimensions keep two at level 0 and one
	 * at level 1.
	 */
	private String[] getSubOrderBy(String[] dimensions, int level) {
		if (dimensions.length < level) {
			return dimensions;
		}
		String[] orders = new String[dimensions.length - level - 1];
		System.arraycopy(dimensions, 0, orders, 0, dimensions.length - level - 1);

		return orders;
	}

	/**
	 * Used in queryDataSet; with isText always false, every dimension is followed by its text
	 * column.
	 */
	protected List<String> buildGroup(String[] dimensions) {
		List<String> list = new ArrayList<>();
		for (String dimension : dimensions) {
			if (isText(dimension)) {
				list.add(dimension);
			} else {
				list.add(dimension);
				list.add(dimension + SUFFIX_TEXT);
			}
		}
		return list;
	}

	/**
	 * Takes the first length - level - 1 dimensions and adds text columns for all but the first,
	 * whose text name is passed to addSubTotalDataSet separately.
	 */
	private List<String> getSubGroups(String[] dimensions, int level) {
		List<String> groups = new ArrayList<>(6);
		List<String> subGroups = Arrays.asList(dimensions).subList(0, dimensions.length - level - 1);
		groups.addAll(subGroups);

		for (int i = 0; i < subGroups.size(); i++) {
			String group = subGroups.get(i);
			if (i != 0 && !isText(group)) {
				groups.add(group + SUFFIX_TEXT);
			}
		}
		return groups;
	}

	private QFilter buildSwapFilter(String swapType, List<Long> orgIds, DynamicObjectCollection paycurrency, DynamicObjectCollection chargecurrency, Date endDate) {
		// Trades are always limited to the swap protect type, the given org ids and the survival
		// and finish statuses; currency and date conditions are added only when those filters are
		// given.
		QFilter qFilter = new QFilter("protecttype.id", "=", ProductTypeEnum.SWAP.getId());
		// Only rateswap maps to rate; every other value, null included, maps to currency.
		if("rateswap".equals(swapType)) {
			qFilter.and("rateswaptype","=", "rate");
		} else {
			qFilter.and("rateswaptype","=", "currency");
		}
		qFilter.and("org", "in", orgIds);
		Set<Long> payCurIds = new HashSet<>(16);
		if(EmptyUtil.isNoEmpty(paycurrency)){
			paycurrency.forEach(t -> payCurIds.add(t.getLong("id")));
			qFilter.and(new QFilter("currency", "in", payCurIds));
		}
		Set<Long> chargeCurIds = new HashSet<>(16);
		if(EmptyUtil.isNoEmpty(chargecurrency)){
			chargecurrency.forEach(t -> chargeCurIds.add(t.getLong("id")));
			qFilter.and(new QFilter("reccurrency", "in", chargeCurIds));
		}
		// 过滤截至日期内发生的业务
		if (endDate != null) {
			qFilter.and(new QFilter("bizdate", "<=", endDate));
		}
		// 只统计存续和已完成的合同
		qFilter.and("billstatus", "in", new String[]{TcBillStatusEnum.SURVIVAL.getValue(), TcBillStatusEnum.FINISH.getValue()});
		return qFilter;
	}

	/**
	 * Returns the raw value of a named filter item from the query parameter.
	 */
	private Object getFilterValue(String filterName, ReportQueryParam reportQueryParam) {
		FilterInfo filters = reportQueryParam.getFilter();
		FilterItemInfo filterInfo = filters.getFilterItem(filterName);
		return filterInfo.getValue();
	}

	/**
	 * P&L columns carried from plDataSet onto the swap rows in the join.
	 */
	private String[] getPlFields() {
		List<String> list = new ArrayList<>();
		list.add("floatpl_original");
		list.add("floatpl_report");
		list.add("pl_original");
		list.add("pl_report");
		list.add("totalpl_original");
		list.add("totalpl_report");
		return list.toArray(new String[0]);
	}

	/**
	 * Original-currency amounts are summed only when rows are grouped by that side's currency, so
	 * each sum stays within one currency; report-currency amounts are always included.
	 */
	private List<String> getAmountFields(List<String> groups) {
		List<String> list = new ArrayList<>();
		boolean contaiPaycurrency = groups.stream().anyMatch(e -> e.contains("paycurrency"));
		boolean contaiReccurrency = groups.stream().anyMatch(e -> e.contains("reccurrency"));

		if(contaiPaycurrency) {
			list.add("conamtpay_original");
			list.add("hisamtpay_original");
			list.add("hisamtpay_end_original");
		}
		if(contaiReccurrency) {
			list.add("conamtrec_original");
			list.add("hisamtrec_original");
			list.add("hisamtrec_end_original");
		}
		list.add("conamtpay_report");
		list.add("conamtrec_report");
		list.add("hisamtpay_report");
		list.add("hisamtrec_report");
		list.add("hisamtpay_end_report");
		list.add("hisamtrec_end_report");
		list.add("floatpl_report");
		list.add("pl_report");
		list.add("totalpl_report");
		list.add("floatpl_end_report");
		return list;
	}
}
