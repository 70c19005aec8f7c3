/*
 * Pairs a result record with a list of entries that each hold an image string, a url string and a
 * title; an entry carries no numeric field.
 */
package com.caldanex.pencilenglish.module.home.recommand;

import com.caldanex.pencilenglish.module.BaseModule;
import com.caldanex.pencilenglish.module.ResultModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushModule extends BaseModule {

    /**
     * Both fields start non-null, so getResult and getData can be used directly unless a setter is
     * given null.
     */
    private ResultModule.ResultBean result = new ResultModule.ResultBean();
    private List<DataBean> data = new ArrayList<>();

    public ResultModule.ResultBean getResult() {
        return result;
    }

    public void setResult(ResultModule.ResultBean result) {
        this.result = result;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Serializable entry; all three fields are strings and stay null until set.
     */
    public static class DataBean implements Serializable {

        private String img;
        private String url;
        private String title;

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
