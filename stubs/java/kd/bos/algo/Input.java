// Stand-in for the host platform: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {
}
