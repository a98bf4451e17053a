// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

/** The kinds of join a {@link JoinDataSet} can perform. */
public enum JoinType {
    INNER, LEFT, RIGHT
}
