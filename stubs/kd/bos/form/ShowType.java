// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
