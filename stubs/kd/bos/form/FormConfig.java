// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form;

public class FormConfig {

    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
