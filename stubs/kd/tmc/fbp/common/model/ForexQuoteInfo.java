// Stand-in for the host platform's forex quote model, written from this project's calls.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

/** A quote for a currency pair such as "USD/CNY". */
public class ForexQuoteInfo {

    private final String fxquote;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;

    public ForexQuoteInfo(String fxquote, BigDecimal buyPrice, BigDecimal sellPrice) {
        this.fxquote = fxquote;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
    }

    public String getFxquote() {
        return fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }
}
