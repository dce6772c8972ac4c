// Stand-in for the host platform: the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always zh_CN in this stub, unlike the platform, which returns the current user's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
