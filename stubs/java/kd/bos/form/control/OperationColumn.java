// Stand-in for the host platform: an operation column of an entry grid, known by its key.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
