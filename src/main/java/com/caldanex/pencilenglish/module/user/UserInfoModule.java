/*
 * Holds one record of a token string, an int uid, alias, face and mobile strings, an int ipwd and
 * two more strings; data is null until setData, so callers must check getData before reading
 * fields.
 */
package com.caldanex.pencilenglish.module.user;

import com.caldanex.pencilenglish.module.BaseModule;

import java.io.Serializable;

public class UserInfoModule extends BaseModule {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Value holder with no validation: empty or null strings and zero ints pass straight through
     * the setters.
     */
    public static class DataBean implements Serializable {

        /**
         * A plain field of a Serializable object, so a Java serialization of this record includes
         * the token.
         */
        private String token;
        private int uid;
        private String alias;
        private String face;
        private String mobile;
        private int ipwd;
        private String qq;
        private String weixin;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getFace() {
            return face;
        }

        public void setFace(String face) {
            this.face = face;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public int getIpwd() {
            return ipwd;
        }

        public void setIpwd(int ipwd) {
            this.ipwd = ipwd;
        }

        public String getQq() {
            return qq;
        }

        public void setQq(String qq) {
            this.qq = qq;
        }

        public String getWeixin() {
            return weixin;
        }

        public void setWeixin(String weixin) {
            this.weixin = weixin;
        }
    }
}
