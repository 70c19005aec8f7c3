/*
 * Pairs a result record with a data record that holds only a token string; result starts non-null,
 * data starts null, and toString hands the module to JsonUtils.
 */
package com.caldanex.pencilenglish.module.user;

import com.caldanex.pencilenglish.module.BaseModule;
import com.caldanex.pencilenglish.module.ResultModule;
import com.caldanex.pencilenglish.util.JsonUtils;

import java.io.Serializable;

public class UserResultModule extends BaseModule {

    private ResultModule.ResultBean result = new ResultModule.ResultBean();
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

    /**
     * The text form is whatever JsonUtils.toObject returns for this module.
     */
    @Override
    public String toString() {
        return JsonUtils.toObject(this);
    }

    /**
     * Single-field record; getToken returns null until setToken runs.
     */
    public static class DataBean implements Serializable {

        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
