/*
 * Sets the cost center on target records from one source entry, tccit_tax_acce_diff. It uses a
 * cost-center number-to-id map that is built once when the service is constructed. The cost center
 * number is the asset code read through the row's assetdata reference, so each call is a map
 * lookup with no further query.
 */
package kd.taxc.rdesd.business.bizextcase;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.taxc.rdesd.extpoint.IWftMxExtService;

public class CustomWftMxExtServiceImpl implements IWftMxExtService {

    // 成本中心编码 -- id
    private HashMap<String, Long> number2Id = new HashMap<>(8);

    public CustomWftMxExtServiceImpl() {
        // 查询一次成本中心基础资料，编码重复时保留第一条
        DynamicObjectCollection costcenterDyos = QueryServiceHelper.query("bos_costcenter", "id,number",  null);
        Map<String, Long> collect = costcenterDyos.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (k1, k2) -> k1));
        number2Id.putAll(collect);
    }

    @Override
    public void setCustomFields(String sourceEntryName, Row sourceDatasetRow, DynamicObject targetWftDyo) {
        // The entry name is matched case-insensitively, and rows from any other entry are ignored.
        if ("tccit_tax_acce_diff".equalsIgnoreCase(sourceEntryName)) {
            // 判空
            Object assetdata = sourceDatasetRow.get("assetdata");
            // A row without an asset reference leaves the target untouched. An asset code with no
            // matching cost center sets the field to null, because the map returns null.
            if (assetdata == null) {
                return ;
            }
            // 从sourceData 中查询出字段
            String assetCode = sourceDatasetRow.getString("assetdata.assetcode");
            // 成本中心
            targetWftDyo.set("costcenter", number2Id.get(assetCode));
        }
    }
}
