// Stand-in for the host report platform, written from this project's calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * A picker's list, with the filters on its list and on its tree.
 */
public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
