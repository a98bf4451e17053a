package kd.tmc.tbo.report;

import static kd.tmc.tbo.report.ReportJobsTest.DETAIL_READY;
import static kd.tmc.tbo.report.ReportJobsTest.FRA_READY;
import static kd.tmc.tbo.report.ReportJobsTest.PLCOUNT_READY;
import static kd.tmc.tbo.report.ReportJobsTest.with;
import static kd.tmc.tbo.report.Reports.QUERY;
import static kd.tmc.tbo.report.Reports.entity;
import static kd.tmc.tbo.report.Reports.lastQueryRows;
import static kd.tmc.tbo.report.Reports.row;
import static kd.tmc.tbo.report.Reports.rows;
import static kd.tmc.tbo.report.Reports.run;
import static kd.tmc.tbo.report.Reports.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * The rules and error paths that the jobs rest on.
 */
class ReportRulesTest {

    @Test
    void orgsOfTheQuery() throws Exception {
        // Without a chosen org the query covers the orgs the user is authorized for, and no more.
        String out = run("fra", input -> entity(input, "perm_userorg").remove(1),
                with(FRA_READY, set("filter_org", "[]"), QUERY));
        assertFalse(out.contains("上海分公司"), out);
        row(out, "orgtext=总部", "currencytext=人民币");

        out = run("forexplcount", input -> input.getAsJsonObject("store").add("perm_userorg", new JsonArray()),
                set("coamtcurrency_filter", 1),
                set("plcurrency_filter", 1), set("fquote_filter", 500), set("daterange_filter", "month"), QUERY);
        assertTrue(out.contains("tip: 外汇损益统计表没有查询权限的资金组织。"), out);
        assertTrue(rows(out).isEmpty(), out);

        // Org alone, shown as steps: the rows hang in the org tree; without the total switch, no total.
        out = run("fra", with(FRA_READY, set("filter_dimension", "org"), set("filter_showttype", "step"),
                set("filter_istotal", false), QUERY));
        List<String> rows = lastQueryRows(out);
        assertEquals(2, rows.size(), out);
        assertTrue(rows.get(0).startsWith("row 0: [100/0] org=100 orgtext=总部"), out);
        assertTrue(rows.get(1).startsWith("row 1: [101/100] org=101 orgtext=上海分公司"), out);
    }

    @Test
    void endDateOfTheForwardRateAgreements() throws Exception {
        // The interest payment of 2026-12-12 lies after the end date: the deal has not ended yet, and the
        // floating P&L is the last one recorded by the end date.
        String out = run("fra", with(FRA_READY, set("filter_enddate", "2026-12-11"), QUERY));
        row(out, "orgtext=上海分公司", "hisamt_report=710000.00", "hisamt_end_report=710000.00");
        row(out, "orgtext=总部", "currencytext=人民币", "floatpl_report=3000.00", "pl_report=1200.00");

        // Before December's quote the November one applies.
        out = run("fra", with(FRA_READY, set("filter_daterange", "custom"), set("filter_enddate", "2026-11-30"), QUERY));
        row(out, "currencytext=美元", "conamt_report=1400000.00", "hisamt_report=1400000.00");
    }

    @Test
    void reverseQuoteIsInverted() throws Exception {
        String out = run("fra", input -> {
            JsonObject quote = entity(input, "md_forexquote").get(0).getAsJsonObject();
            quote.add("entrys", JsonParser.parseString(
                    "[{\"id\":5009,\"fxquote\":\"CNY/USD\",\"buyprice\":0.13,\"sellprice\":0.14,\"date\":\"2026-12-01\"}]"));
        }, with(FRA_READY, QUERY));
        row(out, "currencytext=美元", "hisamt_end_report=1428571.43");
    }

    @Test
    void forexSummaryRecordsAndLegs() throws Exception {
        // A business record whose source bill is dated after the end date is left out.
        String out = run("forexplcount", with(PLCOUNT_READY, set("enddate_filter", "2026-12-03"),
                set("total_filter", false), QUERY));
        assertFalse(out.contains("外汇即期"), out);
        assertFalse(out.contains("小计"), out);

        // A spot near leg counts only with the swaps switch on.
        String spotToFwd = "SpotToFwd";
        out = run("forexplcount", input -> entity(input, "tm_forex_swaps").get(0).getAsJsonObject()
                .addProperty("swaptype", spotToFwd), with(PLCOUNT_READY, QUERY));
        assertFalse(out.contains("外汇掉期-近端"), out);
        row(out, "protecttype=外汇掉期-远端");
        out = run("forexplcount", input -> entity(input, "tm_forex_swaps").get(0).getAsJsonObject()
                .addProperty("swaptype", spotToFwd), with(PLCOUNT_READY, set("swaps_filter", true), QUERY));
        row(out, "protecttype=外汇掉期-近端", "contractamt=2130000.00");

        // Deals of a combination audited in the period are wiped out.
        out = run("forexplcount", input -> input.getAsJsonObject("store").add("tm_combtrade", JsonParser.parseString(
                "[{\"id\":9901,\"billstatus\":\"C\",\"auditdate\":\"2026-12-10\",\"entryentity\":[{\"id\":99011,\"tradebill\":3303}]}]")),
                with(PLCOUNT_READY, set("wipecom_filter", true), QUERY));
        assertFalse(out.contains("外汇期权"), out);
        row(out, "protecttype=外汇即期");
    }

    @Test
    void detailFilters() throws Exception {
        String out = run("forextradedetail", with(DETAIL_READY, set("containsfinished_filter", false),
                set("tradedirect_filter", ",sell"), QUERY));
        assertFalse(out.contains("FX-001"), out);
        assertFalse(out.contains("dir=isnear"), out);
        row(out, "billno=FX-004", "billstatus=D");
        row(out, "dir=isfar", "billno=SW-001");

        out = run("forextradedetail", with(DETAIL_READY, set("start_settledate_filter", "2027-03-01"),
                set("end_settledate_filter", "2027-12-31"), QUERY));
        assertEquals(List.of("SW-001", "FX-003"), lastQueryRows(out).stream().filter(r -> r.contains("sumlevel=0"))
                .map(r -> r.replaceAll(".* billno=(\\S+).*", "$1")).toList(), out);
    }

    @Test
    void detailRightsWithoutChosenOrg() throws Exception {
        // No org chosen: the queried orgs are checked, and 上海分公司 has no rights on the detail report.
        String out = run("forexplcount", with(PLCOUNT_READY, set("filter_org", "[]"), QUERY,
                "{\"click\":\"detail\",\"rows\":[0]}"));
        assertTrue(out.endsWith("tip: 上海分公司 交易主体在明细表中未配置权限，请先配置权限后再进行明细表联查\n"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void weekEndsOnSunday() throws Exception {
        // A deal and a P&L entry dated next Monday are not in this week.
        String out = run("structdeposit", input -> {
            entity(input, "tm_structdeposit").get(0).getAsJsonObject().addProperty("bizdate", "2026-12-21");
            entity(input, "tbo_plinfo").get(0).getAsJsonObject().getAsJsonArray("entrys").get(0).getAsJsonObject()
                    .addProperty("bizdate", "2026-12-21");
        }, set("filter_contcurrency", 1), set("filter_forexquote", 500), set("filter_timesection", ",week"), QUERY);
        row(out, "org=总部", "nowpos_report=2420000.00", "weekpos_report=0.00", "weekpl_report=0.00");
    }

    @Test
    void eachQueryStartsFromTheLayoutColumns() throws Exception {
        // The structured deposit form removes the columns a query doesn't show; the next query has them all again.
        String out = run("structdeposit", set("filter_contcurrency", 1), set("filter_forexquote", 500),
                set("filter_timesection", ",week"), QUERY, set("filter_dimension", "org_currency_type"),
                set("filter_timesection", ",week,mon,year"), QUERY);
        String last = out.substring(out.lastIndexOf("columns: "));
        assertTrue(last.startsWith("columns: org 资金组织, tradcurrency 交易币种, structtype 结构类型, "), last);
        assertTrue(last.contains("本月头寸[") && last.contains("本年头寸["), last);
    }

    @Test
    void startAfterEndIsRefused() throws Exception {
        String out = run("swap", set("filter_contcurrency", 1), set("filter_forexquote", 500),
                set("filter_daterange", "custom"), set("filter_enddate", "2026-12-17"),
                set("filter_startdate", "2026-12-20"), QUERY);
        assertTrue(out.endsWith("tip: 统计开始日期不能超过截止日期。\nquery stopped\n"), out);
    }
}
