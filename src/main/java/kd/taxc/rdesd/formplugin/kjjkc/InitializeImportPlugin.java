/*
 * Validates imported initial-balance rows against declaration projects and existing drafts before
 * save, then fills in derived fields on the rows that pass. beforeSave loads in one go the
 * declaration projects named in the rows (enabled, status C, purpose containing jjkc) and every
 * draft that starts on any row's skssqq. It then checks each row in turn; a row that fails is
 * logged against its start index and removed from billdatas, so it is not saved. setFilter finds
 * the row's project again in the loaded array and sets org, completion status and skssqz.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 导入插件，对导入的数据进行校验
 */
public class InitializeImportPlugin extends BatchImportPlugin {
    private final static String NUMBER = "number";

    private final static String SYSTEMNAME = "taxc-rdesd";

    /**
     * 默认日志
     */
    private static Log logger = LogFactory.getLog(InitializeImportPlugin.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger loggerimport) {
        super.beforeSave(billdatas, loggerimport);
        Iterator<ImportBillData> it = billdatas.iterator();
        // Rows without an sbxm object are left out here; they fail in the loop as a project that
        // does not exist.
        List<String> numberList = billdatas.stream().map(v -> v.getData().getJSONObject("sbxm")).filter(Objects::nonNull).map(v -> v.getString(NUMBER)).collect(Collectors.toList());
        QFilter numberFilter = new QFilter(NUMBER, "in", numberList);
        DynamicObject[] rdesdSbxmxxes = BusinessDataServiceHelper.load("rdesd_sbxmxx", "id,org,number,end,eprojectstatus", numberFilter.and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C")).and(new QFilter("purpose", "like", "%jjkc%")).toArray());

        List<Date> skssqqList= billdatas.stream().map(v -> v.getData().getDate("skssqq")).collect(Collectors.toList());
        // Drafts of any tax org starting on a row's skssqq are loaded; the loop below matches them
        // to the row's declaration org.
        DynamicObjectCollection mainquery = QueryServiceHelper.query(
                KjjkcAssetsbxmListPlugin.class.getName(),
                "rdesd_draft_main",
                "id,taxorg,startdate,enddate",
                new QFilter[]{new QFilter("startdate","in",skssqqList)}
                , null);

        logger.info("InitializeImportPlugin.rdesdSbxmxxes={};mainquery={};",rdesdSbxmxxes.length,mainquery.size());

        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject obj = data.getData();
            Date skssqq = obj.getDate("skssqq");

            // The first loaded project whose number equals the row's sbxm number is used.
            Optional<DynamicObject> sbxmfirst = Arrays.stream(rdesdSbxmxxes).filter(v -> obj.getJSONObject("sbxm") != null && v.get(NUMBER).equals(obj.getJSONObject("sbxm").getString(NUMBER))).findFirst();
            if (!sbxmfirst.isPresent()) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("申报项目不存在，请修改。", "InitializeImportPlugin_0", SYSTEMNAME)).fail();
                it.remove();
                logger.info("InitializeImportPlugin.sbxmfirst不存在");
                continue;
            }

            // A row without skssqq fails as one whose skssqq is not January 1.
            if (skssqq == null) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("税款所属期起只能填列1月1日，请修改。", "InitializeImportPlugin_4", SYSTEMNAME)).fail();
                it.remove();
                continue;
            }
            // This call and the range check below need a date, which is why the null check has to
            // come first.
            Date skssqz = DateUtils.getLastDateOfYear(skssqq);
            // A project with no end date passes. Otherwise the row fails, with the
            // project-not-found message, when DateUtils.isEffectiveDate does not accept the end
            // date against the year span skssqq to skssqz.
            if (sbxmfirst.get().getDate("end") != null && !DateUtils.isEffectiveDate(sbxmfirst.get().getDate("end"),skssqq,skssqz)){
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("申报项目不存在，请修改。", "InitializeImportPlugin_0", SYSTEMNAME)).fail();
                it.remove();
                logger.info("InitializeImportPlugin.结束时间在税款所属期起止范围内,skssqq={}; skssqz={};end={}",skssqq,skssqz,sbxmfirst.get().getDate("end"));
                continue;
            }

            // A draft of the project's org that starts on the same skssqq means the ledger for
            // that year already exists.
            if (mainquery.stream().filter(v -> v.getLong("taxorg") == sbxmfirst.get().getLong("org.id") && v.getDate("startdate").compareTo(skssqq)==0).findAny().isPresent()) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("税款所属期起止范围内已经编制辅助账，请修改。", "InitializeImportPlugin_2", SYSTEMNAME)).fail();
                it.remove();
                continue;
            }

            // jjkc must parse as a number and must not be negative; zero passes. For text such as
            // "abc", isNumber is false, and the || stops before getBigDecimal is reached.
            if (!NumberUtils.isNumber(obj.getString("jjkc")) || obj.getBigDecimal("jjkc").compareTo(BigDecimal.ZERO) < 0 ) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("允许加计扣除金额合计需大于0。", "InitializeImportPlugin_3", SYSTEMNAME)).fail();
                it.remove();
                continue;
            }

            // The January 1 rule is checked last, so a row that breaks several rules reports only
            // the first one it meets.
            if (DateUtils.getFirstDateOfYear(skssqq).compareTo(skssqq) != 0) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("税款所属期起只能填列1月1日，请修改。", "InitializeImportPlugin_4", SYSTEMNAME)).fail();
                it.remove();
                continue;
            }

            setFilter(obj, rdesdSbxmxxes);
        }
    }

    /**
     * If no project matches, only datasource and skssqz are set. Rows coming from beforeSave
     * always have a match.
     */
    public static void setFilter(JSONObject obj, DynamicObject[] rdesdSbxmxxes) {
        obj.put("datasource", "import");

        Optional<DynamicObject> first = Arrays.stream(rdesdSbxmxxes).filter(v -> v.get(NUMBER).equals(obj.getJSONObject("sbxm").getString(NUMBER))).findFirst();
        if (first.isPresent()) {
            DynamicObject sbxm = first.get();
            Map<String, Object> orgMap = new HashMap<>();
            orgMap.put("importprop", NUMBER);
            // The org's number and name come from the org reference loaded with the project in
            // beforeSave.
            orgMap.put(NUMBER, sbxm.getDynamicObject("org").get(NUMBER));
            orgMap.put("name", sbxm.getDynamicObject("org").get("name"));
            obj.put("org", orgMap);

            // An eprojectstatus of "0" gives the unfinished text; any other value, null included,
            // gives the finished text.
            obj.put("wcqk", "0".equals(sbxm.getString("eprojectstatus")) ? ResManager.loadKDString("未完成", "InitializeImportPlugin_5", "taxc-rdesd") : ResManager.loadKDString("已完成", "InitializeImportPlugin_6", "taxc-rdesd"));
        }

        //税款所属期
        Date skssqz = DateUtils.getLastDateOfYear(obj.getDate("skssqq"));
        obj.put("skssqz", skssqz);
    }
}
