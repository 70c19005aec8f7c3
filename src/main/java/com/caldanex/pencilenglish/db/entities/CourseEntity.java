/*
 * Mirrors one row of the course table: tid is its primary key, and name is the text that media
 * rows hold in their course_name column. tid is a boxed Long and stays null until it is set.
 */
package com.caldanex.pencilenglish.db.entities;

public class CourseEntity {

    private Long tid;
    private String name;
    private String imgUrl;

    public CourseEntity() {
    }

    public Long getTid() {
        return tid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
