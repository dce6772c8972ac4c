/*
 * Builds the rows of a detail report from the custom parameters of the query. The requested period
 * goes into an ordered period map. When wcqk equals the localized completion text and zclx is
 * "capital", history periods from FzzEditUtils.getHistoryZcDyos are added, and rows from
 * FzzQueryUtils.queryInitYft go to the front of the result. FzzQueryUtils.queryYfData then runs
 * once for each period and its rows are appended. The combined list is wrapped in a DataSet that
 * uses the fourteen-column ROW_META.
 */
package kd.taxc.rdesd.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FzzMxRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(FzzMxRptQueryPlugin.class);

	/**
	 * Column names, matched by index with TYPES: four text columns followed by ten BigDecimal
	 * columns. Every row array added to the result must use this order and length.
	 */
	private static final String FIELDS[] = new String[] { "voucherdate", "vouchertype", "vouchercode", "voucherremark",
			"kjpzjz", "sfgd", "ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg" };

	private static final DataType TYPES[] = new DataType[] { DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType };

	/**
	 * Built once from FIELDS and TYPES and shared by every query call.
	 */
	private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) {
		List<Object[]> resultList = new ArrayList<>(524288);
		///body数据
		Map<String, Object> customParams = reportQueryParam.getCustomParam();
		String skssqq = (String) customParams.get("skssqq");
		String skssqz = (String) customParams.get("skssqz");
		String operationStatus = (String) customParams.get("OperationStatus");
		// String.valueOf turns a missing taxorg into the text "null", so Long.parseLong throws
		// NumberFormatException instead of passing a null id downstream.
		Long orgId = Long.parseLong(String.valueOf(customParams.get("taxorg")));
		// Both period bounds must use the yyyy-MM-dd form to be parsed here.
		Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
		Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
		Long sbxm = Long.parseLong(String.valueOf(customParams.get("sbxm")));
		String zclx = (String) customParams.get("zclx");
		// Insertion order decides the query order, so the requested period always runs first. A
		// history period that starts on the same date as startDate replaces its end date instead
		// of adding a second entry.
		Map<Date, Date> periodDateMap = new LinkedHashMap<>(8);
		periodDateMap.put(startDate, endDate);
		// wcqk has to hold exactly the localized text loaded under this key, while zclx is
		// compared without regard to case.
		if (ResManager.loadKDString("已完成", "FzzMxRptQueryPlugin_0", "taxc-rdesd").equals(customParams.get("wcqk"))
				&& "capital".equalsIgnoreCase(zclx)) {
			List<DynamicObject> filterZcDyos = FzzEditUtils.getHistoryZcDyos(startDate, orgId, sbxm);
			if (CollectionUtils.isNotEmpty(filterZcDyos)) {
				for (DynamicObject zcDyo : filterZcDyos) {
					periodDateMap.put(zcDyo.getDate("skssqq"), zcDyo.getDate("skssqz"));
				}
			}
			// These initial rows are added before any period rows, so they come first in the
			// report. The four trailing arguments are passed as null.
			DynamicObjectCollection initYftList = FzzQueryUtils.queryInitYft(String.valueOf(customParams.get("taxorg")), startDate, sbxm, null, null,
					null,null);
			for (DynamicObject initYft : initYftList) {
				// The voucherdate column of these rows is filled from the record's skssqq, not
				// from a voucher date field.
				String voucherdate = DateUtils.format(initYft.getDate("skssqq"), "yyyy-MM-dd");
				String vouchercode = initYft.getString("vouchercode");
				String vouchertype = initYft.getString("vouchertype");
				String voucherremark = initYft.getString("voucherremark");
				BigDecimal balancelocalcurrency = initYft.getBigDecimal("balancelocalcurrency");
				long cost = initYft.getLong("cost");
				long precost = initYft.getLong("precost");
				Object[] rowFromWxftOrYft = FzzQueryUtils.getRowFromWxftOrYft(voucherdate, vouchercode, vouchertype, voucherremark, balancelocalcurrency,
						cost, precost);
				resultList.add(rowFromWxftOrYft);
			}
		}
		for (Map.Entry<Date, Date> entry : periodDateMap.entrySet()) {
			// The final false argument applies to every period, and a period that returns nothing
			// adds no rows.
			Collection<Object[]> objects = FzzQueryUtils.queryYfData(orgId, entry.getKey(), entry.getValue(), sbxm, zclx, operationStatus,false);
			if (CollectionUtils.isNotEmpty(objects)) {
				resultList.addAll(objects);
			}
		}
		// The rows from both sources must match ROW_META in column count and type, or building the
		// DataSet fails.
		CollectionInput inputs = new CollectionInput(ROW_META, resultList);
		return Algo.create(getClass().getName()).createDataSet(new Input[] { inputs });
	}


}
