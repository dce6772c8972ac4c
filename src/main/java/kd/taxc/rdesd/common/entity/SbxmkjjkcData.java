/*
 * Holds one declaration project's deductible amount while the user chooses what to transfer to
 * intangible assets. The project and its amount are fixed at construction. The already transferred
 * amount, the current transfer amount, the selection flag and the period dates are changed through
 * setters.
 */
package kd.taxc.rdesd.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 申报项目可加计扣除金额（转无形资产选择）
 */
public class SbxmkjjkcData {

    private Long sbxmnumber;
    private BigDecimal kjjkcamount;
    private BigDecimal alreadyintangible;
    private BigDecimal thisintangibleassets;
    /**
     * Selection flag kept as the int passed in; the constructor does not check its range.
     */
    private int isSelect;
    /**
     * The period dates are not constructor arguments and stay null until their setters are called.
     */
    private Date skssqq;
    private Date skssqz;

    public SbxmkjjkcData(Long sbxmnumber, BigDecimal kjjkcamount, BigDecimal alreadyintangible,
            BigDecimal thisintangibleassets, int isSelect) {
        this.sbxmnumber = sbxmnumber;
        this.kjjkcamount = kjjkcamount;
        this.alreadyintangible = alreadyintangible;
        this.thisintangibleassets = thisintangibleassets;
        this.isSelect = isSelect;
    }

    public Long getSbxmnumber() {
        return sbxmnumber;
    }

    public BigDecimal getKjjkcamount() {
        return kjjkcamount;
    }

    public BigDecimal getAlreadyintangible() {
        return alreadyintangible;
    }

    public void setAlreadyintangible(BigDecimal alreadyintangible) {
        this.alreadyintangible = alreadyintangible;
    }

    public BigDecimal getThisintangibleassets() {
        return thisintangibleassets;
    }

    public void setThisintangibleassets(BigDecimal thisintangibleassets) {
        this.thisintangibleassets = thisintangibleassets;
    }

    public int getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }
}
