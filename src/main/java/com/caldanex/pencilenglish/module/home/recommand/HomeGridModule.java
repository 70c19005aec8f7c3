/*
 * Holds a list of entries, each an int tid with an image string and a title, kept exactly as set.
 */
package com.caldanex.pencilenglish.module.home.recommand;

import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeGridModule extends BaseModule {

    /**
     * Empty by default, so an absent list iterates as zero items rather than failing; setData with
     * null removes that guarantee.
     */
    private List<DataBean> data = new ArrayList<>();

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Entry fields start as zero and null until set.
     */
    public static class DataBean implements Serializable {

        private int tid;
        private String img;
        private String title;

        public int getTid() {
            return tid;
        }

        public void setTid(int tid) {
            this.tid = tid;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
