/*
 * Fills a RecyclerView grid with category icons and names. Tapping a cell opens CourseListActivity
 * and passes the category's cid and cname as the "cid" and "title" extras. Images load through
 * GlideUtils, with img_seat given for both fallback drawables. getItemCount reports 0 for a null
 * list, so no cell is bound in that case.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseListActivity;
import com.caldanex.pencilenglish.module.home.classify.ClassifyIconModule;
import com.caldanex.pencilenglish.util.GlideUtils;

import java.util.List;

public class ClassifyGridAdapter extends RecyclerView.Adapter<ClassifyGridAdapter.ViewHolder> {
    private final Context mContext;
    private final List<ClassifyIconModule.DataBean> mList;

    public ClassifyGridAdapter(Context context, List<ClassifyIconModule.DataBean> list) {
        mContext = context;
        mList = list;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout params of the item's root in the XML are not applied from
        // the RecyclerView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_classify_icon_layout, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ClassifyIconModule.DataBean bean = mList.get(position);
        if (mList != null) {
            GlideUtils.loadImageViewLoading(mContext, bean.getImg(), holder.imageView, R.drawable.img_seat, R.drawable.img_seat);
            holder.textView.setText(bean.getCname());
        } else {
            GlideUtils.loadImageView(mContext, R.drawable.icon_grammar_xxhdpi, holder.imageView);
            holder.textView.setText(mContext.getResources().getString(R.string.app_name));
        }
        // The listener captures this position's bean, so it is set again on every bind to match
        // the recycled holder's new item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CourseListActivity.class);
                Bundle bundle = new Bundle();
                // CourseListActivity receives the category through these two keys, so a rename on
                // either side breaks the lookup.
                bundle.putInt("cid", bean.getCid());
                bundle.putString("title", bean.getCname());
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mList != null) {
            return mList.size();
        }
        return 0;
    }

    /**
     * Looks up both views once per holder, so each bind only sets their content.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.classify_icon_tv);
            imageView = itemView.findViewById(R.id.classify_icon_iv);
        }
    }
}
