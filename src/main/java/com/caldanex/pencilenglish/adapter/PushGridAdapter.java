/*
 * Fills a RecyclerView grid with pushed course items, each an image and a title. Tapping an item
 * looks up the course's detail to choose which detail screen to open. When the list is null, the
 * adapter shows itemCount placeholder cells with the seat image and the app name, and these cells
 * have no click action. mList is final, so one adapter shows either only real items or only
 * placeholders. A tap sends the item's url value as the course id to
 * RequestCenter.requestCourseDetail, and the isone flag in the response picks between two
 * activities.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.home.recommand.PushModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.GlideUtils;

import java.util.List;

public class PushGridAdapter extends RecyclerView.Adapter<PushGridAdapter.ViewHolder> {
    private final Context mContext;
    private final List<PushModule.DataBean> mList;
    /**
     * Used only as the cell count when mList is null.
     */
    private final int itemCount;

    public PushGridAdapter(Context mContext, List<PushModule.DataBean> mList, int itemCount) {
        this.mContext = mContext;
        this.mList = mList;
        this.itemCount = itemCount;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the top-level layout_ attributes of the item layout are
        // not turned into layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_excellent_course_layout,
                null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        if (mList != null) {
            GlideUtils.loadImageViewLoading(mContext, mList.get(position).getImg(), holder.imageView
                    , R.drawable.img_seat, R.drawable.img_seat);
            holder.textView.setText(mList.get(position).getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The item's url field is the value passed as the course id, and the same
                    // value is later put in the bundle under TID.
                    final String tid = mList.get(position).getUrl();
                    RequestCenter.requestCourseDetail(tid, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object object) {
                            CourseDetailModule courseDetailModule = (CourseDetailModule) object;
                            // isone 1 opens CourseDetailActivity and isone 0 opens
                            // CourseJoinDetailActivity, each with the id under the TID key; any
                            // other value only logs. No new-task flag is added here, so this start
                            // relies on mContext being an Activity.
                            if (courseDetailModule.getData().getIsone() == 1) {
                                Intent intent = new Intent(mContext, CourseDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", "" + tid);
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else if (courseDetailModule.getData().getIsone() == 0) {
                                Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", "" + tid);
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else {
                                Log.e("RecommendFragment", "返回数据错误");
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            // The failure reason is cast to OkHttpException, so the request layer
                            // must report failures as that type.
                            Log.e("RecommendFragment", ((OkHttpException) reasonObj).getEmsg());
                        }
                    });
                }
            });
        } else {
            // A placeholder cell sets no click listener, so tapping it does nothing.
            GlideUtils.loadImageView(mContext, R.drawable.img_seat, holder.imageView);
            holder.textView.setText(mContext.getResources().getString(R.string.app_name));
        }
    }

    @Override
    public int getItemCount() {
        if (mList != null) {
            return mList.size();
        } else {
            return itemCount;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.course_iv);
            textView = (TextView) itemView.findViewById(R.id.course_tv);
        }
    }
}
