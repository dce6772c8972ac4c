/*
 * Validates sharing schemes before they are saved. The operation registers one validator, which
 * gathers the numbers, names, rule numbers and org numbers of every record in the batch. It then
 * loads the matching stored schemes, sharing rules and organizations once for the whole batch and
 * checks the records one at a time. The per-record checks read shared state held in the
 * validator's fields, which validate sets before each call. Records that pass every check are kept
 * in a list, so later records in the same batch are compared with earlier accepted ones as well as
 * with stored data.
 */
package kd.taxc.rdesd.opplugin.sharingscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

/**
 * @description 共享方案保存校验插件
 */
public class SharingSchemeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Resource scope argument passed with each message key to ResManager.loadKDString.
     */
    private static final String SYSTEM_TYPE = "taxc-rdesd";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This is the only validator registered here, so every save check below runs through it.
        e.getValidators().add(new ImportSharingSchemeValidator());
    }

    /**
     * Query results and the record under check are held in fields. validate fills them and the
     * four check methods read them, so those methods only work when called from validate after the
     * loads and after curData and curDataId are set.
     */
    public static class ImportSharingSchemeValidator extends AbstractValidator {

        /**
         * Stored schemes whose number, name or any org number matches a value in the batch. This
         * is a superset that each check narrows in memory.
         */
        private DynamicObject[] sharingSchemes;

        /**
         * Sharing rules loaded by the rule numbers used in the batch, with their rule type and
         * access project id.
         */
        private DynamicObject[] sharingRules;

        /**
         * Ids of taxpayer main orgs from the permission-aware query; an org outside this list is
         * rejected.
         */
        private List<Long> orgIdList;

        private List<DynamicObject> orgList;

        /**
         * Records of this batch that passed all four checks, in batch order. Later records are
         * compared against this list for in-batch duplicates.
         */
        private List<DynamicObject> validSchemes;

        private DynamicObject curData;

        /**
         * Id of curData. Zero is treated as a record not yet saved, so no stored scheme is
         * excluded as being the record itself.
         */
        private long curDataId;

        @Override
        public void validate() {
            DynamicObjectCollection ruleentity = this.dataEntities[0].getDataEntity().getDynamicObjectCollection("ruleentity");
            // Only the first record's first rule row is inspected. If its rule field holds
            // something other than a loaded object, the whole batch is left unchecked. An empty
            // rule list does not return here and is reported later by the rule check.
            if (!ruleentity.isEmpty() && !(ruleentity.get(0).get("rule") instanceof DynamicObject)) {
                return;
            }
            // A first pass collects values from every record, so each lookup below is one query
            // for the whole batch rather than one per record.
            List<String> sharingSchemeNumbers = new ArrayList<>(dataEntities.length);
            List<String> sharingSchemeNames = new ArrayList<>(dataEntities.length);
            List<String> sharingRuleNumbers = new ArrayList<>();
            List<String> sharingOrgNumbers = new ArrayList<>();
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.curData = dataEntity.getDataEntity();
                sharingSchemeNumbers.add(this.curData.getString("number"));
                sharingSchemeNames.add(this.curData.getString("name"));
                sharingRuleNumbers.addAll(this.curData.getDynamicObjectCollection("ruleentity")
                        .stream().map(rule -> rule.getDynamicObject("rule").getString("number")).collect(Collectors.toList()));
                sharingOrgNumbers.addAll(this.curData.getDynamicObjectCollection("orgentity")
                        .stream().map(org -> org.getDynamicObject("org").getString("number")).collect(Collectors.toList()));
            }

            // The OR-ed filter loads any stored scheme that could clash on number, name or org;
            // which field actually clashes is decided per record later.
            QFilter sharingSchemeFilter = new QFilter("number", "in", sharingSchemeNumbers)
                    .or(new QFilter("name", "in", sharingSchemeNames))
                    .or(new QFilter("orgentity.org.number", "in", sharingOrgNumbers));
            this.sharingSchemes = BusinessDataServiceHelper.load("rdesd_gq_sharing_scheme",
                    "id,name,number,orgentity.org", new QFilter[]{sharingSchemeFilter});

            QFilter sharingRuleFilter = new QFilter("number", "in", sharingRuleNumbers);
            this.sharingRules = BusinessDataServiceHelper.load("rdesd_accessconfig",
                    "number,ruletype,accessproject.id", new QFilter[]{sharingRuleFilter});

            // Loaded once for the batch: the permitted taxpayer org ids, and org data for every
            // org number used. The org check reads both.
            this.orgIdList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            this.orgList = RdesdTaxOrgCommonBusiness.queryTaxcOrgDataByOrgNum(sharingOrgNumbers);

            this.validSchemes = new ArrayList<>();
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.curData = dataEntity.getDataEntity();
                this.curDataId = this.curData.getLong("id");
                // The && short-circuits, so a record gets messages only from the first check that
                // fails, and the later checks are skipped.
                if (!(this.validateNumber(dataEntity) && this.validateName(dataEntity)
                        && this.validateSharingRule(dataEntity) && this.validateSharingOrg(dataEntity))) {
                    continue;
                }
                // A record is added only after it passes, so a later record is flagged as a
                // duplicate of an accepted one, never of a record that was itself rejected.
                this.validSchemes.add(this.curData);
            }
        }

        private boolean validateNumber(ExtendedDataEntity dataEntity) {
            // A stored scheme conflicts when its number matches and it is not this record. For a
            // new record (id 0) any match counts; otherwise the record's own stored row is skipped
            // by id.
            if (Arrays.stream(this.sharingSchemes).anyMatch(scheme -> (
                    this.curDataId == 0 || scheme.getLong("id") != this.curDataId)
                    && scheme.getString("number").equals(this.curData.getString("number")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在编号相同的数据。", "SharingSchemeSaveOp_16", SYSTEM_TYPE));
                return false;
            }
            // Checks earlier accepted records of the batch. Example: two new records both numbered
            // S01; the first passes and the second gets this message.
            if (this.validSchemes.stream().anyMatch(p -> p.getString("number").equals(this.curData.getString("number")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("导入数据中存在编号相同的数据。", "SharingSchemeSaveOp_17", SYSTEM_TYPE));
                return false;
            }
            return true;
        }

        private boolean validateName(ExtendedDataEntity dataEntity) {
            // Applies the same self-exclusion rule as the number check, but to the name.
            if (Arrays.stream(this.sharingSchemes).anyMatch(scheme -> (
                    this.curDataId == 0 || scheme.getLong("id") != this.curData.getLong("id"))
                    && scheme.getString("name").equals(this.curData.getString("name")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在名称相同的数据。", "SharingSchemeSaveOp_18", SYSTEM_TYPE));
                return false;
            }
            if (this.validSchemes.stream().anyMatch(p -> p.getString("name").equals(this.curData.getString("name")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("导入数据中存在名称相同的数据。", "SharingSchemeSaveOp_33", SYSTEM_TYPE));
                return false;
            }
            return true;
        }

        private boolean validateSharingRule(ExtendedDataEntity dataEntity) {
            DynamicObjectCollection ruleCollection = this.curData.getDynamicObjectCollection("ruleentity");
            if (ruleCollection.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则范围不能为空。", "SharingSchemeSaveOp_20", SYSTEM_TYPE));
                return false;
            }

            boolean verifyRuleFlag = false;
            List<String> ruleNumbers = new ArrayList<>();
            // Every row is checked before returning, so all empty numbers and private rules of one
            // record are reported together.
            for (DynamicObject ruleObject : ruleCollection) {
                String ruleNumber = ruleObject.getDynamicObject("rule").getString("number");
                ruleNumbers.add(ruleNumber);
                if (StringUtil.isEmpty(ruleNumber)) {
                    verifyRuleFlag = true;
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则编号不能为空。", "SharingSchemeSaveOp_21", SYSTEM_TYPE));
                    continue;
                }

                // Only the loaded rules are searched, so a number with no stored rule passes this
                // test; a matching rule of type private blocks sharing.
                if (Arrays.stream(this.sharingRules).anyMatch(
                        rule -> "private".equals(rule.getString("ruletype")) && ruleNumber.equals(rule.getString("number")))) {
                    verifyRuleFlag = true;
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "SharingSchemeSaveOp_22", SYSTEM_TYPE));
                }
            }
            // Because this return comes after the loop, the duplicate and project checks below run
            // only when every row of the record is valid.
            if (verifyRuleFlag) {
                return false;
            }

            // Rule numbers are grouped by value, and a group with more than one entry means a rule
            // was listed twice. Example: [R1, R2, R1] gives R1→[R1, R1]. Only the first such group
            // is reported before returning.
            Map<String, List<String>> ruleNumberMap = ruleNumbers.stream().collect(Collectors.groupingBy(k -> k));
            for (Map.Entry<String, List<String>> ruleNumberEntry : ruleNumberMap.entrySet()) {
                if (ruleNumberEntry.getValue().size() > 1) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("存在相同的取数规则编号：%1$s。", "SharingSchemeSaveOp_23", SYSTEM_TYPE), ruleNumberEntry.getKey()));
                    return false;
                }
            }

            // The loaded rules used by this record are grouped by access project id, and rules
            // sharing a project are reported together. Example: R1 and R2 both on project 100
            // produce the message with "R1,R2".
            Map<String, List<DynamicObject>> accessProjectIdRuleMap =
                    Arrays.stream(this.sharingRules).filter(rule -> ruleNumbers.contains(rule.getString("number")))
                            .collect(Collectors.groupingBy(k -> k.getString("accessproject.id")));
            // AtomicBoolean lets the lambda record a failure, since a plain local cannot be
            // reassigned inside it. Each clashing group gets its own message.
            AtomicBoolean duplicateProjectFlag = new AtomicBoolean(false);
            accessProjectIdRuleMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    duplicateProjectFlag.set(true);
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("存在取数项目相同的共享规则：“%1$s”。", "SharingSchemeSaveOp_24", SYSTEM_TYPE),
                                    String.join(",", v.stream().map(p -> p.getString("number")).collect(Collectors.toList()))));
                }
            });
            if (duplicateProjectFlag.get()) {
                return false;
            }

            return true;
        }

        private boolean validateSharingOrg(ExtendedDataEntity dataEntity) {
            DynamicObjectCollection orgCollection = this.curData.getDynamicObjectCollection("orgentity");
            if (orgCollection.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("共享组织范围不能为空。", "SharingSchemeSaveOp_25", SYSTEM_TYPE));
                return false;
            }

            boolean verifyOrgFlag = false;
            List<String> orgNumbers = new ArrayList<>();
            // As with rules, each row runs the checks in order and a failure skips to the next
            // row, so one record can collect several org messages before returning false.
            for (DynamicObject orgObject : orgCollection) {
                String orgNumber = orgObject.getDynamicObject("org").getString("number");
                orgNumbers.add(orgNumber);
                if (StringUtil.isEmpty(orgNumber)) {
                    verifyOrgFlag = true;
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("共享组织编号不能为空。", "SharingSchemeSaveOp_26", SYSTEM_TYPE));
                    continue;
                }

                // The org must be among those loaded by number in validate; a number with no match
                // is reported as a missing org.
                Optional<DynamicObject> orgOptional = this.orgList.stream()
                        .filter(org -> org.getDynamicObject("org").getString("number").equals(orgNumber)).findFirst();
                if (!orgOptional.isPresent()) {
                    verifyOrgFlag = true;
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("%1$s：组织不存在。", "SharingSchemeSaveOp_28", SYSTEM_TYPE), orgNumber));
                    continue;
                }

                // The found org's id must also appear in the permission-aware taxpayer list.
                if (this.orgIdList.stream().noneMatch(orgId -> orgId.equals(orgOptional.get().getLong("id")))) {
                    verifyOrgFlag = true;
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("“%s”已禁用或者不是纳税主体。", "SharingSchemeSaveOp_27", SYSTEM_TYPE, orgNumber));
                    continue;
                }

                // An org already used by another stored scheme is rejected. The same
                // self-exclusion by id as the number check applies, so editing a scheme keeps its
                // own orgs.
                Optional<DynamicObject> schemeObjectOptional = Arrays.stream(this.sharingSchemes).filter(scheme -> (
                                this.curDataId == 0 || scheme.getLong("id") != this.curDataId)
                                && scheme.getDynamicObjectCollection("orgentity").stream().anyMatch(org -> org.getDynamicObject("org").getString("number").equals(orgNumber)))
                        .findFirst();
                if (schemeObjectOptional.isPresent()) {
                    verifyOrgFlag = true;
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("数据库中已存在组织“%1$s”已关联共享方案“%2$s”。", "SharingSchemeSaveOp_29", SYSTEM_TYPE),
                                    orgNumber, schemeObjectOptional.get().getString("number")));
                    continue;
                }

                // An org already used by an earlier accepted record of this batch is rejected. The
                // current record is not in validSchemes yet, so it is never compared with itself.
                Optional<DynamicObject> importSchemeOptional = this.validSchemes.stream().filter(
                                scheme -> scheme.getDynamicObjectCollection("orgentity").stream().anyMatch(org -> org.getDynamicObject("org").getString("number").equals(orgNumber)))
                        .findFirst();
                if (importSchemeOptional.isPresent()) {
                    verifyOrgFlag = true;
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("导入数据中已存在组织“%1$s”已关联共享方案“%2$s”。", "SharingSchemeSaveOp_30", SYSTEM_TYPE),
                                    orgNumber, importSchemeOptional.get().getString("number")));
                }
            }
            if (verifyOrgFlag) {
                return false;
            }

            // Repeats within the record itself are caught here, after the per-row checks pass.
            // Example: orgs [A, B, A] give A→[A, A], and the message lists "A,A". Each repeated
            // number gets its own message.
            AtomicBoolean duplicateOrgFlag = new AtomicBoolean(false);
            Map<String, List<String>> orgNumberMap = orgNumbers.stream().collect(Collectors.groupingBy(k -> k));
            orgNumberMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    duplicateOrgFlag.set(true);
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("存在相同的共享组织编号：【%1$s】。", "SharingSchemeSaveOp_32", SYSTEM_TYPE), String.join(",", v)));
                }
            });
            if (duplicateOrgFlag.get()) {
                return false;
            }

            return true;
        }
    }
}
