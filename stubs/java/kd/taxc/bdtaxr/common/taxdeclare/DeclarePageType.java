// Stand-in for the tax base library: one page of a declaration's step bar.
package kd.taxc.bdtaxr.common.taxdeclare;

public class DeclarePageType {

    private final String pageId;

    public DeclarePageType(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
