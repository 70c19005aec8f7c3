/*
 * Supplies a list view with one row per lesson, and each row shows only that lesson's title. Rows
 * are recycled: an inflated row keeps its title view as its tag, so reuse skips the view lookup.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.module.course.CourseModule;

import java.util.List;

/**
 * Lesson titles of the course being played; row i is list item i.
 */
public class CourseCurrentAdapter extends BaseAdapter {

    private Context context;
    private List<CourseModule.DataBean> dataBeans;

    public CourseCurrentAdapter(Context context, List<CourseModule.DataBean> dataBeans) {
        this.context = context;
        this.dataBeans = dataBeans;
    }

    @Override
    public int getCount() {
        return dataBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return dataBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the row position rather than the lesson when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView title;
        // On first use a row is inflated without attaching it, because the list attaches it, and
        // its TextView is cached in the tag; recycled rows read the view back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_current_layout, parent, false);
            title = convertView.findViewById(R.id.title_tv);
            convertView.setTag(title);
        } else {
            title = (TextView) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so a reused row never keeps the previous lesson's
        // title.
        title.setText(dataBeans.get(position).getTitle());
        return convertView;
    }
}
