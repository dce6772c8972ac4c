/*
 * Its setCustomFields ignores every argument, so target records are left exactly as given.
 */
package kd.taxc.rdesd.business.bizextcase;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.taxc.rdesd.extpoint.IWftMxExtService;

public class DefaultWftMxExtServiceImpl implements IWftMxExtService {

    @Override
    public void setCustomFields(String sourceEntryName, Row sourceDatasetRow, DynamicObject targetWftDyo) {
    }

}
