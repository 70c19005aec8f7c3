/*
 * Holds a list of entries, each a string id plus four int fields, stored and returned unchanged
 * through getters and setters; neither class validates anything.
 */
package com.caldanex.pencilenglish.module.course;

import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseBonusModule extends BaseModule {

    /**
     * Starts as an empty list, so getData can be iterated without a null check unless setData is
     * later given null.
     */
    private List<DataBean> data = new ArrayList<>();

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Serializable so an entry can be written with Java serialization; int fields that were never
     * set read as zero.
     */
    public static class DataBean implements Serializable {

        private String id;
        private int vtype;
        private int val;
        private int ican;
        private int expire;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getVtype() {
            return vtype;
        }

        public void setVtype(int vtype) {
            this.vtype = vtype;
        }

        public int getVal() {
            return val;
        }

        public void setVal(int val) {
            this.val = val;
        }

        public int getIcan() {
            return ican;
        }

        public void setIcan(int ican) {
            this.ican = ican;
        }

        public int getExpire() {
            return expire;
        }

        public void setExpire(int expire) {
            this.expire = expire;
        }
    }
}
