/*
 * Binds recommended course items to RecyclerView cells of a title and an image, and reports taps
 * through OnItemClickListener with the bound position. The click listener is attached at bind time
 * and only if one is already set. So setOnItemClickListener must be called before cells are bound
 * for them to be clickable. The list must be non-null, as getItemCount and onBindViewHolder read
 * it directly.
 */
package com.caldanex.pencilenglish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.module.home.recommand.PushModule;
import com.caldanex.pencilenglish.util.GlideUtils;

import java.util.List;

public class RecommandExAdapter extends RecyclerView.Adapter<RecommandExAdapter.ViewHolder> {

    private List<PushModule.DataBean> dataBeans;
    // 声明自定义的接口
    private OnItemClickListener mOnItemClickListener;

    // 定义自定义接口的方法
    public interface OnItemClickListener {
        //点击
        void onItemClick(View view, int position);
    }

    public RecommandExAdapter(List<PushModule.DataBean> dataBeans) {
        this.dataBeans = dataBeans;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_excellent_recommend_layout,
                null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        PushModule.DataBean dataBean = dataBeans.get(position);
        holder.textView.setText(dataBean.getTitle());
        // Loads through the application context rather than a screen's context, passing the seat
        // drawable for both drawable arguments.
        GlideUtils.loadImageViewLoading(IApplication.getInstance(), dataBean.getImg(),
                holder.imageView, R.drawable.img_seat, R.drawable.img_seat);
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured at bind time; a cell rebound for another
                    // position gets a new listener.
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataBeans.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.ex_recommand_iv);
            textView = itemView.findViewById(R.id.ex_recommand_tv);
        }
    }
    /**
     * Cells already bound with a listener call whichever listener is set when clicked, because the
     * field is read at click time. Cells bound while the field was null get no click handler until
     * they are rebound.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
