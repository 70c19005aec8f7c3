/*
 * Holds a list of entries, each an int cid with a cname string and an image string, kept exactly
 * as set.
 */
package com.caldanex.pencilenglish.module.home.classify;

import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassifyIconModule extends BaseModule {

    /**
     * Starts empty so a caller can iterate getData without a null check, until setData replaces
     * it, possibly with null.
     */
    private List<DataBean> data = new ArrayList<>();

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Serializable entry; cid reads zero and both strings read null when unset.
     */
    public static class DataBean implements Serializable {

        private int cid;
        private String cname;
        private String img;

        public int getCid() {
            return cid;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public String getCname() {
            return cname;
        }

        public void setCname(String cname) {
            this.cname = cname;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }
    }
}
