/*
 * Plain holder of three strings, zh, code and pingYin, with a no-argument constructor, a getter
 * and a setter for each; every field starts out null.
 */
package com.caldanex.pencilenglish.db.bean;

public class CountryCodeBean {

    private String zh;
    private String code;
    private String pingYin;

    public CountryCodeBean() {
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPingYin() {
        return pingYin;
    }

    public void setPingYin(String pingYin) {
        this.pingYin = pingYin;
    }
}
