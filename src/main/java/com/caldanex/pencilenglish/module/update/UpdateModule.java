/*
 * Holds one data record of two int fields, osid and rstatus, and a url string; data stays null
 * until setData, so callers check it first.
 */
package com.caldanex.pencilenglish.module.update;

import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;

public class UpdateModule extends BaseModule {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Serializable record; ints read zero and url reads null when unset.
     */
    public static class DataBean implements Serializable {

        private int osid;
        private int rstatus;
        private String url;

        public int getOsid() {
            return osid;
        }

        public void setOsid(int osid) {
            this.osid = osid;
        }

        public int getRstatus() {
            return rstatus;
        }

        public void setRstatus(int rstatus) {
            this.rstatus = rstatus;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
