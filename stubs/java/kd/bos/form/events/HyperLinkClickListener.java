// Stand-in for the host platform: listens for clicks on the hyperlink cells of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
