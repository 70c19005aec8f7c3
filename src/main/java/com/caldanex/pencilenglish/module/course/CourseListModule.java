/*
 * Holds a list of entries, each with an int tid, image, title and subtitle strings, three further
 * int fields and a price string; values pass through getters and setters unchanged except for the
 * price conversion.
 */
package com.caldanex.pencilenglish.module.course;

import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseListModule extends BaseModule {

    /**
     * Empty list by default, so getData needs no null check unless setData receives null.
     */
    private List<DataBean> data = new ArrayList<>();

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Serializable entry; unset ints default to zero and unset strings to null.
     */
    public static class DataBean implements Serializable {

        private int tid;
        private String img;
        private String title;
        private String subtitle;
        private int isdone;
        private int isone;
        private int cota;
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

        public int getIsdone() {
            return isdone;
        }

        public void setIsdone(int isdone) {
            this.isdone = isdone;
        }

        public int getIsone() {
            return isone;
        }

        public void setIsone(int isone) {
            this.isone = isone;
        }

        public int getCota() {
            return cota;
        }

        public void setCota(int cota) {
            this.cota = cota;
        }

        /**
         * A null price is returned as the text "null" by String.valueOf; any set value comes back
         * unchanged, so "19.9" stays "19.9".
         */
        public String getPrice() {
            return String.valueOf(price);
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }
}
