/*
 * Shows a course's lessons as list rows and, on a tap, asks the server what a lesson plays before
 * opening an audio or a video screen. getView sets each row's title and play icon and decides
 * whether the row can be tapped: every row when the course is bought, and otherwise only lessons
 * at level 0. A tap calls startActivity, which sends the lesson's aid through RequestCenter and
 * picks the screen inside the reply callback. The course's tid, title and img, given to the
 * constructor, are passed on only to the audio screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseVideoActivity;
import com.caldanex.pencilenglish.activity.CourseVoiceActivity;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.course.CourseModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.Util;

import java.util.List;

public class CourseListAdapter extends BaseAdapter{

    private Context mContext;

    /**
     * Held as given, not copied, so changes the caller makes to this list show up after the next
     * notifyDataSetChanged.
     */
    private List<CourseDetailModule.DataBean.AlesBean> mAlesBeans;

    /**
     * Fixed at construction. When true, every row is playable whatever its level.
     */
    private boolean isBought;

    /**
     * Passed to the audio screen as "tid". It is not used to build the request.
     */
    private final int tid;

    /**
     * Passed to the audio screen as "name", next to img as "img".
     */
    private final String title;

    private final String img;

    public CourseListAdapter(Context context, List<CourseDetailModule.DataBean.AlesBean> alesBeans
            , boolean isBought, int tid, String title, String img) {
        this.mContext = context;
        this.mAlesBeans = alesBeans;
        this.isBought = isBought;
        this.tid = tid;
        this.title = title;
        this.img = img;
    }

    @Override
    public int getCount() {
        return mAlesBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlesBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }
    class ViewHolder{

        RelativeLayout itemView;

        TextView topLine;

        TextView bottomLine;

        TextView title;

        ImageView play;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new holder is made on every call, but on a recycled view it is replaced by the one
        // stored in the view's tag. Only the inflate path fills its fields.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_course_class_list_layout, parent, false);
            viewHolder.itemView = convertView.findViewById(R.id.itemView);
            viewHolder.topLine = convertView.findViewById(R.id.top_line);
            viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
            viewHolder.title = convertView.findViewById(R.id.title_tv);
            viewHolder.play = convertView.findViewById(R.id.play_iv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(mAlesBeans.get(position).getTitle());

        // Bought courses skip the level check, so every row gets the active play icon and a click
        // listener.
        if (isBought) {
            viewHolder.itemView.setEnabled(true);
            viewHolder.play.setBackgroundResource(R.drawable.course_list_play_selector);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(position);
                }
            });
        } else {
            // Without a purchase, only lessons at level 0 open. For example, a level 2 lesson in
            // an unbought course gets the no-play icon and a disabled row.
            if (mAlesBeans.get(position).getLevel() == 0) {
                viewHolder.itemView.setEnabled(true);
                viewHolder.play.setBackgroundResource(R.drawable.btn_play_xxhdpi);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(position);
                    }
                });
            } else {
                viewHolder.play.setBackgroundResource(R.drawable.btn_noplay_xxhdpi);
                // A disabled view does not run click listeners, so a listener left from an earlier
                // bind of this recycled row does not fire.
                viewHolder.itemView.setEnabled(false);
            }
        }

        return convertView;
    }

    /**
     * Despite its name, this only sends a request. A screen opens later in the callback, and none
     * opens on failure, on a reply that is not SUCCESS, or on an unknown file type.
     */
    private void startActivity(final int position) {
        RequestCenter.requestCoursePlay(mAlesBeans.get(position).getAid(), new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // A reply whose text contains this marker opens the audio screen from the list's
                // own lesson data, with hidden set to true. The reply is not read as a
                // CourseModule here.
                if (responseObj.toString().contains("暂无课件")) {
                    Intent intent = new Intent(mContext, CourseVoiceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("AID", mAlesBeans.get(position).getAid());
                    bundle.putString("TITLE", mAlesBeans.get(position).getTitle());
                    bundle.putBoolean("hidden", true);
                    bundle.putInt("tid", tid);
                    bundle.putString("name", title);
                    bundle.putString("img", img);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                } else {
                    // Any other reply is cast to CourseModule, and only its first data entry
                    // decides which screen opens.
                    CourseModule module = (CourseModule) responseObj;
                    if ("SUCCESS".equals(module.getResult().getMsg())) {
                        // The two screens use different keys. The audio screen gets upper-case AID
                        // and TITLE plus tid, name and img. The video screen gets lower-case aid,
                        // title, fsize and url.
                        if ("mp3".equals(module.getData().get(0).getFext())) {
                            Intent intent = new Intent(mContext, CourseVoiceActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("AID", module.getData().get(0).getAid());
                            bundle.putString("TITLE", module.getData().get(0).getTitle());
                            bundle.putInt("tid", tid);
                            bundle.putString("name", title);
                            bundle.putString("img", img);
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                        } else if ("mp4".equals(module.getData().get(0).getFext())) {
                            Intent intent = new Intent(mContext, CourseVideoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("aid", module.getData().get(0).getAid());
                            bundle.putString("title", module.getData().get(0).getTitle());
                            bundle.putInt("fsize", module.getData().get(0).getFsize());
                            bundle.putString("url", module.getData().get(0).getUrl());
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                        } else {
                            // A file extension other than mp3 or mp4 shows a short toast and opens
                            // nothing.
                            Util.showShortToast(mContext, "抱歉，未能识别课件类型");
                        }
                    } else {
                        // A result message other than SUCCESS is only logged.
                        Log.e("CourseListAdapter", module.getResult().getMsg());
                    }
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                // The failure object is assumed to be an OkHttpException. Its message is logged
                // and nothing opens.
                OkHttpException exception = (OkHttpException) reasonObj;
                Log.e("CourseListAdapter", exception.getEmsg());
            }
        });
    }
}
