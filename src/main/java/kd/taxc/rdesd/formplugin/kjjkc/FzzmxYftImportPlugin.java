/*
 * Checks each imported auxiliary-ledger row before it is saved, and rewrites the reference fields
 * of rows that pass into number lookups. beforeSave first collects the project and cost numbers of
 * all rows and loads the matching projects, declaration projects, cost types and drafts in bulk.
 * It then walks the rows with an iterator: a row that fails a check is logged as failed against
 * its start index and removed from billdatas, so it is not saved. setFilter runs only on surviving
 * rows and relies on beforeSave having found all three objects and a valid skssqq.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import com.alibaba.fastjson.JSONObject;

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

/**
 * 导入插件，对导入的数据进行校验
 */
public class FzzmxYftImportPlugin extends BatchImportPlugin {
    private final static String NUMBER = "number";

    private final static String SYSTEMNAME = "taxc-rdesd";

    /**
     * 默认日志
     */
    private static Log logger = LogFactory.getLog(FzzmxYftImportPlugin.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger loggerimport) {
        super.beforeSave(billdatas, loggerimport);
        Iterator<ImportBillData> it = billdatas.iterator();
        // Rows without a yfxmxx object are left out here; they fail later in the loop because no
        // project can match them.
        List<String> numberList = billdatas.stream().map(v -> v.getData().getJSONObject("yfxmxx")).filter(Objects::nonNull).map(v -> v.getString(NUMBER)).collect(Collectors.toList());
        // Only projects that are enabled, in status C and have sfkjjkc set are loaded, so a row
        // naming a project that misses any of these fails as not found.
        QFilter filter = new QFilter("baseproject.number", "in", numberList).and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C")).and(new QFilter("sfkjjkc", "=", "1"));
        DynamicObject[] rdesdYfxmxxes = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,number,org,baseproject.number", new QFilter[]{filter});
        List<Long> idList = Arrays.stream(rdesdYfxmxxes).map(v -> v.getLong("id")).collect(Collectors.toList());

        // Declaration projects are found through their entry rows that reference one of the loaded
        // project ids, and only enabled ones are queried.
        DynamicObjectCollection rdesdSbxmxx = QueryServiceHelper.query(
                "rdesd_sbxmxx",
                "id,number,name,entryentity.yfxmxx.number,entryentity.yfxmxx",
                new QFilter("entryentity.yfxmxx","in",idList).and(new QFilter("enable","=","1")).toArray());


        List<String> costList = billdatas.stream().map(v -> v.getData().getJSONObject("cost")).filter(Objects::nonNull).map(v -> v.getString(NUMBER)).collect(Collectors.toList());
        // The parent of each cost type is loaded because setFilter fills precost from it.
        DynamicObject[] costLoad = BusinessDataServiceHelper.load("rdesd_cost_type", "id,number,name,parent", new QFilter("enable", "=", "1").and(new QFilter(NUMBER, "in", costList)).toArray());
        // Drafts are narrowed to the orgs of the loaded projects; the duplicate check in the loop
        // then matches them by org and start date.
        List<Long> orgList = Arrays.stream(rdesdYfxmxxes).map(v -> v.getLong("org.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("taxorg", "in", orgList);
        DynamicObjectCollection rdesdDraftMain = QueryServiceHelper.query(
                "rdesd_draft_main",
                "id,taxorg,startdate,enddate",
                new QFilter[]{qFilter});

        logger.info("FzzmxYftImportPlugin.rdesdYfxmxxes={};rdesdSbxmxx={};rdesdDraftMain={}",rdesdYfxmxxes.length,rdesdSbxmxx.size(),rdesdDraftMain.size());
        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject obj = data.getData();
            Date skssqq = obj.getDate("skssqq");
            // The first loaded project whose base project number equals the row's yfxmxx number is
            // used; a row without yfxmxx finds none.
            Optional<DynamicObject> first = Arrays.stream(rdesdYfxmxxes).filter(v -> obj.getJSONObject("yfxmxx") != null && v.get("baseproject.number").equals(obj.getJSONObject("yfxmxx").getString(NUMBER))).findFirst();

            if (!first.isPresent()) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("研发项目不存在，请修改。", "FzzmxYftImportPlugin_0", SYSTEMNAME)).fail();
                it.remove();
                logger.info("FzzmxYftImportPlugin.rdesd_yfxmxx研发项目不存在");
                continue;
            }
            DynamicObject yfxmxxObj = first.get();

            // The first declaration project whose entry refers to this project's id is used; when
            // a project appears in several, query order decides which.
            Optional<DynamicObject> sbxmfirst = rdesdSbxmxx.stream().filter(v -> v.get("entryentity.yfxmxx").equals(yfxmxxObj.get("id"))).findFirst();
            if (!sbxmfirst.isPresent()) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("研发项目不存在，请修改。", "FzzmxYftImportPlugin_0", SYSTEMNAME)).fail();
                it.remove();
                logger.info("FzzmxYftImportPlugin.rdesd_sbxmxx申报项目不存在");
                continue;
            }
            DynamicObject sbxmfirstObj = sbxmfirst.get();

            Optional<DynamicObject> costfirst = Arrays.stream(costLoad).filter(v -> obj.getJSONObject("cost") != null && v.get(NUMBER).equals(obj.getJSONObject("cost").getString(NUMBER))).findFirst();
            if (!costfirst.isPresent()) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("费用类型不存在，请修改。", "FzzmxYftImportPlugin_1", SYSTEMNAME)).fail();
                it.remove();
                continue;
            }
            DynamicObject costObj = costfirst.get();

            // skssqq must be January 1 of its own year. A date of March 1, or none, is rejected.
            if (skssqq == null || DateUtils.getFirstDateOfYear(skssqq).compareTo(skssqq) != 0) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("税款所属期起只能填列1月1日，请修改。", "FzzmxYftImportPlugin_2", SYSTEMNAME)).fail();
                it.remove();
                continue;
            }

            // A draft of the project's org that starts on this skssqq means the ledger for that
            // year already exists. The January 1 check above has already ruled out a null skssqq.
            Optional<DynamicObject> mainfirst = rdesdDraftMain.stream().filter(v -> v.getLong("taxorg") == yfxmxxObj.getLong("org.id") &&
                    skssqq.compareTo(v.getDate("startdate")) == 0).findFirst();
            if (mainfirst.isPresent()) {
                loggerimport.log(data.getStartIndex(), ResManager.loadKDString("税款所属期起止范围内已经编制辅助账，请修改。", "FzzmxYftImportPlugin_3", SYSTEMNAME)).fail();
                it.remove();
                continue;
            }
            setFilter(obj, yfxmxxObj, sbxmfirstObj, costObj);

        }

    }


    /**
     * Replaces the row's references with maps holding importprop=number plus the number, so that
     * yfxmxx, precost, sbxm and taxorg are resolved by number. taxorg comes from the project's
     * org, not from the row. The method also fixes paytype, version and datasource, and needs a
     * non-null skssqq to derive skssqz.
     */
    public static void setFilter(JSONObject obj, DynamicObject yfxmxxObj, DynamicObject sbxmfirstObj, DynamicObject costObj) {
        Map<String, Object> yfxmxxMap = new HashMap<>();
        yfxmxxMap.put("importprop", NUMBER);
        yfxmxxMap.put(NUMBER, yfxmxxObj.get(NUMBER));
        obj.put("yfxmxx", yfxmxxMap);

        Map<String, Object> precostMap = new HashMap<>();
        precostMap.put("importprop", NUMBER);
        // precost takes the parent's number, so the row is tied to the parent of the cost type it
        // names.
        precostMap.put(NUMBER, costObj.get("parent.number"));
        obj.put("precost", precostMap);

        //费用类型是小类，只存在根据父级匹配到上级数据

        Map<String, Object> sbxmMap = new HashMap<>();
        sbxmMap.put("importprop", NUMBER);
        sbxmMap.put(NUMBER, sbxmfirstObj.get(NUMBER));
        obj.put("sbxm", sbxmMap);

        Map<String, Object> taxorgMap = new HashMap<>();
        taxorgMap.put("importprop", NUMBER);
        taxorgMap.put(NUMBER, yfxmxxObj.get("org.number"));
        obj.put("taxorg", taxorgMap);

        //FZHSXMFL 辅助核算项目分类：capital 资本化 ；hsqj 核算期间
        obj.put("paytype", "capital");
        obj.put("version", "hsqj");
        obj.put("datasource", "import");

        //税款所属期
        Date skssqz = DateUtils.getLastDateOfYear(obj.getDate("skssqq"));
        obj.put("skssqz", skssqz);

    }


}
