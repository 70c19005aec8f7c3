/*
 * Lists a course's audition lessons, showing each row's title from the held AlesBean list. Rows
 * are reused through the ViewHolder stored in the view's tag.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;

import java.util.List;

public class CourseAuditionAdapter extends BaseAdapter {
    private Context mContext;
    private List<CourseDetailModule.DataBean.AlesBean> mAuditions;

    class ViewHolder {
        TextView title;
        ImageView play;
    }

    public CourseAuditionAdapter(Context context, List<CourseDetailModule.DataBean.AlesBean> listBeans){
        mContext = context;
        mAuditions = listBeans;
    }

    @Override
    public int getCount() {
        // The list is read directly, so it must be non-null. An empty list shows no rows.
        return mAuditions.size();
    }

    @Override
    public Object getItem(int position) {
        return mAuditions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_audition_course_list_layout, parent, false);
            holder.title = convertView.findViewById(R.id.title_tv);
            holder.play = convertView.findViewById(R.id.play_iv);

            // The holder rides on the row view, so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The title is read from the shared list at bind time, so edits to the list show once the
        // adapter is told to refresh.
        holder.title.setText(mAuditions.get(position).getTitle());
        return convertView;
    }
}
