/*
 * Rebuilds the cost-apportionment summary for one tax organization and one period. It deletes the
 * period's existing summary rows, loads the pending-apportionment detail rows and the ratio rows,
 * and matches them under each applicable apportionment rule entry. It then saves one summary row
 * per grouping key. Subclasses supply the entity names, the purpose string, the ratio query and
 * createFtDetail, which turns one matched pair of rows into a key and two amounts. Control runs
 * generateCostApportion, then queryAndSaveFtHz, then queryFtHzDetails, and the two DataSets passed
 * down are closed either by queryFtHzDetails or by the early returns in generateCostApportion.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public abstract class AbstractCostApportionBusiness {

	private static final Log logger = LogFactory.getLog(AbstractCostApportionBusiness.class);

	public abstract String getFtHzEntityName();

	public abstract String getFtHzTpEntityName();

	public abstract String getWftTpEntityName();

	public abstract String getSbXmPurpose();

	/**
	 * Returns null to contribute nothing; otherwise the left value is a "#"-separated key whose
	 * first two segments must parse as longs (project info id, cost id), with paytype as the third
	 * segment when the purpose is "jjkc"; the middle amount is summed into amount and the right
	 * into ftamount for that key.
	 */
	public abstract Triple<String, BigDecimal, BigDecimal> createFtDetail(Row wftRow, Row ftblRow,
			Map<Long, List<BigDecimal>> otherFtbl);

	/**
	 * The delete runs in its own transaction before any source query, so when either source set is
	 * empty the period is left with no summary rows rather than stale ones.
	 */
	public void generateCostApportion(Long orgId, Date startDate, Date endDate) {
		long time = System.currentTimeMillis();
		QFilter hzFtQ = new QFilter("taxorg", "=", orgId).and("skssqq", "=", startDate).and("skssqz", "=", endDate);
		// 在事务中删除已有的分摊汇总数据
		try (TXHandle h = TX.required()) {
			try {
				DeleteServiceHelper.delete(getFtHzTpEntityName(), new QFilter[] { hzFtQ });
			} catch (Throwable t) {
				// Marking rollback before rethrowing keeps a failed delete from being committed
				// when the handle closes.
				h.markRollback();
				throw t;
			}
		}
		// 查询分摊待摊所有数据
		DataSet dftDataSet = queryFzzmxWft(orgId, startDate, endDate);
		if (ObjectUtils.isEmpty(dftDataSet) || dftDataSet.isEmpty()) {
			if (dftDataSet != null) {
				dftDataSet.close();
			}
			return;
		}
		// 查询费用分摊比例表
		DataSet ratioDataSet = queryApportionRatio(orgId, startDate, endDate);
		if (ObjectUtils.isEmpty(ratioDataSet) || ratioDataSet.isEmpty()) {
			dftDataSet.close();
			if (ratioDataSet != null) {
				ratioDataSet.close();
			}
			return;
		}

		// 分摊数据计算
		queryAndSaveFtHz(orgId, startDate, endDate, dftDataSet, ratioDataSet);
		long costTime = System.currentTimeMillis() - time;
		logger.info("生成分摊汇总耗时:" + costTime);
	}

	/**
	 * Combines the organization's own enabled private rules with enabled public rules shared to
	 * it; purpose is matched as a substring, and because entry fields are selected each rule
	 * contributes one element per entry row, whose "entryentity" value is the entry id used for
	 * matching later.
	 */
	private List<DynamicObject> queryAccessConfigList(Long orgId) {
		QFilter ftgzPrivateFilter = new QFilter("org", "=", orgId)
				.and(new QFilter("enable", "=", Boolean.TRUE)).and(new QFilter("ruletype", "=", "private"))
				.and("purpose", "like", "%" + getSbXmPurpose() + "%");
		// 查询共享给该组织的规则
		QFilter shareFilter = new QFilter("planentity.orgentity.orgid", "=", orgId);
		shareFilter.and("planentity.ruleentity.type", "=", "fyftgz");
		DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing",
				"planentity.ruleentity.ruleid as ruleid", new QFilter[] { shareFilter });
		Set<Long> shareRuleIdSet = new HashSet<>(ruleSharing.size());
		for (DynamicObject info : ruleSharing) {
			long ruleid = info.getLong("ruleid");
			shareRuleIdSet.add(ruleid);
		}
		QFilter ftgzPublicFilter = new QFilter("enable", "=", Boolean.TRUE)
				.and(new QFilter("ruletype", "=", "public")).and("purpose", "like", "%" + getSbXmPurpose() + "%").and(
						"id", "in", shareRuleIdSet);
		String selectFields = "id,number,entryentity,entryentity.table table,entryentity.conditionjson conditionjson"
				+ ",entryentity.groupdime groupdime,entryentity.sharetype sharetype";
		DynamicObjectCollection privateCol = QueryServiceHelper.query("rdesd_rule_fyftgz", selectFields,
				ftgzPrivateFilter.toArray());
		DynamicObjectCollection publicCol = QueryServiceHelper.query("rdesd_rule_fyftgz", selectFields,
				ftgzPublicFilter.toArray());
		List<DynamicObject> allRule = new ArrayList<>();
		allRule.addAll(privateCol);
		allRule.addAll(publicCol);
		return allRule;
	}

	public abstract DataSet queryApportionRatio(Long orgId, Date startDate, Date endDate);

	/**
	 * Selects only rows flagged to take part in allocation (withinallocate "1", bkjjkc false,
	 * baseproject 0); the DataSet name gets a timestamp suffix, and "jjkc" adds paytype and
	 * precost because those are carried into the summary.
	 */
	public DataSet queryFzzmxWft(Long orgId, Date startDate, Date endDate) {
		QFilter mainFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate))
				.and(new QFilter("skssqz", "=", endDate));
		// 参与分摊的数据
		QFilter withinallocateQ = new QFilter("withinallocate", "=", "1");
		QFilter bkjjkcQ = new QFilter("bkjjkc", "=", false);
		QFilter baseprojectQ = new QFilter("baseproject", "=", 0L);
		// 研发费用明细对应的余额表和月份
		String selectfields = "id,taxorg,cost,balancelocalcurrency,balance,sourceid,table,costcenter,personno,month,ftrule";
		if ("jjkc".equalsIgnoreCase(getSbXmPurpose())) {
			selectfields = selectfields + ",paytype,precost";
		}
		return QueryServiceHelper.queryDataSet(getClass().getName() + System.currentTimeMillis(), getWftTpEntityName(),
				selectfields, new QFilter[] { mainFilter, withinallocateQ, bkjjkcQ, baseprojectQ }, null);
	}

	/**
	 * Turns the accumulated key-to-amounts map into summary objects and saves them all in one
	 * transaction; nothing is saved when the map is empty.
	 */
	private void queryAndSaveFtHz(Long orgId, Date startDate, Date endDate, DataSet dftDataSet,
			DataSet ratioDataSet) {
		long start = System.currentTimeMillis();
		// 查询分摊研发费用项目信息
		List<DynamicObject> yfxmList = FzzEditUtils.queryValidYfmxList(orgId, startDate, endDate, getSbXmPurpose());
		// Projects outside this id set still get a summary row, but their ftamount is forced to
		// zero further down.
		Set<Long> yfxmIds = yfxmList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
		// 分摊结果
		Map<String, Pair<BigDecimal, BigDecimal>> ftHzMap = queryFtHzDetails(orgId, startDate, endDate, dftDataSet,
				ratioDataSet);

		List<Object[]> result = new ArrayList<>(128);
		/*
		 * 获取研发费用明细表里的研发费用项目和报表项目对应关系
		 */
		Map<Long, Long> yfmxSbxmIdMap;
		Map<Long, Long> idMap = new HashMap<>(32);
		if ("jjkc".equalsIgnoreCase(getSbXmPurpose())) {
			for (Map.Entry<String, Pair<BigDecimal, BigDecimal>> entry : ftHzMap.entrySet()) {
				// Example: key "11#22#p" with amounts (100, 40) becomes [11L, 22L, "p", 100, 40];
				// a key with fewer segments would fail here with an index error.
				String[] split = entry.getKey().split("#");
				/**
				 * [0] = yfxmxx [1] = cost [2] = paytype [3] = amount [4] = ftamount
				 */
				Object[] value = new Object[] { Long.parseLong(split[0]), Long.parseLong(split[1]), split[2],
						entry.getValue().getLeft(), entry.getValue().getRight() };
				result.add(value);
			}
			yfmxSbxmIdMap = FzzEditUtils.getYfmxSbxmIdMap(orgId, startDate, endDate, "jjkc");
			// 费用类别与上级费用类别的对应关系
			DynamicObject[] rdesdCostTypes = BusinessDataServiceHelper.load("rdesd_cost_type",
					"id,name,isleaf,parent,paytype", new QFilter[] {});
			// Maps each cost type id to its parent id, which is written as precost for the row's
			// cost.
			idMap = Arrays.stream(rdesdCostTypes)
					.collect(Collectors.toMap(a -> a.getLong("id"), b -> b.getLong("parent.id"), (m, n) -> null));

		} else {
			for (Map.Entry<String, Pair<BigDecimal, BigDecimal>> entry : ftHzMap.entrySet()) {
				String[] split = entry.getKey().split("#");
				/**
				 * [0] = yfxmxx [1] = cost [2] = amount [3] = ftamount
				 */
				Object[] value = new Object[] { Long.parseLong(split[0]), Long.parseLong(split[1]),
						entry.getValue().getLeft(), entry.getValue().getRight() };
				result.add(value);
			}
			yfmxSbxmIdMap = FzzEditUtils.getYfmxSbxmIdMap(orgId, startDate, endDate, "gqrd");
		}
		List<DynamicObject> ftHzDyos = new ArrayList<>(1024);
		for (Object[] groupDatum : result) {
			// 根据研发项目信息，查找项目-报表项目对应关系 获取 yfmxSbxmIdMap
			Object yfxmxxValue = groupDatum[0];
			Long yfxmxx = yfxmxxValue == null ? 0L : Long.parseLong(String.valueOf(yfxmxxValue));
			Object costValue = groupDatum[1];
			Long cost = costValue == null ? 0L : Long.parseLong(String.valueOf(costValue));
			// Amounts are read from the last two slots so that both the four-slot and five-slot
			// layouts work.
			BigDecimal amonut = (BigDecimal) groupDatum[groupDatum.length - 2];
			BigDecimal ftAmonut = (BigDecimal) groupDatum[groupDatum.length - 1];

			DynamicObject ftHzDyo = BusinessDataServiceHelper.newDynamicObject(getFtHzTpEntityName());
			// The id is drawn from the summary entity's sequence while the object itself belongs
			// to the tp entity.
			ftHzDyo.set("id", DBUtils.getLongId(getFtHzEntityName()));
			ftHzDyo.set("taxorg", orgId);
			ftHzDyo.set("skssqq", startDate);
			ftHzDyo.set("skssqz", endDate);
			ftHzDyo.set("yfxmxx", yfxmxx);
			// When the project has no mapped report item, the lookup yields null and sbxm is set
			// to null.
			ftHzDyo.set("sbxm", yfmxSbxmIdMap.get(yfxmxx));
			ftHzDyo.set("cost", cost);
			if ("jjkc".equalsIgnoreCase(getSbXmPurpose())) {
				String paytype = (String) groupDatum[2];

				ftHzDyo.set("precost", idMap.get(cost));
				ftHzDyo.set("paytype", paytype);
			}
			ftHzDyo.set("amount", amonut);
			if (!yfxmIds.contains(yfxmxx)) {
				ftAmonut = BigDecimal.ZERO;
			}
			ftHzDyo.set("ftamount", ftAmonut);
			ftHzDyos.add(ftHzDyo);
		}
		// 保存数据库
		if (!ftHzDyos.isEmpty()) {
			// 在事务中保存分摊汇总数据
			try (TXHandle h = TX.required()) {
				try {
					// All rows are saved in a single call so a failure rolls back the whole batch.
					Object[] saved = SaveServiceHelper.save(ftHzDyos.toArray(new DynamicObject[] {}));
					logger.info("生成分摊汇总条数：{}", saved.length);
				} catch (Throwable t) {
					h.markRollback();
					throw t;
				}
			}
		}
		// 日志记录
		long costTime = System.currentTimeMillis() - start;
		logger.info("执行分摊汇总的计算，耗时：{}", costTime);
	}

	/**
	 * 执行分摊，输出数据 返回map
	 * <p>
	 * key：createFtDetail 返回的分组key
	 * </p>
	 * <p>
	 * value：Pair （分摊金额，按比例分摊金额）
	 * </p>
	 */
	private Map<String, Pair<BigDecimal, BigDecimal>> queryFtHzDetails(Long orgId, Date startDate, Date endDate,
			DataSet dftDataSet, DataSet ratioDataSet) {
		// Accumulates per grouping key the running pair (amount, apportioned amount) across all
		// rules and rows.
		ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> ftResultMap = new ConcurrentHashMap<>(128);
		// 查询分摊规则
		List<DynamicObject> accessConfigList = queryAccessConfigList(orgId);
		// 已分摊的待摊数据key（数据源名称#待摊数据id）
		Set<String> resultSet = new HashSet<>();
		Map<Long, List<BigDecimal>> otherFtblForAdjuest = FzzQueryUtils.queryOtherFtblForAdjuest(orgId, startDate,
				endDate, "EDIT", getSbXmPurpose());
		for (DynamicObject ruleRow : accessConfigList) {
			// 数据源
			DynamicObject table = BusinessDataServiceHelper.loadSingleFromCache(ruleRow.getLong("table"),
					"tctb_custom_datasource");
			String entryName = table.getString("name");
			Long tableId = table.getLong("id");
			// ftrule holds entry ids wrapped in "#", so the pattern matches whole ids only:
			// "%#7#%" matches "#5#7#" but not "#17#".
			String ftRuleStr = "%#" + ruleRow.getString("entryentity") + "#%";
			// 按分摊规则和数据源过滤待摊数据
			QFilter dftFilter = new QFilter("ftrule", "like", ftRuleStr).and(new QFilter("table", "=", tableId));
			// 过滤出数据源使用的 待摊数据
			DataSet tempFzzmxWftDataSet = dftDataSet.copy().filter(dftFilter.toString());
			QFilter ftRuleQ = new QFilter("ftrule", "like", ftRuleStr);
			// 按分摊规则过滤出分摊比例数据
			DataSet tempApportionRatioDataSet = ratioDataSet.copy().filter(ftRuleQ.toString());
			// With no ratio rows for this rule entry nothing can be apportioned, so both temporary
			// sets are closed and the entry is skipped.
			if (tempApportionRatioDataSet.isEmpty()) {
				tempFzzmxWftDataSet.close();
				tempApportionRatioDataSet.close();
				continue;
			}
			// 执行分摊
			for (Row wftRow : tempFzzmxWftDataSet) {
				// 已经进行过分摊，不再分摊
				String key = entryName + "#" + wftRow.getString("id");
				if (resultSet.contains(key)) {
					continue;
				}
				// 按比例分摊
				String monthByWft = wftRow.getString("month");

				// The rule's group dimension is mapped to a column name read from both rows; an
				// unmapped dimension leaves the row unapportioned and free for a later rule.
				String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ruleRow.getString("groupdime"));
				if (StringUtil.isBlank(groupKey)) {
					continue;
				}
				boolean isFtSuccess = false;

				// 循环比例分摊表，查询比例分摊表中数据
				DataSet dataSet = tempApportionRatioDataSet.copy();
				for (Row ftblRow : dataSet) {
					String monthByFtbl = ftblRow.getString("month");
					// A ratio row applies only when its month and its group-dimension value both
					// equal the pending row's, compared ignoring case.
					if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
						continue;
					}
					String groupValue = ftblRow.getString(groupKey);
					if (StringUtil.equalsIgnoreCase(groupValue, wftRow.getString(groupKey))) {
						// 按数据源使用规则描述进行分摊计算
						Triple<String, BigDecimal, BigDecimal> ftDetail = createFtDetail(wftRow, ftblRow,
								otherFtblForAdjuest);
						// A null detail adds nothing and does not count as success, so the row
						// stays open for later rules.
						if (ftDetail == null)
							continue;
						if (!isFtSuccess) {
							isFtSuccess = true;
						}
						// Example: an existing pair (100, 40) plus a detail of (50, 20) stores
						// (150, 60) under the same key.
						Pair<BigDecimal, BigDecimal> valuePair = ftResultMap.get(ftDetail.getLeft());
						BigDecimal oldAmonutValue = (valuePair == null) ? BigDecimal.ZERO : valuePair.getLeft();
						BigDecimal amount = oldAmonutValue.add(ftDetail.getMiddle());
						BigDecimal oldFtAmonutValue = (valuePair == null) ? BigDecimal.ZERO : valuePair.getRight();
						BigDecimal ftAmount = oldFtAmonutValue.add(ftDetail.getRight());
						ftResultMap.put(ftDetail.getLeft(), Pair.of(amount, ftAmount));
					}
				}
				// 本次分摊成功则计入已分摊的resultSet
				if (isFtSuccess) {
					resultSet.add(key);
				}
				dataSet.close();
			}
			tempFzzmxWftDataSet.close();
			tempApportionRatioDataSet.close();
		}
		// The input sets opened by the caller are closed here after every rule has been processed.
		if (ratioDataSet != null) {
			ratioDataSet.close();
		}
		if (dftDataSet != null) {
			dftDataSet.close();
		}
		return ftResultMap;
	}
}
