// Stand-in for the SDK: extension point that fills custom fields of a gathered (unallocated) ledger row.
package kd.sdk.taxc.rdesd.extpoint;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public interface IWftMxExtService {

    void setCustomFields(String sourceEntryName, Row sourceDatasetRow, DynamicObject targetWftDyo);
}
