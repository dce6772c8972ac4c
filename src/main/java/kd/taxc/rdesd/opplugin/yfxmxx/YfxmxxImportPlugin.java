/*
 * Validates imported R&D project rows before they are saved and drops the ones that fail. Only the
 * org and baseproject fields are offered as override fields, and batch mode is always forced.
 * beforeSave loads every referenced intellectual-property record in one query. It then walks the
 * rows and checks three things in turn: the tax org resolves, the base project exists in that
 * org's base-data scope, and no referenced record is marked invalid. A failing row is logged as
 * failed at its start index and removed through the shared iterator.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 研发项目信息导入插件
 */
public class YfxmxxImportPlugin extends BatchImportPlugin {

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		// Matching is case-insensitive, so an item whose value is "ORG" or "BaseProject" is kept
		// and every other item is dropped.
		List<String> fields = Stream.of("org","baseproject").collect(Collectors.toList());
		List<ComboItem> comboItems = super.getOverrideFieldsConfig();
		return comboItems.stream().filter(item -> fields.stream().anyMatch(field -> field.equalsIgnoreCase(item.getValue())))
				.collect(Collectors.toList());
	}

	@Override
	protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
		super.beforeSave(datas, logger);
		Iterator<ImportBillData> it = datas.iterator();
		// 查询导入数据中引用的知识产权 (rows without entry lines and entry lines without one add none)
		List<String> highTechNumbers = datas.stream().filter(p -> p.getData().getJSONArray("entryentity") != null).
				flatMap(p -> p.getData().getJSONArray("entryentity").stream().
						map(t -> ((JSONObject) t).getJSONObject("gxzscq")).filter(Objects::nonNull).map(t -> t.getString("number"))).collect(Collectors.toList());
		// A single "in" query serves every row, so the per-row validity check searches this
		// in-memory array instead of querying again.
		DynamicObject[] highTechIprs = BusinessDataServiceHelper.load("tdm_high_tech_ipr", "id,number,isvalidipr",
				new QFilter[] {new QFilter("number","in",highTechNumbers)});
		// Rows are dropped through the iterator rather than the list, which keeps this loop valid
		// while it removes elements.
		while (it.hasNext()) {
			ImportBillData data = it.next();
			// The row's start index is the position each failure is logged against, so errors
			// point back at the source row.
			Integer row = data.getStartIndex();
			// 校验组织是否存在 
			String orgNumber = data.getData().getJSONObject("org").getString("number");
			String baseProjectNumber = data.getData().getJSONObject("baseproject").getString("number");
			List<Long> ids =  RdesdTaxOrgCommonBusiness.queryTaxcOrgByOrgNum(Collections.singletonList(orgNumber));
			if(CollectionUtils.isEmpty(ids)){
				logger.log(row, String.format(ResManager.loadKDString("税务组织%1$s不存在。", "YfxmxxImportPlugin_3", "taxc-rdesd"), orgNumber)).fail();
				remove(datas, it);
				continue;
			}
			// Only the first id is used when the org number resolves to several tax orgs.
			long orgId = ids.get(0);
			//基础资料"bd_project" 项目 "编码"
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId).and(new QFilter("number", "=", baseProjectNumber));
			DynamicObject bdProject = BusinessDataServiceHelper.loadSingle("bd_project", "id,number", new QFilter[]{baseDataFilter});
			if(bdProject == null){
				logger.log(row, String.format(ResManager.loadKDString("税务组织%1$s不存在税务项目编号%2$s。", "YfxmxxImportPlugin_4", "taxc-rdesd"), orgNumber, baseProjectNumber)).fail();
				remove(datas, it);
				continue;
			}
			// 校验知识产权是否有效
			boolean isValid = verifyHighTechIprLegality(highTechIprs, data, row, logger);
			if (!isValid) {
				remove(datas, it);
			}
		}
	}

	// 校验知识产权是否有效
	private boolean verifyHighTechIprLegality(DynamicObject[] highTechIprCollection,ImportBillData importData,
											  Integer curRowIndex,ImportLogger logger) {
		JSONArray highTechIprArray = importData.getData().getJSONArray("entryentity");

		List<String> invalidNumber = new ArrayList<>();
		// A missing entry array is treated as empty, so a row without entry lines counts as valid.
		for (Object highTechIpr : highTechIprArray == null ? new JSONArray() : highTechIprArray) {
			String highTechIprNumber = Optional.ofNullable(((JSONObject) highTechIpr).getJSONObject("gxzscq")).map(t -> t.getString("number")).orElse(null);
			// A number with no loaded record, or an entry without one, is not reported. Only an
			// isvalidipr of "0" counts as invalid.
			DynamicObject highTechIpObject = Arrays.stream(highTechIprCollection).filter(p ->
					p.getString("number").equals(highTechIprNumber)).findFirst().orElse(null);
			if (null != highTechIpObject && "0".equals(highTechIpObject.getString("isvalidipr"))) {
				invalidNumber.add(highTechIprNumber);
			}
		}
		if(!invalidNumber.isEmpty()) {
			// All invalid numbers of a row go into one message; for example, invalid numbers A1
			// and B2 produce "A1,B2".
			String error = String.join(",", invalidNumber);
			logger.log(curRowIndex,String.format(ResManager.loadKDString("知识产权编号“%s”已失效，请修改。",
					"YfxmxxImportPlugin_6", "taxc-rdesd"), error)).fail();
			return false;
		}

		return true;
	}
	
    /**
     * Always returns true, so every import through this plugin runs with forced batch.
     */
    protected boolean isForceBatch() {
        return true;
    }
    /**
     * This must be called at most once per it.next(), since Iterator.remove removes the element
     * last returned; nothing is removed when the list is empty.
     */
    private void remove(List<ImportBillData> data,Iterator<ImportBillData> it){
        if(ObjectUtils.isNotEmpty(data)){
            it.remove();
        }
    }


}
