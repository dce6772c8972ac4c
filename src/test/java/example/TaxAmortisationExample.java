/*
 * Drives the tax amortisation list through the test host as a user would. It logs in, loads the
 * kjjkc form data, runs the donothingsync operation, fills and confirms the dialog that opens,
 * then prints each generated row's organisation, period, asset code and deduction amounts.
 */
package example;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Plays the host for one job: the tax amortisation list runs "donothingsync", the user fills the sync dialog
 * and clicks OK, the generated rows are printed.
 */
public class TaxAmortisationExample {

    public static void main(String[] args) {
        Host.login(7L, 100L);
        Host.load("kjjkc/forms.json");
        BaseView list = Host.openList("rdesd_kjjkc_taxctx");
        list.invokeOperation("donothingsync");
        // lastShown is the form the operation just opened, which is the sync dialog.
        BaseView dialog = list.lastShown();
        dialog.setValue("dateyear", DateUtils.stringToDate2("2023-01-01"));
        dialog.click("btnok");
        dialog.close();
        // Rows are read from the list control billlistap, so they are what the list displays after
        // the dialog is confirmed.
        List<DynamicObject> rows = ((BillList) list.getControl("billlistap")).getRows();
        for (DynamicObject row : rows) {
            System.out.println(row.getDynamicObject("taxcorg").getString("number") + " "
                    + DateUtils.format(row.getDate("accountingperiod")) + " " + row.getString("assetcode")
                    + " kjjkccost=" + row.getBigDecimal("kjjkccost") + " kjjkcper=" + row.getBigDecimal("kjjkcper")
                    + " taxcurrentkjjamount=" + row.getBigDecimal("taxcurrentkjjamount")
                    + " taxyearkjjamount=" + row.getBigDecimal("taxyearkjjamount"));
        }
    }
}
