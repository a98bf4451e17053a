/*
 * Checks each report job end to end: every test hands a form id, optional edits to the input store
 * and a list of steps to Reports.run, then asserts on the returned log, by substring or through
 * row and lastQueryRows. Steps are JSON strings, made with set and QUERY or written out for
 * scheme, click, link, picker and viewDetail steps. The ready arrays fill each report's required
 * filters, so a following query passes the form's checks.
 */
package kd.tmc.tbo.report;

import static kd.tmc.tbo.report.Reports.QUERY;
import static kd.tmc.tbo.report.Reports.entity;
import static kd.tmc.tbo.report.Reports.lastQueryRows;
import static kd.tmc.tbo.report.Reports.row;
import static kd.tmc.tbo.report.Reports.run;
import static kd.tmc.tbo.report.Reports.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * One test a job, each through the runner as the host joins the plug-ins.
 */
class ReportJobsTest {

    /**
     * Filter keys differ between reports, some prefixed with filter_ and others suffixed with
     * _filter, so each report has its own ready set.
     */
    static final String[] FRA_READY = {set("filter_org", "[100,101]"), set("filter_coamtcurrency", 1),
            set("filter_forexquote", 500), set("filter_daterange", "month"), set("filter_dimension", "org_currency"),
            set("filter_istotal", true)};
    static final String[] PLCOUNT_READY = {set("filter_org", "[100,101]"), set("coamtcurrency_filter", 1),
            set("fquote_filter", 500), set("daterange_filter", "month"), set("dimension_filter", "org,protecttype"),
            set("total_filter", true)};
    /**
     * The detail set adds containsfinished and sumbycontract to the steps of the P&L summary set.
     */
    static final String[] DETAIL_READY = {set("filter_org", "[100,101]"), set("coamtcurrency_filter", 1),
            set("fquote_filter", 500), set("daterange_filter", "month"), set("dimension_filter", "org,protecttype"),
            set("containsfinished_filter", true), set("sumbycontract_filter", true), set("total_filter", true)};
    /**
     * The swap set sets no dimension; each test adds the one it needs.
     */
    static final String[] SWAP_READY = {set("filter_org", "[100,101]"), set("filter_contcurrency", 1),
            set("filter_forexquote", 500), set("filter_daterange", "month"), set("filter_total", true)};

    /**
     * Ready steps come first, so the extra steps apply to a form whose required filters are
     * already set.
     */
    static String[] with(String[] ready, String... steps) {
        String[] all = new String[ready.length + steps.length];
        System.arraycopy(ready, 0, all, 0, ready.length);
        System.arraycopy(steps, 0, all, ready.length, steps.length);
        return all;
    }

    @Test
    void forwardRateAgreementProfitAndLoss() throws Exception {
        String out = run("fra", with(FRA_READY, QUERY));
        // CNY deal: floating P&L from the latest history row, realized P&L within the month.
        row(out, "orgtext=总部", "currencytext=人民币", "conamt_report=1000000.00", "floatpl_report=5000.00",
                "pl_report=1200.00", "totalpl_report=6200.00");
        // USD deal dated before the month: only the end-of-period amount, at the 2026-12-01 quote of 7.10.
        assertFalse(row(out, "orgtext=总部", "currencytext=美元", "hisamt_end_report=1420000.00").contains("conamt_report"));
        // The ended deal: paid last cash flow and an audited interest payment before the end date.
        // No floating P&L: the total P&L is the realized P&L.
        row(out, "orgtext=上海分公司", "conamt_report=710000.00", "hisamt_report=0.00", "pl_report=2130.00",
                "totalpl_report=2130.00");
        List<String> rows = lastQueryRows(out);
        // Subtotal rows sit at indexes 2 and 4 and the grand total at 5. The total adds the two
        // orgs' rows: conamt 1000000 + 710000 = 1710000, pl 1200 + 2130 = 3330, and total P&L 5000
        // + 3330 = 8330.
        assertTrue(rows.get(2).contains("orgtext=小计 sumlevel=1") && rows.get(2).contains("hisamt_end_report=2420000.00"));
        assertTrue(rows.get(4).contains("orgtext=小计 sumlevel=1") && rows.get(4).contains("conamt_report=710000.00"));
        assertTrue(rows.get(5).contains("orgtext=合计 sumlevel=2") && rows.get(5).contains("conamt_report=1710000.00")
                && rows.get(5).contains("floatpl_report=5000.00 pl_report=3330.00 totalpl_report=8330.00"), rows.get(5));
        assertEquals(6, rows.size());

        // A P&L record with no business record (bizrecord 0) is not read.
        out = run("fra", input -> entity(input, "tbo_plinfo").add(JsonParser.parseString("{\"id\":4009,\"org\":{\"id\":100},"
                + "\"tradebill\":{\"id\":3001},\"bizrecord\":0,\"entrys\":[{\"id\":40091,\"biztype\":\"interestpay\","
                + "\"bizbillplcurrency\":{\"id\":1},\"plamt\":999,\"bizdate\":\"2026-12-11\"}]}")), with(FRA_READY, QUERY));
        // The extra record's 999 would show in pl_report, but the row still reads 1200.
        row(out, "orgtext=总部", "currencytext=人民币", "conamt_report=1000000.00", "pl_report=1200.00");
    }

    @Test
    void forexProfitAndLossSummary() throws Exception {
        // Multi-choice combo values are written with a leading comma, here the settle business
        // record alone.
        String out = run("forexplcount", with(PLCOUNT_READY, set("bizrecord_filter", ",settle"),
                set("gainloss_filter", true), QUERY));
        // With gainloss on, the gain and loss columns take the place of the single floating P&L
        // column.
        assertTrue(out.contains("gainplamt 浮动盈利, lossplamt 浮动亏损, plamt 已实现损益, totalplamt 总损益, "
                + "hbizamt_end 截止日持仓金额, floatplamt_end 截止日浮动损益, settle_amt 交割金额, settle_pl 交割损益"), out);
        assertFalse(out.contains("floatplamt 浮动损益"));
        // The spot row's total P&L equals its realized 1500, with no floating part.
        row(out, "protecttype=外汇即期", "contractamt=710000.00", "plamt=1500.00", "totalplamt=1500.00", "settle_pl=1500.00");
        row(out, "protecttype=外汇掉期-近端", "contractamt=2130000.00", "hbizamt=2130000.00");
        row(out, "protecttype=外汇掉期-远端", "contractamt=2130000.00", "gainplamt=1200.00");
        row(out, "protecttype=外汇远期", "hbizamt_end=1420000.00", "floatplamt_end=-2000.00");
        row(out, "orgtext=合计", "contractamt=5325000.00", "gainplamt=2000.00", "plamt=1500.00", "totalplamt=3500.00",
                "hbizamt_end=6035000.00");
    }

    @Test
    void forexTradeDetail() throws Exception {
        String out = run("forextradedetail", with(DETAIL_READY, set("bizrecord_filter", ",earlysettle"), QUERY));
        assertTrue(out.contains("提前交割[earlysettle_amt 操作金额（原币）, earlysettle_amt_report 操作金额（报告币）, "
                + "earlysettle_pl_report 损益（报告币）]"), out);
        assertTrue(out.contains("columns: orgtext 资金组织, protecttype 产品类型, org 资金组织"), out);
        List<String> rows = lastQueryRows(out);
        // Expected order: deal lines, then subtotals by product, by org and the grand total last;
        // each entry only needs to be a substring of its row.
        String[] expected = {"billno=FX-001", "orgtext=小计 protecttype=外汇即期", "billno=FX-004 billstatus=D",
                "billno=FX-004 bizdate=2026-12-14", "orgtext=合约小计", "orgtext=小计 protecttype=外汇远期",
                "dir=isnear", "dir=isfar", "orgtext=小计 protecttype=外汇掉期", "orgtext=小计 org=1000",
                "billno=FX-003", "orgtext=小计 protecttype=外汇期权", "orgtext=小计 org=1010", "orgtext=合计"};
        assertEquals(expected.length, rows.size(), out);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(rows.get(i).contains(expected[i]), i + ": " + rows.get(i));
        }
        // Row 4 is the contract subtotal line.
        assertTrue(rows.get(4).contains("amount_report=1065000.00 bizrestamt=100000.00 bizrestamt_report=710000.00"
                + " plamt_report=600.00 totalplamt_report=600.00 earlysettle_amt=50000.00 earlysettle_amt_report=355000.00"), rows.get(4));
        assertTrue(rows.get(0).contains("plamt_report=1500.00 totalplamt_report=1500.00"), rows.get(0));
        // Grand total: floatplamt 2000 + plamt 2100 = totalplamt 4100.
        assertTrue(rows.get(13).contains("amount_report=6390000.00") && rows.get(13).contains(
                "floatplamt_report=2000.00 plamt_report=2100.00 totalplamt_report=4100.00"), rows.get(13));
    }

    @Test
    void structuredDeposit() throws Exception {
        // The time section picks the week, month and year period groups.
        String out = run("structdeposit", set("filter_org", "[100,101]"), set("filter_contcurrency", 1),
                set("filter_forexquote", 500), set("filter_timesection", ",week,mon,year"),
                set("filter_dimension", "org_currency"), QUERY);
        // weeksumpl 3500 = nowfloatpl 3000 + weekpl 500.
        row(out, "org=总部", "tradcurrency=人民币", "weekpos_report=1000000.00", "nowfloatpl_report=3000.00",
                "weekpl_report=500.00", "weeksumpl_report=3500.00");
        row(out, "org=总部", "tradcurrency=美元", "nowpos_report=1420000.00", "weekpos_report=0.00",
                "monpos_report=1420000.00", "yearpl_report=710.00", "nowinterest_report=2840.00");
        row(out, "org=上海分公司", "tradcurrency=人民币", "nowpos_report=0.00", "yearpos_report=500000.00",
                "yearpl_report=2000.00");
        row(out, "org=总部小计", "nowpos_report=2420000.00", "countrow=1");
        // Index 6 is the grand total line.
        assertTrue(lastQueryRows(out).get(6).contains("org=总计 nowpos_original=0.00 nowpos_report=3130000.00"), out);

        out = run("structdeposit", set("filter_org", "[100,101]"), set("filter_contcurrency", 1),
                set("filter_forexquote", 500), set("filter_timesection", ",mon"),
                set("filter_currencyunit", "Thousand"), QUERY);
        // The Thousand unit divides report amounts, so nowpos 2420000 prints as 2420.00.
        row(out, "org=总部", "nowpos_report=2420.00", "monpos_report=2420.00", "nowinterest_report=2.80");

        // A deposit with two P&L entries and a second P&L record counts its amount once, and its
        // floating P&L once per record.
        out = run("structdeposit", input -> {
            entity(input, "tbo_plinfo").get(0).getAsJsonObject().getAsJsonArray("entrys").add(JsonParser.parseString(
                    "{\"id\":43012,\"plamt\":200,\"bizdate\":\"2026-12-02\"}"));
            entity(input, "tbo_plinfo").add(JsonParser.parseString("{\"id\":4304,\"tradebill\":{\"id\":3201,"
                    + "\"number\":\"SD-001\"},\"plcurrency\":{\"id\":1},\"type\":\"AC\",\"floatplamt\":50,\"entrys\":[]}"));
        }, set("filter_org", "[100,101]"), set("filter_contcurrency", 1), set("filter_forexquote", 500),
                set("filter_timesection", ",week,mon"), set("filter_dimension", "org_currency"), QUERY);
        // The position stays at the single deposit's 1000000, as in the first run.
        row(out, "org=总部", "tradcurrency=人民币", "nowpos_report=1000000.00", "weekpos_report=1000000.00",
                "monpos_report=1000000.00", "nowfloatpl_report=3000.00", "monpl_report=700.00", "nowinterest_report=50.00");
    }

    @Test
    void swapLedger() throws Exception {
        // totalpl 10500 = floatpl 8000 + pl 2500.
        String out = run("swap", with(SWAP_READY, set("filter_dimension", "org_paycurrency"), QUERY));
        // The last pay cash flow is bill 10 (unpaid), not bill 9 (paid): the deal still runs.
        row(out, "orgtext=总部", "paycurrencytext=人民币", "conamtpay_report=5000000.00",
                "hisamtpay_report=5000000.00", "floatpl_report=8000.00", "pl_report=2500.00", "totalpl_report=10500.00");
        row(out, "orgtext=上海分公司", "paycurrencytext=美元", "hisamtpay_end_report=7100000.00");

        // A P&L record with no business record (bizrecord 0) is not read. IRS-002's flows span a second,
        // ended business record in both directions: each side counts the running record once.
        out = run("swap", input -> {
            entity(input, "tbo_plinfo").add(JsonParser.parseString("{\"id\":4109,\"org\":{\"id\":100},\"tradebill\":"
                    + "{\"id\":3101},\"bizrecord\":0,\"entrys\":[{\"id\":41091,\"biztype\":\"interestpay\","
                    + "\"bizbillplcurrency\":{\"id\":1},\"plamt\":700,\"bizdate\":\"2026-12-10\"}]}"));
            entity(input, "tm_cashflow").addAll(JsonParser.parseString("[{\"id\":7203,\"billid\":3102,\"billno\":\"2\","
                    + "\"cfdirection\":\"buy\",\"cfispay\":true,\"cfbizrecordid\":8109},{\"id\":7204,\"billid\":3102,"
                    + "\"billno\":\"2\",\"cfdirection\":\"sell\",\"cfispay\":true,\"cfbizrecordid\":8109}]").getAsJsonArray());
            entity(input, "tm_businessbill").addAll(JsonParser.parseString("[{\"id\":9203,\"cashflow_pay\":{\"id\":7203},"
                    + "\"bizdate\":\"2026-12-05\",\"billstatus\":\"C\"},{\"id\":9204,\"cashflow_rec\":{\"id\":7204},"
                    + "\"bizdate\":\"2026-12-05\",\"billstatus\":\"C\"}]").getAsJsonArray());
        }, with(SWAP_READY, set("filter_dimension", "org_paycurrency_reccurrency"), QUERY));
        row(out, "orgtext=总部", "paycurrencytext=人民币", "conamtpay_report=5000000.00", "pl_report=2500.00");
        row(out, "orgtext=上海分公司", "hisamtpay_end_report=7100000.00", "hisamtrec_end_report=7100000.00");

        // Narrowed to currency swaps.
        out = run("swap", with(SWAP_READY, set("filter_swaptype", "curswap"),
                set("filter_dimension", "org_paycurrency_reccurrency"), QUERY));
        row(out, "paycurrencytext=美元", "reccurrencytext=人民币", "conamtpay_report=7100000.00",
                "conamtrec_original=7000000.00", "hisamtpay_report=7100000.00", "hisamtrec_report=7000000.00");
        // Both sides' last cash flows paid and audited before the end date: no historical amounts.
        row(out, "paycurrencytext=人民币", "reccurrencytext=美元", "conamtrec_report=3550000.00",
                "hisamtpay_report=0.00", "hisamtrec_report=0.00", "pl_report=2130.00", "totalpl_report=2130.00");
        // Total: floatpl 1000 + pl 2130 = totalpl 3130.
        row(out, "orgtext=合计", "conamtpay_report=10650000.00", "conamtrec_report=10550000.00",
                "floatpl_report=1000.00", "pl_report=2130.00", "totalpl_report=3130.00");

        // Step view: 总部 holds its own deal and 上海分公司's below it; the total counts each deal once.
        out = run("swap", with(SWAP_READY, set("filter_swaptype", "curswap"), set("filter_dimension", "org"),
                set("filter_showttype", "step"), QUERY));
        List<String> rows = lastQueryRows(out);
        // The group node has rowid 100 and pid 0, with 101 under it, and the total equals the
        // root's 10650000, not root plus child.
        assertEquals(3, rows.size(), out);
        assertTrue(rows.get(0).contains("[100/0] orgtext=总部") && rows.get(0).contains("conamtpay_report=10650000.00"), out);
        assertTrue(rows.get(1).contains("[101/100] orgtext=上海分公司") && rows.get(1).contains("conamtpay_report=3550000.00"), out);
        assertTrue(rows.get(2).contains("orgtext=合计") && rows.get(2).contains("conamtpay_report=10650000.00"), out);
    }

    @Test
    void defaultsOnOpening() throws Exception {
        // With no steps, only the opening defaults are logged, in field order.
        String out = run("swap");
        assertTrue(out.contains("set filter_org = [ORG01]\nset filter_plcurrency = CNY\n"), out);

        out = run("swap", input -> input.addProperty("org", 102));
        // Org 102 gets no defaults; fields left null log nothing, since setValue logs only
        // changes.
        assertFalse(out.contains("set filter_org"), out);
        assertFalse(out.contains("set filter_plcurrency"), out);
    }

    @Test
    void statisticsPeriod() throws Exception {
        // Week sets the end and start dates, each followed by the date control's bound notice. The
        // scheme then sets year and explicit dates, which are applied as given before
        // afterSetModelValue rewrites both through updateView.
        String out = run("fra", set("filter_daterange", "week"),
                "{\"scheme\":{\"filter_daterange\":\"year\",\"filter_startdate\":\"2026-03-01\",\"filter_enddate\":\"2026-03-31\"}}");
        assertTrue(out.contains("set filter_enddate = 2026-12-17\nmax date filter_startdate: 2026-12-17\n"
                + "set filter_startdate = 2026-12-14\nmin date filter_enddate: 2026-12-14\n"), out);
        assertTrue(out.contains("set filter_enddate = 2026-03-31\nmax date filter_startdate: 2026-03-31\n"), out);
        assertTrue(out.endsWith("update view filter_startdate = 2026-01-01\nupdate view filter_enddate = 2026-12-17\n"), out);
    }

    @Test
    void queryValidation() throws Exception {
        String out = run("fra", set("filter_coamtcurrency", 1), QUERY);
        // With only the currency set, the form tips about the missing forex quote source and
        // stops, so no columns print.
        assertTrue(out.endsWith("tip: 请选择外汇报价来源\nquery stopped\n"), out);
        assertFalse(out.contains("columns:"));
    }

    @Test
    void columnsOfTheDimension() throws Exception {
        String out = run("fra", with(FRA_READY, set("filter_dimension", "org"), QUERY));
        // The org dimension shows org and currency columns beside the amount groups.
        assertTrue(out.contains("columns: org 资金组织, orgtext 资金组织, currency 币种, sumlevel 级次, contcurrency 合约报告币种, "
                + "合约金额[conamt_report 报告币], 历史金额[hisamt_report 报告币]"), out);

        out = run("structdeposit", set("filter_contcurrency", 1), set("filter_forexquote", 500),
                set("filter_timesection", ",week"), set("filter_dimension", "org_currency"), QUERY);
        assertTrue(out.contains("columns: org 资金组织, tradcurrency 交易币种, 当前头寸[nowpos_original 原币, "
                + "nowpos_report 报告币], 本周头寸[weekpos_original 原币, weekpos_report 报告币], 当前浮动损益["), out);
        // Only the week period was chosen, so no month group appears.
        assertFalse(out.contains("本月"));
    }

    @Test
    void dimensionClearsCurrencyAndReferenceIndex() throws Exception {
        String out = run("fra", set("filter_currency", "[1]"), set("filter_referindex", 600),
                set("filter_dimension", "org_currency"));
        // Changing the dimension clears the reference index, logged as empty, and the currency,
        // logged as an empty list.
        assertTrue(out.endsWith("set filter_dimension = org_currency\nset filter_referindex = \nset filter_currency = []\n"), out);
    }

    @Test
    void productTypeShowsSwapsSwitch() throws Exception {
        String out = run("forexplcount", set("protecttype_filter", "[937486943036499968]"),
                set("protecttype_filter", "[937486943036499968,937487431081516032]"));
        // The first set shows the record by its number and hides the swaps switch; adding a second
        // product type shows the switch again.
        assertTrue(out.contains("set protecttype_filter = [01FOREXSPOT]\nvisible false: swaps_filter\n"), out);
        assertTrue(out.endsWith("visible true: swaps_filter\n"), out);
    }

    @Test
    void swapTypeResetsDimensions() throws Exception {
        String out = run("swap", set("filter_dimension", "paycurrency"), set("filter_swaptype", "curswap"));
        // Choosing curswap reloads the dimension items and resets the dimension from paycurrency
        // to org.
        assertTrue(out.endsWith("combo items filter_dimension: org 资金组织, org_paycurrency 资金组织+支付币种, "
                + "org_paycurrency_reccurrency 资金组织+支付币种+收取币种, paycurrency 支付币种, "
                + "paycurrency_reccurrency 支付币种+收取币种\nset filter_dimension = org\n"), out);
    }

    @Test
    void amountUnitSearchesAgain() throws Exception {
        String out = run("forexplcount", with(PLCOUNT_READY, QUERY, set("amtunit_filter", "Thousand")));
        // Changing the amount unit after a query prints the columns again, and the contract amount
        // 710000 now reads 710.00.
        assertTrue(out.substring(out.indexOf("set amtunit_filter")).contains("columns:"), out);
        row(out, "protecttype=外汇即期", "contractamt=710.00");
    }

    @Test
    void narrowedPickers() throws Exception {
        String out = run("fra", set("filter_currency", "[2]"), "{\"picker\":\"filter_referindex\"}");
        // Choosing currency 2 narrows the reference index picker to that currency.
        assertTrue(out.contains("picker filter_referindex (md_referindex) list filters: [currency.id in (2)]"), out);
        out = run("forexplcount", "{\"picker\":\"protecttype_filter\"}");
        assertTrue(out.contains("tree filters: [longnumber like 'TRADE.01FOREX%']"), out);
        out = run("forextradedetail", input -> entity(input, "perm_userorg").remove(1), "{\"picker\":\"org_filter\"}");
        // Removing the user's second org permission leaves only org 100 in the org picker.
        assertTrue(out.contains("picker org_filter (bos_org) list filters: [id in (100)]"), out);
    }

    @Test
    void forexQuoteOpensReadOnly() throws Exception {
        String out = run("structdeposit", "{\"viewDetail\":\"filter_forexquote\",\"pk\":500}");
        // The quote opens in view status and the default detail is cancelled.
        assertTrue(out.endsWith("show form md_forexquote pk=500 status=VIEW showType=MainNewTabPage customParams={}\n"
                + "cancelled: default detail of filter_forexquote\n"), out);
    }

    @Test
    void drillDownToDetail() throws Exception {
        String click = "{\"click\":\"detail\",\"rows\":[0]}";
        // Before any query the list is empty: nothing opens.
        String out = run("forexplcount", with(PLCOUNT_READY, click, QUERY, click));
        // The first click's echo is followed directly by the next step's echo; the last click ends
        // on a tip that the second org has no permission on the detail report.
        assertTrue(out.startsWith("> " + click + "\n>", out.indexOf("> " + click)), out);
        assertTrue(out.endsWith("tip: 上海分公司 交易主体在明细表中未配置权限，请先配置权限后再进行明细表联查\n"), out);

        // The far leg row opens the detail report narrowed to it, which queries and lists that leg alone; a
        // later click without a row starts from the query's own filters again.
        out = run("forexplcount", with(PLCOUNT_READY, set("filter_org", "[100]"), QUERY,
                "{\"click\":\"detail\",\"rows\":[3]}", "{\"click\":\"detail\",\"rows\":[]}"));
        // shown is the nested report's block, cut before the last step's echo.
        String shown = out.substring(out.indexOf("show form tbo_forextradedetail_rpt"), out.lastIndexOf("> {"));
        assertTrue(shown.startsWith("show form tbo_forextradedetail_rpt showType=MainNewTabPage customParams="
                + "{isgroupnode=false, detail=true, queryDetail=true}"), shown);
        assertTrue(shown.contains("query filter dir_filter = isfar\n"), shown);
        List<String> rows = lastQueryRows(shown);
        // Four rows: the far leg of SW-001 first and the total last.
        assertEquals(4, rows.size(), shown);
        assertTrue(rows.get(0).contains("billno=SW-001") && rows.get(0).contains("dir=isfar"), shown);
        assertTrue(rows.get(3).contains("orgtext=合计 sumlevel=2 amount_report=2130000.00"), shown);
        assertTrue(lastQueryRows(out).stream().anyMatch(r -> r.contains("dir=isnear")), out);

        // A group node of the step view lists the deals of the org and of those below it.
        out = run("forexplcount", input -> entity(input, "perm_userorg").add(JsonParser.parseString(
                "{\"id\":1003,\"user\":1,\"entity\":\"tbo_forextradedetail_rpt\",\"org\":101}")),
                with(PLCOUNT_READY, set("dimension_filter", "org"), set("filter_showttype", "step"), QUERY, click));
        assertTrue(out.contains("[100/0] orgtext=总部 sumlevel=0 hbizamt=4615000.00 contractamt=5325000.00"), out);
        assertTrue(out.contains("customParams={isgroupnode=true, detail=true, queryDetail=true}"), out);
        rows = lastQueryRows(out);
        // Row 4 is a deal of org 101, listed under the group node 100.
        assertTrue(rows.get(4).contains("billno=FX-003") && rows.get(4).contains("org=101"), out);
        assertTrue(rows.get(rows.size() - 1).contains("orgtext=合计 sumlevel=2 amount_report=5325000.00"), out);
    }

    @Test
    void billNumberOpensItsDeal() throws Exception {
        // Rows 0, 2, 6 and 10 are deals of different product types, and each link opens its own
        // deal form in view status.
        String out = run("forextradedetail", with(DETAIL_READY, QUERY, "{\"link\":\"billno\",\"row\":0}",
                "{\"link\":\"billno\",\"row\":2}", "{\"link\":\"billno\",\"row\":6}", "{\"link\":\"billno\",\"row\":10}"));
        assertTrue(out.endsWith("show form tm_forex pk=3301 status=VIEW showType=MainNewTabPage customParams={}\n"
                + "> {\"link\":\"billno\",\"row\":2}\nshow form tm_forex_forward pk=3306 status=VIEW showType=MainNewTabPage customParams={}\n"
                + "> {\"link\":\"billno\",\"row\":6}\nshow form tm_forex_swaps pk=3304 status=VIEW showType=MainNewTabPage customParams={}\n"
                + "> {\"link\":\"billno\",\"row\":10}\nshow form tm_forex_options pk=3303 status=VIEW showType=MainNewTabPage customParams={}\n"), out);
    }

    @Test
    void missingQuoteStopsTheQuery() throws Exception {
        // Every quote entry becomes EUR/CNY, so the USD/CNY pair has no quote, and the query ends
        // in a business error before any columns print.
        String out = run("swap", input -> entity(input, "md_forexquote").get(0).getAsJsonObject().getAsJsonArray("entrys")
                .forEach(q -> q.getAsJsonObject().addProperty("fxquote", "EUR/CNY")), with(SWAP_READY, QUERY));
        assertTrue(out.endsWith("error: 货币对“USD/CNY”在外汇报价“FQ01”中未设置报价方式，请先设置。\n"), out);
        assertFalse(out.contains("columns:"));
    }
}
