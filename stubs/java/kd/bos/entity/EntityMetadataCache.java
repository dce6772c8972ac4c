// Stand-in for the host platform: entity metadata by id, read by the host's metadata loader.
package kd.bos.entity;

import host.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.get(entityName);
    }
}
