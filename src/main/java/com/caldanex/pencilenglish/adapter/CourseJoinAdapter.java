/*
 * Shows course topics as rows with an image, title, subtitle, learner count and price. When the
 * list is null it falls back to six placeholder rows. Tapping a real row requests that topic's
 * course detail through RequestCenter. A reply with isone 1 opens CourseDetailActivity and isone 0
 * opens CourseJoinDetailActivity, both with the topic id as the "TID" string extra. Other values
 * and request failures are only logged.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.GlideUtils;

import java.util.List;

public class CourseJoinAdapter extends BaseAdapter {

    private final List<CourseDetailModule.DataBean.TopisBean> data;
    private final Context mContext;

    class ViewHolder {
        ImageView mImageView;
        TextView mTitleTv;
        TextView mDescriptionTv;
        TextView mPersonCountTv;
        TextView mPayTv;
    }

    public CourseJoinAdapter(Context context, List<CourseDetailModule.DataBean.TopisBean> topisBeans) {
        mContext = context;
        data = topisBeans;
    }

    @Override
    public int getCount() {
        if (data != null) {
            return data.size();
        }
        // With no data the adapter still reports 6 rows, which getView fills with placeholder
        // content.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        if (data != null) {
            return data.get(position);
        }
        // Placeholder rows return a fresh Object, so callers get no topic bean for them.
        return new Object();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // Inflated without a parent, so the row root's XML layout params are not applied
            // against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_course_layout, null, false);
            holder.mImageView =  convertView.findViewById(R.id.course_iv);
            holder.mTitleTv = convertView.findViewById(R.id.title_tv);
            holder.mDescriptionTv = convertView.findViewById(R.id.introduce_tv);
            holder.mPersonCountTv = convertView.findViewById(R.id.person_count_tv);
            holder.mPayTv = convertView.findViewById(R.id.pay_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (data != null) {
            final CourseDetailModule.DataBean.TopisBean bean = data.get(position);
            GlideUtils.loadImageView(mContext, data.get(position).getImg(), holder.mImageView);
            holder.mTitleTv.setText(bean.getTitle());
            holder.mDescriptionTv.setText(bean.getSubtitle());
            // ujoin is followed by "人正在学习", e.g. 120 gives "120人正在学习".
            holder.mPersonCountTv.setText(bean.getUjoin() + "人正在学习");
            // The price arrives as a string, and the literal text "null" marks a free topic, e.g.
            // "99" shows "￥ 99" while "null" shows "免费".
            if (!"null".equals(bean.getPrice())) {
                holder.mPayTv.setText("￥ " + bean.getPrice());
            } else {
                holder.mPayTv.setText("免费");
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read from data at click time, so the row opens whatever topic sits
                    // at that position when it is tapped.
                    final int tid = data.get(position).getTid();
                    //判断是整套还是拆分的课程
                    RequestCenter.requestCourseDetail(String.valueOf(tid), new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            // The cast relies on RequestCenter giving this listener a
                            // CourseDetailModule.
                            CourseDetailModule module = (CourseDetailModule) responseObj;
                            if (module.getData().getIsone() == 1) {
                                //整套
                                Intent intent = new Intent(mContext, CourseDetailActivity.class);
                                Bundle bundle = new Bundle();
                                // The id is passed as a string, e.g. 42 becomes "42", so the
                                // target screens must read "TID" with getString.
                                bundle.putString("TID", tid + "");
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else if (module.getData().getIsone() == 0) {
                                //拆分
                                Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", tid + "");
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else {
                                //错误
                                Log.e("CourseJoinAdapter", "返回数据错误");
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            // The failure object is cast to OkHttpException, and only its message
                            // is logged, so the user gets no feedback.
                            final OkHttpException exception = (OkHttpException) reasonObj;
                            Log.e("CourseJoinAdapter", exception.getEmsg());
                        }
                    });
                }
            });
        } else {
            // Placeholder rows take their title, description and price text from string resources,
            // with a fixed learner line.
            GlideUtils.loadImageView(mContext, R.drawable.img_seat, holder.mImageView);
            holder.mTitleTv.setText(mContext.getResources().getString(R.string.app_name));
            holder.mDescriptionTv.setText(mContext.getResources().getString(R.string.default_description));
            holder.mPersonCountTv.setText("无数人正在学习");
            holder.mPayTv.setText(mContext.getResources().getString(R.string.default_pay));
        }
        return convertView;
    }
}
