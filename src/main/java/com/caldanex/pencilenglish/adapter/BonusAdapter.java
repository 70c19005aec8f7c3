/*
 * Binds coupon beans to list rows and lets only usable coupons be tapped. Each row shows the
 * bean's val either as an amount or as a discount. getView reuses rows through a ViewHolder kept
 * in the view's tag. Tapping a row whose bean has ican 1 and expire 0 passes that bean's vtype,
 * val and id to the BonusListener given to setListener. The list is held by reference, so changes
 * the caller makes show after notifyDataSetChanged.
 */
package com.caldanex.pencilenglish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.module.course.CourseBonusModule;

import java.util.List;

public class BonusAdapter extends BaseAdapter {
    /**
     * Must be set through setListener before a usable row is tapped, because the click handler
     * calls it directly.
     */
    private BonusListener listener;

    public interface BonusListener {
        void changeBonus(int vtype, int val, String id);
    }

    private final List<CourseBonusModule.DataBean> mDatas;

    class ViewHolder {
        TextView bonus;
        TextView title;
        TextView time;
        TextView limit;
        LinearLayout itemView;
    }

    public BonusAdapter(List<CourseBonusModule.DataBean> dataBeans) {
        mDatas = dataBeans;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final CourseBonusModule.DataBean dataBean = mDatas.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_bonus_list_layout, parent, false);

            holder = new ViewHolder();

            holder.bonus = convertView.findViewById(R.id.bonus_tv);
            holder.title = convertView.findViewById(R.id.title_tv);
            holder.time = convertView.findViewById(R.id.time_tv);
            holder.limit = convertView.findViewById(R.id.limit_tv);
            holder.itemView = convertView.findViewById(R.id.itemView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A vtype of 1 shows val as a currency amount, e.g. 20 gives "￥20". Any other vtype shows
        // it as a discount, e.g. 8 gives "8折".
        if (dataBean.getVtype() == 1) {
            holder.bonus.setText("￥" + dataBean.getVal());
        } else {
            holder.bonus.setText(dataBean.getVal() + "折");
        }
        // The row gets the usable background and a listener only when both tests pass. Otherwise
        // the listener is cleared, so a recycled row that was usable keeps no stale click.
        if (dataBean.getIcan() == 1&&dataBean.getExpire()==0) {
            holder.itemView.setBackgroundResource(R.drawable.bg_coupon);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the bean captured for this bind, so the values match the coupon shown
                    // in the row when it is tapped.
                    listener.changeBonus(dataBean.getVtype(), dataBean.getVal(), dataBean.getId());
                }
            });

        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_u_coupon);
            holder.itemView.setOnClickListener(null);
        }
        return convertView;
    }

    public void setListener(BonusListener listener) {
        this.listener = listener;
    }
}
