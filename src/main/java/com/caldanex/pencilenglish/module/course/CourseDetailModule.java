/*
 * Holds one detail record plus a result record; the detail carries int ids and level, text and
 * image strings, a price string and two nested lists of child entries. The result starts non-null
 * while the detail stays null until setData, so callers must check getData before use. Both price
 * getters turn a null price into the text "null" rather than returning null.
 */
package com.caldanex.pencilenglish.module.course;

import com.caldanex.pencilenglish.module.BaseModule;
import com.caldanex.pencilenglish.module.ResultModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseDetailModule extends BaseModule {

    /**
     * Created eagerly, so getResult returns a usable record even if setResult is never called.
     */
    private ResultModule.ResultBean result = new ResultModule.ResultBean();
    /**
     * No default here: null until setData, unlike result.
     */
    private DataBean data;

    public ResultModule.ResultBean getResult() {
        return result;
    }

    public void setResult(ResultModule.ResultBean result) {
        this.result = result;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {

        private int tid;
        private int isone;
        private int level;
        private String title;
        private String subtitle;
        private String cover;
        private String img;
        private String price;
        /**
         * Both lists start empty, so a record with no children still iterates as zero items;
         * passing null to a setter replaces that default.
         */
        private List<AlesBean> ales = new ArrayList<>();
        private List<TopisBean> topis = new ArrayList<>();

        public int getTid() {
            return tid;
        }

        public void setTid(int tid) {
            this.tid = tid;
        }

        public int getIsone() {
            return isone;
        }

        public void setIsone(int isone) {
            this.isone = isone;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        /**
         * String.valueOf on a null String reference yields the four-letter text "null", so a
         * missing price reads as that word; a set price such as "9.9" is returned as is.
         */
        public String getPrice() {
            return String.valueOf(price);
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public List<AlesBean> getAles() {
            return ales;
        }

        public void setAles(List<AlesBean> ales) {
            this.ales = ales;
        }

        public List<TopisBean> getTopis() {
            return topis;
        }

        public void setTopis(List<TopisBean> topis) {
            this.topis = topis;
        }

        /**
         * Child entry reached through getAles: an int aid, a title and an int level.
         */
        public static class AlesBean implements Serializable {

            private int aid;
            private String title;
            private int level;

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

            public int getLevel() {
                return level;
            }

            public void setLevel(int level) {
                this.level = level;
            }
        }

        /**
         * Child entry reached through getTopis: its own tid, image and text fields, an int ujoin
         * and a price string.
         */
        public static class TopisBean implements Serializable {

            private int tid;
            private String img;
            private String title;
            private String subtitle;
            private int ujoin;
            private String price;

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

            public String getSubtitle() {
                return subtitle;
            }

            public void setSubtitle(String subtitle) {
                this.subtitle = subtitle;
            }

            public int getUjoin() {
                return ujoin;
            }

            public void setUjoin(int ujoin) {
                this.ujoin = ujoin;
            }

            /**
             * Same null handling as the parent price: null comes back as "null".
             */
            public String getPrice() {
                return String.valueOf(price);
            }

            public void setPrice(String price) {
                this.price = price;
            }
        }
    }
}
