/*
 * Binds a list of course beans to list rows, filling an image, a title, a subtitle, an update
 * count and a price label for each row. getCount, getItem and getView each branch on whether the
 * list is null. With no list, the adapter reports six rows, and getView inflates them but leaves
 * them blank. Rows reuse their views through a ViewHolder stored as the row's tag.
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
import com.caldanex.pencilenglish.module.course.CourseListModule;
import com.caldanex.pencilenglish.util.GlideUtils;

import java.util.List;

public class MineCourseAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<CourseListModule.DataBean> data;

    public MineCourseAdapter(Context context, List<CourseListModule.DataBean> data) {
        mContext = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        if (data!=null){
            return data.size();
        }else {
            return 6;
        }

    }

    @Override
    public Object getItem(int position) {
        if (data!=null){
            return data.get(position);
        }else {
            // A null list yields a fresh Object rather than null, so this method never hands back
            // null.
            return new Object();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CourseListModule.DataBean dataBean = data != null ? data.get(position) : null;
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_mine_course_layout,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.mImageView = convertView.findViewById(R.id.course_iv);
            viewHolder.mTitleTv = convertView.findViewById(R.id.title_tv);
            viewHolder.mDescriptionTv = convertView.findViewById(R.id.introduce_tv);
            viewHolder.mCountTv = convertView.findViewById(R.id.count_tv);
            viewHolder.mPayTv = convertView.findViewById(R.id.pay_tv);
            // The holder is kept as the tag so that a recycled row, in the else branch, skips the
            // findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // With no list, the row stays a blank placeholder.
        if (dataBean == null) {
            return convertView;
        }
        GlideUtils.loadImageView(mContext,dataBean.getImg(),viewHolder.mImageView);
        viewHolder.mTitleTv.setText(dataBean.getTitle());
        viewHolder.mDescriptionTv.setText(dataBean.getSubtitle());
        // The count line shows only when getIsdone() is not 1 and getIsone() is 1. For example,
        // isdone 0, isone 1 and cota 12 give the update text with 12. In every other case the text
        // is cleared, so a recycled row drops the previous row's count.
        if (dataBean.getIsdone()!=1 && dataBean.getIsone()==1){
            viewHolder.mCountTv.setText("已更新至"+dataBean.getCota()+"课");
        }else {
            viewHolder.mCountTv.setText("");
        }
        // Only the literal text "null" selects the free label; any other value, such as "99",
        // shows as "￥ 99".
        if (!"null".equals(dataBean.getPrice())){
            viewHolder.mPayTv.setText("￥ "+dataBean.getPrice());
        }else {
            viewHolder.mPayTv.setText("免费");
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView mImageView;
        TextView mTitleTv;
        TextView mDescriptionTv;
        TextView mCountTv;
        TextView mPayTv;
    }

}
