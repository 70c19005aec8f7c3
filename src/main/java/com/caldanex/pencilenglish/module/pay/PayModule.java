/*
 * Holds one data record of five strings and a long timeStamp; fastjson annotations map the
 * _package property to the JSON key "package".
 */
package com.caldanex.pencilenglish.module.pay;

import com.alibaba.fastjson.annotation.JSONField;
import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;

public class PayModule extends BaseModule {

    /**
     * Null until setData, so callers check getData before reading any field.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {

        private String partnerId;
        private String prepayId;
        private String nonceStr;
        private String sign;
        /**
         * Kept as long rather than int, so values above 2,147,483,647 still fit.
         */
        private long timeStamp;
        private String _package;

        public String getPartnerId() {
            return partnerId;
        }

        public void setPartnerId(String partnerId) {
            this.partnerId = partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public void setPrepayId(String prepayId) {
            this.prepayId = prepayId;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public void setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        /**
         * package is a reserved word in Java and cannot name a field or getter, so the underscore
         * name is used in code while the annotation keeps the JSON key as "package".
         */
        @JSONField(name = "package")
        public String get_package() {
            return _package;
        }

        /**
         * The same name on the setter makes parsing read the "package" key into _package, matching
         * what the getter writes.
         */
        @JSONField(name = "package")
        public void set_package(String _package) {
            this._package = _package;
        }
    }
}
