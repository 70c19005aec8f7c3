/*
 * Lists one course's media for choosing downloads, showing each item's title and formatted size
 * and keeping a set of chosen items. The row and its radio button both toggle the same per-bind
 * state, update selectedBeans and report the new state to the SelectedListener. setAllSelected
 * fills or clears the set without telling the listener, so rows pick up the change on their next
 * bind.
 */
package com.caldanex.pencilenglish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.module.course.CourseMediaModule;
import com.caldanex.pencilenglish.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadListAdapter extends BaseAdapter{

    /**
     * These values are the reverse of DownloadCourseAdapter's constants with the same names.
     * Listeners must compare against this class.
     */
    public final static int STATE_SELECTED = 0x01;

    public final static int STATE_UNSELECTED = 0x02;

    /**
     * The media marked as selected, so a rebound row keeps its mark.
     */
    private final Set<CourseMediaModule.DataBean> selectedBeans = new HashSet<>();

    /**
     * Held as given. setAllSelected copies in whatever this list holds at call time.
     */
    private List<CourseMediaModule.DataBean> dataBeans;

    /**
     * Both click listeners call it without a null check, so it must be set before any row is
     * tapped.
     */
    private SelectedListener listener;

    public DownloadListAdapter(List<CourseMediaModule.DataBean> dataBeans) {
        this.dataBeans = dataBeans;
    }

    @Override
    public int getCount() {
        return dataBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return dataBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        RadioButton selected;

        TextView name;

        TextView size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CourseMediaModule.DataBean dataBean = dataBeans.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_download_list_layout, null, false);
            viewHolder = new ViewHolder();
            viewHolder.selected = convertView.findViewById(R.id.selected_rb);
            viewHolder.name = convertView.findViewById(R.id.name_tv);
            viewHolder.size = convertView.findViewById(R.id.size_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // After each bind, the check mark comes from the media's mark.
        if (selectedBeans.contains(dataBean)) {
            viewHolder.selected.setChecked(true);
        } else {
            viewHolder.selected.setChecked(false);
        }

        viewHolder.name.setText(dataBean.getTitle());
        viewHolder.size.setText(Util.formatFileSize(dataBean.getFsize()));

        // The row and the radio button share this toggle state. It is a one-element array so both
        // listeners can change it, and it starts from the media's mark on every bind.
        final int[] currentState = new int[]{selectedBeans.contains(dataBean) ? STATE_SELECTED : STATE_UNSELECTED};
        // Tapping anywhere on the row toggles the mark, updates the set, sets the radio button,
        // then notifies the listener.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState[0] == STATE_SELECTED) {
                    viewHolder.selected.setChecked(false);
                    currentState[0] = STATE_UNSELECTED;
                    selectedBeans.remove(dataBean);
                    listener.isSelected(STATE_UNSELECTED, dataBean);
                } else {
                    viewHolder.selected.setChecked(true);
                    currentState[0] = STATE_SELECTED;
                    selectedBeans.add(dataBean);
                    listener.isSelected(STATE_SELECTED, dataBean);
                }
            }
        });

        // The radio button gets its own listener with the same steps, sharing currentState with
        // the row. For example, a tap on the row sets the state to selected, and a following tap
        // on the button reads that shared state and unselects.
        viewHolder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState[0] == STATE_SELECTED) {
                    viewHolder.selected.setChecked(false);
                    currentState[0] = STATE_UNSELECTED;
                    selectedBeans.remove(dataBean);
                    listener.isSelected(STATE_UNSELECTED, dataBean);
                } else {
                    viewHolder.selected.setChecked(true);
                    currentState[0] = STATE_SELECTED;
                    selectedBeans.add(dataBean);
                    listener.isSelected(STATE_SELECTED, dataBean);
                }
            }
        });

        return convertView;
    }

    /**
     * The listener is not notified. Rows pick up the new marks only when rebound.
     */
    public void setAllSelected(boolean allSelected) {
        // Marks or unmarks every media at once.
        selectedBeans.clear();
        if (allSelected) {
            selectedBeans.addAll(dataBeans);
        }
    }

    public void setSelectListener(SelectedListener listener) {
        this.listener = listener;
    }

    public interface SelectedListener {
        void isSelected(int state, CourseMediaModule.DataBean dataBean);
    }
}
