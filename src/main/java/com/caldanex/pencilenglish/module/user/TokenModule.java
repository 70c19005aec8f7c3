/*
 * Carries only a result record, created eagerly so getResult returns a non-null value unless
 * setResult is given null.
 */
package com.caldanex.pencilenglish.module.user;

import com.caldanex.pencilenglish.module.BaseModule;
import com.caldanex.pencilenglish.module.ResultModule;

public class TokenModule extends BaseModule {

    private ResultModule.ResultBean result = new ResultModule.ResultBean();

    public ResultModule.ResultBean getResult() {
        return result;
    }

    public void setResult(ResultModule.ResultBean result) {
        this.result = result;
    }
}
