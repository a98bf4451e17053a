// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
