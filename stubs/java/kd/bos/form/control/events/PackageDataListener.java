// Stand-in for the host platform: listens for a grid cell being packaged for display.
package kd.bos.form.control.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
