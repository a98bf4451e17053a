// Stand-in for the host platform's property metadata, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
