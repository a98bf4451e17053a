// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.control;

public class EntryState {

    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
