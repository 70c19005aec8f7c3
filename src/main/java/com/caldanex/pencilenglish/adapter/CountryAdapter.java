/*
 * Drives an ExpandableListView of country dialing codes grouped by letter. Each group is a string
 * from groups, and a bean belongs to a group when the first character of its getPingYin value
 * equals that string. Child counts come from a scan over every bean, and a child position is
 * mapped into mDatas by adding the group's first index, so the list must be sorted by that
 * initial. Tapping a child sends its code and Chinese name back to CodeSelectActivity as the
 * "code" and "name" extras with result code 1, then closes that activity, so the context must be a
 * CodeSelectActivity.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CodeSelectActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.bean.CountryCodeBean;

import java.util.List;

public class CountryAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final String[] groups;
    private final List<CountryCodeBean> mDatas;
    /**
     * A scratch counter for getChildrenCount, reset at the start of every call.
     */
    private int childCount;

    public CountryAdapter(Context context, String[] group, List<CountryCodeBean> codeBeans) {
        mContext = context;
        groups = group;
        mDatas = codeBeans;
    }
    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each call walks all of mDatas. A bean whose getPingYin is empty throws on charAt(0).
        childCount = 0;
        for (CountryCodeBean bean : mDatas) {
            // A bean's initial is compared as a one-character string, so a group string of any
            // other length never matches and gets 0 children.
            if (groups[groupPosition].equals(String.valueOf(bean.getPingYin().charAt(0)))) {
                childCount++;
            }
        }
        return childCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Maps the index within the group onto mDatas through groupStart, the same mapping
        // getChildView uses.
        return mDatas.get(childPosition + groupStart(groupPosition));
    }

    // The index of the group's first bean, e.g. 5 for the first "B" bean at 5, or 0 when the group
    // has none. This needs mDatas ordered so each group's beans are contiguous.
    private int groupStart(int groupPosition) {
        for (CountryCodeBean bean : mDatas) {
            if (groups[groupPosition].equals(String.valueOf(bean.getPingYin().charAt(0)))) {
                // indexOf searches again from the start and returns the first equal element, which
                // is this bean unless an earlier element is equal to it.
                return mDatas.indexOf(bean);
            }
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ParentViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_country_group_layout, parent, false);

            holder = new ParentViewHolder();

            holder.parent = convertView.findViewById(R.id.letter_tv);

            convertView.setTag(holder);
        } else {
            holder = (ParentViewHolder) convertView.getTag();
        }
        holder.parent.setText(groups[groupPosition]);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        // Shifts the child index by the index of the group's first bean, e.g. first "B" bean at 5
        // and child 2 gives 7.
        childPosition += groupStart(groupPosition);
        final int finalChildPosition = childPosition;
        if (convertView == null) {
            convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_country_code_layout, parent, false);

            holder = new ChildViewHolder();

            holder.country = convertView.findViewById(R.id.country_name_tv);
            holder.code = convertView.findViewById(R.id.country_code_tv);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.country.setText(mDatas.get(finalChildPosition).getZh());
        holder.code.setText("+" + mDatas.get(finalChildPosition).getCode());
        // The listener reads mDatas at click time with the captured absolute index. setResult is
        // given 1 rather than RESULT_OK (-1), so the caller must check for 1.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("code", mDatas.get(finalChildPosition).getCode() + "");
                bundle.putString("name", mDatas.get(finalChildPosition).getZh() + "");
                intent.putExtras(bundle);
                ((CodeSelectActivity) mContext).setResult(1, intent);
                ((CodeSelectActivity) mContext).finish();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as not selectable, and taps are handled by the listener set on each
        // child view.
        return false;
    }
    static class ParentViewHolder {
        TextView parent;
    }

    static class ChildViewHolder {
        TextView country;
        TextView code;
    }
}
