/*
 * Pairs a result record with a list of entries that carry an int aid, title, url, a fext string
 * and two ints, fsize and duration; both fields start non-null, and toString hands the whole
 * module to JsonUtils.
 */
package com.caldanex.pencilenglish.module.course;

import com.caldanex.pencilenglish.module.BaseModule;
import com.caldanex.pencilenglish.module.ResultModule;
import com.caldanex.pencilenglish.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseModule extends BaseModule {

    private ResultModule.ResultBean result = new ResultModule.ResultBean();
    /**
     * Empty list by default, so getData can be looped over directly unless setData is given null.
     */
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
     * The text form is whatever JsonUtils.toObject returns for this module.
     */
    @Override
    public String toString() {
        return JsonUtils.toObject(this);
    }

    /**
     * Serializable entry; all six fields pass through unchanged, and fsize and duration read as
     * zero when unset.
     */
    public static class DataBean implements Serializable {

        private int aid;
        private String title;
        private String url;
        private String fext;
        private int fsize;
        private int duration;

        public int getAid() {
            return aid;
        }

        public void setAid(int aid) {
            this.aid = aid;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFext() {
            return fext;
        }

        public void setFext(String fext) {
            this.fext = fext;
        }

        public int getFsize() {
            return fsize;
        }

        public void setFsize(int fsize) {
            this.fsize = fsize;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }
}
