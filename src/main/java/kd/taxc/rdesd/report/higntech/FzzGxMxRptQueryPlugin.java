/*
 * Builds the high-tech ledger detail report for one tax organisation, period and declaration item.
 * query reads the taxorg, skssqq, skssqz, OperationStatus and sbxmId custom parameters and passes
 * them to FzzQueryUtils.queryGxData. It then wraps the returned rows into an Algo DataSet shaped
 * by ROW_META. Each returned Object[] must follow the FIELDS order and the TYPES, since
 * CollectionInput takes the rows as they are.
 */
package kd.taxc.rdesd.report.higntech;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 高新辅助账明细（按申报项目）-列表查询
 */
public class FzzGxMxRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(FzzGxMxRptQueryPlugin.class);

	/**
	 * 凭证信息、金额合计及九个费用栏次，与FzzQueryUtils.queryGxData的行结构一致
	 */
	private static final String FIELDS[] = new String[] { "voucherdate", "vouchertype", "vouchercode", "voucherremark",
			"kjpzjz", "ryrgfy", "zjtrfy", "zjfyycqdtfy", "wxzctxfy", "sjfy", "zbtsfyysyfy", "qtfy", "wtjnwbyjkffy",
			"wtjwwbyjkffy" };

	/**
	 * Paired with FIELDS by position and of equal length: the four voucher texts are strings, and
	 * kjpzjz and the nine columns after it are BigDecimal.
	 */
	private static final DataType TYPES[] = new DataType[] { DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType };

	/**
	 * Built once at class initialisation and shared by every query call.
	 */
	private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) {
		long time = System.currentTimeMillis();
		List<Object[]> resultList = new ArrayList<>(1 << 13);
		// 表单插件已将页面自定义参数带入查询参数
		Map<String, Object> customParams = reportQueryParam.getCustomParam();
		String skssqq = (String) customParams.get("skssqq");
		String skssqz = (String) customParams.get("skssqz");
		String operationStatus = (String) customParams.get("OperationStatus");
		// String.valueOf lets a Long or a String value parse alike; a missing key becomes the text
		// null, and parseLong then throws NumberFormatException.
		Long orgId = Long.parseLong(String.valueOf(customParams.get("taxorg")));
		// sbxmId is the key that HighTechFzzStepFourPlugin.putLedgerParams fills from the chosen
		// result row.
		Long sbxm = Long.parseLong(String.valueOf(customParams.get("sbxmId")));
		Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
		Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
		Collection<Object[]> objects = FzzQueryUtils.queryGxData(orgId, startDate, endDate, sbxm, operationStatus, false);
		// A null or empty result still yields an empty DataSet with the full column layout.
		if (CollectionUtils.isNotEmpty(objects)) {
			resultList.addAll(objects);
		}
		logger.info("执行高新辅助账明细查询，耗时：{}", System.currentTimeMillis() - time);
		CollectionInput inputs = new CollectionInput(ROW_META, resultList);
		return Algo.create(getClass().getName()).createDataSet(new Input[] { inputs });
	}
}
