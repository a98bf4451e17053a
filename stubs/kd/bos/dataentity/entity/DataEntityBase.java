// Stand-in for the host platform's data entity base, written from this project's calls.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
