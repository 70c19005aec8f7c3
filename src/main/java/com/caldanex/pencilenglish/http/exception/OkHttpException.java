/*
 * Checked exception carrying an integer code and a message.
 */
package com.caldanex.pencilenglish.http.exception;

public class OkHttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private int ecode;
    private String emsg;

    public OkHttpException(int ecode, String emsg) {
        this.ecode = ecode;
        // A null message is stored as an empty string, so getEmsg never returns null.
        this.emsg = emsg == null ? "" : emsg;
    }

    public String getEmsg() {
        return emsg;
    }
}
