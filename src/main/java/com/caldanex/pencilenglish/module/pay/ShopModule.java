/*
 * Holds one data record made of a double total and a list of items, each an int tid, title, image
 * string and a double price; prices here are numbers, not strings.
 */
package com.caldanex.pencilenglish.module.pay;

import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopModule extends BaseModule {

    /**
     * Null until setData; the nested list, by contrast, starts empty.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {

        /**
         * Stored as given; the class does not sum item prices into it.
         */
        private double total;
        /**
         * Empty by default, so a record with no items iterates as zero entries unless setLst gets
         * null.
         */
        private List<LstBean> lst = new ArrayList<>();

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }

        public List<LstBean> getLst() {
            return lst;
        }

        public void setLst(List<LstBean> lst) {
            this.lst = lst;
        }

        /**
         * Item entry; price is read back exactly as set, with no rounding.
         */
        public static class LstBean implements Serializable {

            private int tid;
            private String title;
            private String img;
            private double price;

            public int getTid() {
                return tid;
            }

            public void setTid(int tid) {
                this.tid = tid;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getImg() {
                return img;
            }

            public void setImg(String img) {
                this.img = img;
            }

            public double getPrice() {
                return price;
            }

            public void setPrice(double price) {
                this.price = price;
            }
        }
    }
}
