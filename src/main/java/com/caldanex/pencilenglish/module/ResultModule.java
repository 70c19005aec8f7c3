/*
 * Wraps one result record made of an int code, a message and a data string; other response modules
 * reuse the nested type as their own result field.
 */
package com.caldanex.pencilenglish.module;

import java.io.Serializable;

public class ResultModule extends BaseModule {

    private ResultBean result = new ResultBean();

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean implements Serializable {

        private int code;
        private String msg;
        private String data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            // A null message comes back as an empty string, so callers can compare or concatenate
            // it without a check; code and data get no such default.
            return msg == null ? "" : msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
