/*
 * Fills the home page's course grid from HomeGridModule entries. When the list is null, it shows
 * itemCount placeholder cells, each with the placeholder image and the app name and no click
 * action. Tapping a real cell requests the course detail by its tid, then opens one of two detail
 * screens depending on the reply's isone value. Both screens receive the tid as a string under
 * "TID".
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

import androidx.recyclerview.widget.RecyclerView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.home.recommand.HomeGridModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.GlideUtils;

import java.util.List;

public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.ViewHolder> {

    private final Context mContext;

    private final List<HomeGridModule.DataBean> mList;

    /**
     * Used only when the list is null, as the number of placeholder cells.
     */
    private final int itemCount;

    public HomeGridAdapter(Context context, List<HomeGridModule.DataBean> list, int itemCount) {
        this.mContext = context;
        this.mList = list;
        this.itemCount = itemCount;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.course_iv);
            textView = itemView.findViewById(R.id.course_tv);
        }
    }

    @Override
    public HomeGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_excellent_course_layout, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeGridAdapter.ViewHolder holder, final int position) {
        // The null check runs per bind. With a null list, getItemCount returns itemCount and each
        // cell gets placeholder content and no click listener.
        if (mList != null) {
            GlideUtils.loadImageViewLoading(mContext, mList.get(position).getImg(), holder.imageView,
                    R.drawable.img_seat, R.drawable.img_seat);
            holder.textView.setText(mList.get(position).getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tid is read when the cell is clicked, using the position captured at
                    // bind time.
                    final int tid = mList.get(position).getTid();
                    RequestCenter.requestCourseDetail(String.valueOf(tid), new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            CourseDetailModule module = (CourseDetailModule) responseObj;
                            // An isone of 1 opens CourseDetailActivity and 0 opens
                            // CourseJoinDetailActivity. Any other value is logged and nothing
                            // opens.
                            if (module.getData().getIsone() == 1) {
                                Intent intent = new Intent(mContext, CourseDetailActivity.class);
                                Bundle bundle = new Bundle();
                                // Concatenation turns the int into text. For example, tid 42
                                // becomes "42".
                                bundle.putString("TID", ""+tid);
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else if (module.getData().getIsone() == 0) {
                                Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", ""+tid);
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else {
                                Log.e("RecommendFragment", "返回数据错误");
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            // The failure object is assumed to be an OkHttpException. Only its
                            // message is logged.
                            OkHttpException exception = (OkHttpException) reasonObj;
                            Log.e("RecommendFragment", exception.getEmsg());
                        }
                    });
                }
            });
        } else {
            GlideUtils.loadImageView(mContext, R.drawable.img_seat, holder.imageView);
            holder.textView.setText(mContext.getResources().getString(R.string.app_name));
        }

    }

    @Override
    public int getItemCount() {
        // A non-null list sets the count, even when it is empty, so itemCount then has no effect.
        if (mList != null) {
            return mList.size();
        } else {
            return itemCount;
        }
    }
}
