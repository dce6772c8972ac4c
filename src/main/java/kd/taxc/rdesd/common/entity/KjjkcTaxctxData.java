/*
 * Carries one asset's tax amortization amounts for a period and derives the part eligible for the
 * extra deduction. The constructor stores every value as given. setKjjk then recomputes the ratio
 * and the three derived amounts from the eligible cost.
 */
package kd.taxc.rdesd.common.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * 可加计扣除税务摊销数据
 */
public class KjjkcTaxctxData {

    private Date accountingperiod;
    private String assetcode;
    private String assetname;
    private Long org;
    private Long taxcorg;
    private BigDecimal calctaxbase;
    private BigDecimal taxcurrentamount;
    private BigDecimal taxcurrentkjjamount;
    private BigDecimal taxyearamount;
    private BigDecimal taxyearkjjamount;
    private BigDecimal taxcumulativeamount;
    private BigDecimal taxcumulativekjjamount;
    private BigDecimal kjjkccost;
    /**
     * Ratio of eligible cost to tax base, kept at ten decimals once it is set through setKjjk.
     */
    private BigDecimal kjjkcper;
    private String datasource;

    public KjjkcTaxctxData(Date accountingperiod, String assetcode, String assetname, Long org, Long taxcorg,
            BigDecimal calctaxbase, BigDecimal taxcurrentamount, BigDecimal taxcurrentkjjamount, BigDecimal taxyearamount,
            BigDecimal taxyearkjjamount, BigDecimal taxcumulativeamount, BigDecimal taxcumulativekjjamount,
            BigDecimal kjjkccost, BigDecimal kjjkcper, String datasource) {
        this.accountingperiod = accountingperiod;
        this.assetcode = assetcode;
        this.assetname = assetname;
        this.org = org;
        this.taxcorg = taxcorg;
        this.calctaxbase = calctaxbase;
        this.taxcurrentamount = taxcurrentamount;
        this.taxcurrentkjjamount = taxcurrentkjjamount;
        this.taxyearamount = taxyearamount;
        this.taxyearkjjamount = taxyearkjjamount;
        this.taxcumulativeamount = taxcumulativeamount;
        this.taxcumulativekjjamount = taxcumulativekjjamount;
        this.kjjkccost = kjjkccost;
        this.kjjkcper = kjjkcper;
        this.datasource = datasource;
    }

    /**
     * 设置可加计扣除金额：占计税基础的比例，以及按该比例计算的本期、本年、累计可加计扣除摊销额
     */
    public void setKjjk(BigDecimal kjjkccost) {
        // kjjkccost must be non-null whenever calctaxbase is non-zero, because it is divided
        // below.
        this.kjjkccost = kjjkccost;
        // The ratio keeps ten decimals with HALF_UP so the later two-decimal shares lose little
        // precision. A null or zero base gives ratio 0, and every derived amount then becomes
        // zero.
        this.kjjkcper = calctaxbase == null || calctaxbase.signum() == 0 ? BigDecimal.ZERO
                : kjjkccost.divide(calctaxbase, 10, RoundingMode.HALF_UP);
        // kjjkcper must be assigned before these calls because share reads the field. Example:
        // base 1000 and eligible cost 250 give 0.2500000000, and a current amount of 33.33 gives
        // 8.3325, which rounds to 8.33.
        this.taxcurrentkjjamount = share(taxcurrentamount);
        this.taxyearkjjamount = share(taxyearamount);
        this.taxcumulativekjjamount = share(taxcumulativeamount);
    }

    private BigDecimal share(BigDecimal amount) {
        // A null amount yields zero rather than null, so the derived fields are never null after
        // setKjjk.
        return amount == null ? BigDecimal.ZERO : amount.multiply(kjjkcper).setScale(2, RoundingMode.HALF_UP);
    }

    public Date getAccountingperiod() {
        return accountingperiod;
    }

    public String getAssetcode() {
        return assetcode;
    }

    public String getAssetname() {
        return assetname;
    }

    public Long getOrg() {
        return org;
    }

    public Long getTaxcorg() {
        return taxcorg;
    }

    public BigDecimal getCalctaxbase() {
        return calctaxbase;
    }

    public BigDecimal getTaxcurrentamount() {
        return taxcurrentamount;
    }

    public BigDecimal getTaxcurrentkjjamount() {
        return taxcurrentkjjamount;
    }

    public BigDecimal getTaxyearamount() {
        return taxyearamount;
    }

    public BigDecimal getTaxyearkjjamount() {
        return taxyearkjjamount;
    }

    public BigDecimal getTaxcumulativeamount() {
        return taxcumulativeamount;
    }

    public BigDecimal getTaxcumulativekjjamount() {
        return taxcumulativekjjamount;
    }

    public BigDecimal getKjjkccost() {
        return kjjkccost;
    }

    public BigDecimal getKjjkcper() {
        return kjjkcper;
    }
}
