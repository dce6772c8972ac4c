/*
 * Builds a selection dialog for a parent bill that carries an asset code and a tax organisation,
 * listing declaration projects with their deduction amounts, one row per project. When data is
 * created, createEntry queries and joins the source data, keeps the latest period per project, and
 * works out each row's accumulated and this-time amounts from existing asset bills and the
 * parent's own entries. It then fills the grid and caches the rows to preselect. Editing a row's
 * this-time amount recalculates its accumulated total. The OK button checks the selection and
 * hands project ids, their amounts and the total back to the parent.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.rdesd.common.entity.SbxmkjjkcData;
import kd.taxc.rdesd.common.util.JsonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 转资选择申报项目
 */
public class KjjkcAssetsbxmListPlugin extends AbstractFormPlugin {

	/**
	 * Fills the project grid as soon as the dialog's new data is created.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		createEntry();
	}

	/**
	 * Registers this plugin for the OK button's clicks so beforeClick can check and return the
	 * selection.
	 */
	@Override
	public void registerListener(EventObject e) {
		Button btnOk = (Button) this.getControl("btnok");
		btnOk.addClickListener(this);
	}

	/**
	 * Only edits to a row's this-time amount trigger a recalculation, and the first change in the
	 * set supplies the new value.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("thisintangibleassets".equalsIgnoreCase(name)) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			setTimelyAlready(newValue);
		}
	}

	/**
	 * Recomputes the current row's accumulated amount from every asset bill entry that references
	 * its project. For other assets, the largest amount per asset is summed. For the parent's
	 * asset, the larger of the new value and the largest amount on other bills is used. Example:
	 * asset B has 20 and asset A has 50 on another bill; a new value of 40 gives 20 + 50 = 70, and
	 * a new value of 60 gives 80.
	 */
	private void setTimelyAlready(Object newValue) {
		int currentRow = getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject sbxmnumber = (DynamicObject) getModel().getValue("sbxmnumber", currentRow);
		Long sbxid = sbxmnumber.getLong("id");
		// 是否已存在
		DynamicObjectCollection list = QueryServiceHelper.query("rdesd_kjjkc_asset",
				"id,accountorg,taxcorg,assetcode,accountingperiod,entryentity.sbxmdetail,entryentity.thisintangibleassets",
				new QFilter[] { new QFilter("entryentity.sbxmdetail", QCP.equals, sbxid) });
		// The parent bill's asset code decides which query rows count as the same asset.
		Long assetcode = this.getView().getParentView().getModel().getDataEntity().getLong("assetcode.id");
		// 1、 同一项目不同资产
		List<DynamicObject> differentList = list.stream().filter(v -> v.getLong("assetcode") != assetcode)
				.collect(Collectors.toList());
		BigDecimal otherAssetsAmount = getBigCommon(differentList);
		// 2、同一项目同一资产
		List<DynamicObject> sameList = list.stream().filter(v -> v.getLong("assetcode") == assetcode)
				.collect(Collectors.toList());
		BigDecimal sameAssetAmount = getTimely(sameList, newValue);
		// 3、累计转无形资产金额
		this.getModel().setValue("alreadyintangible", otherAssetsAmount.add(sameAssetAmount));
	}

	/**
	 * Rows of the parent bill itself are dropped first, so its stored amount is replaced by the
	 * value just entered rather than counted twice. With no other rows the base is zero, and the
	 * new value is used whenever it is positive.
	 */
	private BigDecimal getTimely(List<DynamicObject> sameList, Object newValue) {
		// 除本条外的同一资产同一项目累计转无形资产金额
		Long thisid = this.getView().getParentView().getModel().getDataEntity().getLong("id");
		sameList = sameList.stream().filter(v -> v.getLong("id") != thisid).collect(Collectors.toList());
		BigDecimal dbTwo = getBigCommon(sameList);
		if (new BigDecimal(newValue.toString()).compareTo(dbTwo) > 0) {
			dbTwo = new BigDecimal(newValue.toString());
		}
		return dbTwo;
	}

	/**
	 * Sums one amount per asset code: a lone row counts as it is, and several rows for one asset
	 * count only their largest amount. Example: rows A=30, A=50 and B=20 give 50 + 20 = 70, and an
	 * empty list gives zero.
	 */
	private BigDecimal getBigCommon(List<DynamicObject> assetRows) {
		Map<Long, List<DynamicObject>> assetmap = assetRows.stream()
				.collect(Collectors.groupingBy(v -> v.getLong("assetcode")));
		BigDecimal dbOne = BigDecimal.ZERO;
		for (Map.Entry<Long, List<DynamicObject>> entry : assetmap.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			if (value.size() == 1) {
				dbOne = dbOne.add(value.get(0).getBigDecimal("entryentity.thisintangibleassets"));
				continue;
			}
			// 同一资产存在多条，取本次转无形资产金额最大的数据
			value = value.stream()
					.sorted(Comparator.comparing(v -> v.getBigDecimal("entryentity.thisintangibleassets")))
					.collect(Collectors.toList());
			dbOne = dbOne.add(value.get(value.size() - 1).getBigDecimal("entryentity.thisintangibleassets"));
		}
		return dbOne;
	}

	/**
	 * Rebuilds the grid. It finds the organisation's drafts with bill status C and matches them to
	 * declaration notices by period start and end to get declaration ids. It loads capitalised,
	 * completed deduction rows for those ids whose project passes the project filters, then
	 * appends imported rows. Finally it keeps one row per project and computes its amounts.
	 */
	public void createEntry() {
		// Without a parent view the organisation id falls back to 0, so the queries run for
		// organisation 0.
		Long orgid = getView().getParentView() == null ? 0L
				: getView().getParentView().getModel().getDataEntity().getLong("taxcorg.id");// 本企业ID
		if (orgid == null) {
			return;
		}
		// Existing rows are cleared first so repeated calls do not append duplicates.
		getModel().deleteEntryData("entryentity");
		// 查询草稿箱
		DataSet maindataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(),
				"rdesd_draft_main", "id,taxorg,startdate,enddate",
				new QFilter[] { new QFilter("billstatus", QCP.equals, "C"), new QFilter("taxorg", QCP.equals, orgid) },
				null);
		// 查询 申报通知信息
		DataSet infodataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(),
				"rdesd_fzz_hz_info", "sbbid,skssqq,skssqz", new QFilter[] { new QFilter("org", QCP.equals, orgid) },
				null);

		// A left join keeps drafts with no matching notice, and such rows add a null sbbid to the
		// list.
		JoinDataSet join = maindataSet.leftJoin(infodataSet);
		List<String> sbbidIds = new ArrayList<>();
		if (join != null) {
			DataSet result = join.on("startdate", "skssqq").on("enddate", "skssqz")
					.select(new String[] { "startdate", "enddate" }, new String[] { "sbbid" }).finish();
			for (Row row : result) {
				sbbidIds.add(row.getString("sbbid"));
			}
			result.close();
		}
		// 查询加计扣除金额
		QFilter kjjkcfilter = new QFilter("org", QCP.equals, orgid);
		kjjkcfilter.and(new QFilter("sbbid", QCP.in, sbbidIds));
		// The type and completion filters compare against localized texts, so stored values must
		// equal the texts loaded for the current language.
		kjjkcfilter.and(new QFilter("zclx", QCP.equals, ResManager.loadKDString("资本化", "KjjkcAssetsbxmListPlugin_0", "taxc-rdesd")));
		kjjkcfilter.and(new QFilter("wcqk", QCP.equals, ResManager.loadKDString("已完成", "KjjkcAssetsbxmListPlugin_1", "taxc-rdesd")));
		DataSet kjjkcdataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(),
				"rdesd_fzz_hz_entity", "org,sbxm,jjkc,skssqq,skssqz", new QFilter[] { kjjkcfilter }, null);

		// 查询申报项目信息
		QFilter filter3 = new QFilter("eprojectstatus", QCP.equals, "1");
		filter3.and(new QFilter("enable", QCP.equals, "1"));
		filter3.and(new QFilter("status", QCP.equals, "C"));
		filter3.and(new QFilter("org", QCP.equals, orgid));
		DataSet sbxmdataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(),
				"rdesd_sbxmxx", "id", new QFilter[] { filter3 }, null);

		// The inner join keeps only deduction rows whose project passes the status, enable and
		// eprojectstatus filters. Each kept row becomes a candidate built from the deduction
		// amount, zero, the deduction amount again and 1, plus its period dates.
		JoinDataSet joindetail = kjjkcdataSet.join(sbxmdataSet);
		List<SbxmkjjkcData> dataList = new ArrayList<>();
		if (joindetail != null) {
			DataSet resultdetail = joindetail.on("sbxm", "id").select(
					new String[] { "org", "sbxm", "jjkc", "skssqq", "skssqz" }, new String[] { "id" }).finish();
			for (Row row : resultdetail) {
				SbxmkjjkcData data = new SbxmkjjkcData(row.getLong("sbxm"), row.getBigDecimal("jjkc"), BigDecimal.ZERO, row.getBigDecimal("jjkc"), 1);
				data.setSkssqq(row.getDate("skssqq"));
				data.setSkssqz(row.getDate("skssqz"));
				dataList.add(data);
			}
			resultdetail.close();
		}
		// 加上导入数据
		addImportData(dataList, orgid);
		// 按项目分组
		List<SbxmkjjkcData> distinctdataList = new ArrayList<>();
		distinctsbxm(dataList, distinctdataList);
		// 已累计转无形资产金额、本次转无形资产金额
		changedataList(distinctdataList);
		if (CollectionUtils.isNotEmpty(distinctdataList)) {
			setEntry(distinctdataList);
		}
	}

	/**
	 * Imported rows for the organisation are added without the declaration, type, completion or
	 * project filters used above, so one project may have rows of both kinds.
	 */
	private void addImportData(List<SbxmkjjkcData> dataList, Long orgid) {
		// 查询导入的加计扣除金额
		QFilter kjjkcfilter = new QFilter("org", QCP.equals, orgid);
		QFilter sourcefilter = new QFilter("datasource", QCP.equals, "import");
		DataSet kjjkcdataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(), "rdesd_fzz_hz_entity", "org,sbxm,jjkc,skssqq,skssqz",
				new QFilter[] { kjjkcfilter.and(sourcefilter) }, null);
		for (Row row : kjjkcdataSet) {
			SbxmkjjkcData data = new SbxmkjjkcData(row.getLong("sbxm"), row.getBigDecimal("jjkc"), BigDecimal.ZERO, row.getBigDecimal("jjkc"), 1);
			data.setSkssqq(row.getDate("skssqq"));
			data.setSkssqz(row.getDate("skssqz"));
			dataList.add(data);
		}
		kjjkcdataSet.close();
	}

	/**
	 * Keeps one row per project: after an ascending sort on period end, the last row, with the
	 * latest period, is kept. Rows go into the caller's list, which is also returned, and their
	 * order follows the hash map rather than the input.
	 */
	private List<SbxmkjjkcData> distinctsbxm(List<SbxmkjjkcData> dataList, List<SbxmkjjkcData> distinctdataList) {
		Map<Long, List<SbxmkjjkcData>> map = dataList.stream().collect(Collectors.groupingBy(v -> v.getSbxmnumber()));
		for (Map.Entry<Long, List<SbxmkjjkcData>> mapdetail : map.entrySet()) {
			List<SbxmkjjkcData> addlist = mapdetail.getValue();
			// 相同项目存在多条，取最后月份
			if (addlist.size() == 1) {
				distinctdataList.addAll(addlist);
				continue;
			}
			List<SbxmkjjkcData> sortList = addlist.stream().sorted(Comparator.comparing(v -> v.getSkssqz()))
					.collect(Collectors.toList());
			distinctdataList.add(sortList.get(sortList.size() - 1));
		}
		return distinctdataList;
	}

	/**
	 * Sets each row's accumulated and this-time amounts and marks rows already on the parent bill
	 * with isSelect 0. Accumulated amounts come from the per-asset maxima built by
	 * getAlreadyintangible, and the parent's own entries override the this-time amount.
	 */
	private void changedataList(List<SbxmkjjkcData> dataList) {
		Map<Long, Map<String, List<DynamicObject>>> thismap = getAlreadyintangible(dataList);
		DynamicObjectCollection objCol = getView().getParentView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		// With no parent entry collection, the amounts stay as set when the rows were built.
		if (objCol == null) {
			return;
		}
		// Parent entries are keyed by project id, and entries with no project (id 0) are ignored.
		Map<Long, List<DynamicObject>> map = objCol.stream().filter(v -> v.getLong("sbxmdetail.id") != 0)
				.collect(Collectors.groupingBy(v -> v.getLong("sbxmdetail.id")));
		// thisid is the parent bill's id, used to tell its stored records from those of other
		// bills.
		Long thisid = this.getView().getParentView().getModel().getDataEntity().getLong("id");
		for (SbxmkjjkcData sbxmkjjkcData : dataList) {
			if (thismap.containsKey(sbxmkjjkcData.getSbxmnumber())) {
				List<DynamicObject> deleteList = thismap.get(sbxmkjjkcData.getSbxmnumber()).get("delete");
				List<DynamicObject> addlist = thismap.get(sbxmkjjkcData.getSbxmnumber()).get("add");
				// 本次的分录，则取其他分录金额
				if (deleteList.stream().anyMatch(v -> v.getLong("id") == thisid)) {
					BigDecimal alreadyintangible = addlist.stream()
							.map(v -> v.getBigDecimal("entryentity.thisintangibleassets")).reduce(BigDecimal::add)
							.get();
					sbxmkjjkcData.setAlreadyintangible(alreadyintangible);
				} else {
					// Otherwise the parent bill's kept record is left out and replaced by the
					// amount now on its own entry, if it has one. With thisid 12 and a parent
					// entry of 40, the result is 20 + 40 = 60; without such an entry it is 20.
					BigDecimal alreadyintangible = BigDecimal.ZERO;
					if (addlist.stream().anyMatch(v -> v.getLong("id") != thisid)) {
						alreadyintangible = addlist.stream().filter(v -> v.getLong("id") != thisid)
								.map(v -> v.getBigDecimal("entryentity.thisintangibleassets")).reduce(BigDecimal::add)
								.get();
					}
					if (map.containsKey(sbxmkjjkcData.getSbxmnumber())) {
						// 如果本次存在，判断是否选中
						sbxmkjjkcData.setIsSelect(0);
						List<DynamicObject> assectsList = map.get(sbxmkjjkcData.getSbxmnumber());
						sbxmkjjkcData.setAlreadyintangible(
								alreadyintangible.add(assectsList.get(0).getBigDecimal("thisintangibleassets")));
					} else {
						sbxmkjjkcData.setAlreadyintangible(alreadyintangible);
					}
				}
			}
			// A project already on the parent bill keeps the parent's amount and is preselected.
			// Any other row proposes the remaining amount, for example a deduction of 100 minus an
			// accumulated 20 gives 80.
			if (map.containsKey(sbxmkjjkcData.getSbxmnumber())) {
				sbxmkjjkcData.setIsSelect(0);
				List<DynamicObject> assectsList = map.get(sbxmkjjkcData.getSbxmnumber());
				sbxmkjjkcData.setThisintangibleassets(assectsList.get(0).getBigDecimal("thisintangibleassets"));
			} else {
				sbxmkjjkcData.setThisintangibleassets(
						sbxmkjjkcData.getKjjkcamount().subtract(sbxmkjjkcData.getAlreadyintangible()));
			}
		}
	}

	/**
	 * Loads every asset bill entry that references any listed project. For each project and each
	 * asset, the record with the largest amount goes under "add" and the rest under "delete".
	 * Projects with no records get no key, and changedataList then skips the accumulated step for
	 * them.
	 */
	private Map<Long, Map<String, List<DynamicObject>>> getAlreadyintangible(List<SbxmkjjkcData> dataList) {
		List<Long> sbmxList = dataList.stream().map(SbxmkjjkcData::getSbxmnumber).collect(Collectors.toList());
		DynamicObjectCollection list = QueryServiceHelper.query("rdesd_kjjkc_asset",
				"id,accountorg,taxcorg,assetcode,accountingperiod,entryentity.sbxmdetail,entryentity.thisintangibleassets",
				new QFilter[] { new QFilter("entryentity.sbxmdetail", QCP.in, sbmxList) });
		Map<Long, Map<String, List<DynamicObject>>> alreadyintangibleMap = new HashMap<>(10);
		Map<Long, List<DynamicObject>> sbxmmap = list == null ? new HashMap<>()
				: list.stream().collect(Collectors.groupingBy(m -> m.getLong("entryentity.sbxmdetail")));
		for (Map.Entry<Long, List<DynamicObject>> entry : sbxmmap.entrySet()) {
			List<DynamicObject> maplist = entry.getValue();
			Map<Long, List<DynamicObject>> assetmap = maplist.stream()
					.collect(Collectors.groupingBy(v -> v.getLong("assetcode")));
			List<DynamicObject> addList = new ArrayList<>();
			List<DynamicObject> deleteList = new ArrayList<>();
			for (Map.Entry<Long, List<DynamicObject>> mapdetail : assetmap.entrySet()) {
				List<DynamicObject> detailList = mapdetail.getValue();
				if (detailList.size() == 1) {
					addList.addAll(detailList);
					continue;
				}
				detailList = detailList.stream()
						.sorted(Comparator.comparing(v -> v.getBigDecimal("entryentity.thisintangibleassets")))
						.collect(Collectors.toList());
				addList.add(detailList.get(detailList.size() - 1));
				deleteList.addAll(detailList.subList(0, detailList.size() - 1));
			}
			Map<String, List<DynamicObject>> listmap = new HashMap<>();
			listmap.put("add", addList);
			listmap.put("delete", deleteList);
			alreadyintangibleMap.put(entry.getKey(), listmap);
		}
		return alreadyintangibleMap;
	}

	/**
	 * Writes one grid row per project between beginInit and endInit, then refreshes the view once.
	 * Indices of rows flagged with isSelect 0 are stored as JSON in the page cache, because
	 * selection is applied later in afterBindData.
	 */
	private void setEntry(List<SbxmkjjkcData> dataList) {
		getModel().beginInit();
		List<Integer> selectRows = new ArrayList<>();
		for (SbxmkjjkcData sbxmkjjkcData : dataList) {
			int row = getModel().createNewEntryRow("entryentity");
			getModel().setValue("sbxmnumber", sbxmkjjkcData.getSbxmnumber(), row);
			getModel().setValue("kjjkcamount", sbxmkjjkcData.getKjjkcamount(), row);
			getModel().setValue("alreadyintangible", sbxmkjjkcData.getAlreadyintangible(), row);
			getModel().setValue("thisintangibleassets", sbxmkjjkcData.getThisintangibleassets(), row);
			if (sbxmkjjkcData.getIsSelect() == 0) {
				selectRows.add(row);
			}
		}
		getModel().endInit();
		this.getView().updateView();
		if (CollectionUtils.isNotEmpty(selectRows)) {
			getPageCache().put("selectRows", JsonUtil.toJson(selectRows));
		}
	}

	/**
	 * Reapplies the cached preselected rows once the grid is bound; with no cache entry nothing is
	 * selected.
	 */
	@Override
	public void afterBindData(EventObject e) {
		String jsonStr = getPageCache().get("selectRows");
		if (StringUtils.isNotEmpty(jsonStr)) {
			List<Integer> selectRowsList = JsonUtil.fromJson(jsonStr, List.class);
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			entryGrid.selectRows(selectRowsList.stream().mapToInt(Integer::intValue).toArray(), 1);
		}
	}

	/**
	 * For the OK button, at least one row must be selected, and the return is refused if any
	 * selected row's accumulated amount exceeds its deduction amount; the tip names that row by
	 * its 1-based number. Otherwise it collects the project ids, a map of project id to this-time
	 * amount, and their total (30 and 45 give 75). It returns these to the parent through the
	 * custom parameters and closes the dialog.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		if (StringUtils.equals("btnok", source.getKey())) {
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "KjjkcAssetsbxmListPlugin_2", "taxc-rdesd"));
				return;
			}
			entryGrid.getEntryData();
			List<Long> sbxmIdList = new ArrayList<>(selectRows.length);
			BigDecimal kjjkccost = BigDecimal.ZERO;
			Map<Long, BigDecimal> entryMap = new HashMap<>();
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			if (selectRows.length > 0) {
				for (int selectRow : selectRows) {
					DynamicObject dynamicObject = entity.get(selectRow);
					if (dynamicObject.getBigDecimal("alreadyintangible")
							.compareTo(dynamicObject.getBigDecimal("kjjkcamount")) > 0) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("请修改第%1$s行“本次转无形资产金额”，使累计转无形资产金额≤可加计扣除金额。",
										"KjjkcAssetsbxmListPlugin_3",
										"taxc-rdesd"),
								selectRow + 1));
						return;
					}
					sbxmIdList.add(dynamicObject.getLong("sbxmnumber.id"));
					kjjkccost = kjjkccost.add(dynamicObject.getBigDecimal("thisintangibleassets"));
					// Each project appears only once in the grid, so map entries are never
					// overwritten.
					entryMap.put(dynamicObject.getLong("sbxmnumber.id"),
							dynamicObject.getBigDecimal("thisintangibleassets"));
				}
			}
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			customParams.put("sbxmIdList", sbxmIdList);
			customParams.put("kjjkccost", kjjkccost);
			customParams.put("entryMap", entryMap);
			this.getView().returnDataToParent(customParams);
			this.getView().close();
		}
	}
}
