/*
 * Resolves an apportionment rule's group dimension code to the column that pairs ratio rows with
 * pending detail rows, for three fixed codes.
 */
package kd.taxc.rdesd.common.enums;

/**
 * 分摊规则分组维度 → 分摊比例表与待分摊明细共有的字段
 */
public enum GroupdimeMapEnum {

    /**
     * 纳税主体
     */
    TAXORG("1", "taxorg"),
    /**
     * 成本中心
     */
    COSTCENTER("2", "costcenter"),
    /**
     * 人员
     */
    PERSONNO("3", "personno");

    private final String groupdime;

    private final String filed;

    GroupdimeMapEnum(String groupdime, String filed) {
        this.groupdime = groupdime;
        this.filed = filed;
    }

    public String getGroupdime() {
        return groupdime;
    }

    public String getFiled() {
        return filed;
    }

    /**
     * 根据分组维度取字段名，未知维度返回null
     */
    public static String getEnumByGroupDime(String groupdime) {
        // Case-sensitive exact match over the three constants. A null code matches nothing and
        // returns null, and so does an unknown code such as "4".
        for (GroupdimeMapEnum value : values()) {
            if (value.groupdime.equals(groupdime)) {
                return value.filed;
            }
        }
        return null;
    }
}
