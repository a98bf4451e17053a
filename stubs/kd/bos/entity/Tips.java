// Stand-in for the host report platform, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private String type;
    private LocaleString content;

    public Tips() {
    }

    /**
     * Unlike the platform, this stub drops title, isConfirm and config.
     */
    public Tips(String type, LocaleString title, LocaleString content, boolean isConfirm, Object config) {
        this.type = type;
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }
}
