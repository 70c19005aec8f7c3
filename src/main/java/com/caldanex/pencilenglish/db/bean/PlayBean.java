/*
 * Holds an int aid and a finished flag, 0 and false by default, with a no-argument constructor and
 * plain accessors.
 */
package com.caldanex.pencilenglish.db.bean;

public class PlayBean {

    private int aid;
    private boolean finished;

    public PlayBean() {
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
