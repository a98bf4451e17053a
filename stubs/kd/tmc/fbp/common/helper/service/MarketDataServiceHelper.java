// Stand-in for the host platform's market data service, written from this project's calls.
package kd.tmc.fbp.common.helper.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {

    /**
     * The latest quote of md_forexquote {@code quoteId} (entries "entrys": fxquote, buyprice,
     * sellprice, date) dated on or before {@code date}'s day (any day when null) for "FROM/TO",
     * else for the reverse pair "TO/FROM"; null when there is neither.
     */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(Long quoteId, String pair, Date date,
            Object exRateTable) {
        DynamicObject quote = DataStore.get("md_forexquote", quoteId);
        if (quote == null || pair == null) {
            return null;
        }
        ForexQuoteInfo info = latest(quote, pair, date);
        String[] parts = pair.split("/");
        if (info == null && parts.length == 2) {
            info = latest(quote, parts[1] + "/" + parts[0], date);
        }
        return info;
    }

    private static ForexQuoteInfo latest(DynamicObject quote, String pair, Date date) {
        if (!(quote.get("entrys") instanceof Iterable)) {
            return null;
        }
        String limit = date == null ? null : day(date);
        DynamicObject best = null;
        String bestDay = null;
        for (Object item : (Iterable<?>) quote.get("entrys")) {
            DynamicObject entry = (DynamicObject) item;
            if (!pair.equals(entry.getString("fxquote"))) {
                continue;
            }
            Object value = entry.get("date");
            String entryDay = value instanceof Date ? day((Date) value) : "";
            if (limit != null && entryDay.compareTo(limit) > 0) {
                continue;
            }
            if (best == null || entryDay.compareTo(bestDay) >= 0) {
                best = entry;
                bestDay = entryDay;
            }
        }
        return best == null ? null
            : new ForexQuoteInfo(pair, best.getBigDecimal("buyprice"), best.getBigDecimal("sellprice"));
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }
}
