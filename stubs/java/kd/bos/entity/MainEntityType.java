// Stand-in for the host platform: the type of a main (stored) entity.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, JSONObject json) {
        super(name, json);
    }
}
