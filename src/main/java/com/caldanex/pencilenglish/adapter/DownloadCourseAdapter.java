/*
 * Lists courses stored for offline use, each with its image, its name, and counts of downloaded
 * and pending media read from DbManager on every bind. Rows work in two modes, switched by
 * setShowSelect. In select mode a tap toggles the course in selectedCourses and reports the new
 * state to the SelectListener. Otherwise a tap opens DownloadMediaActivity for that course's name.
 * setAllSelected fills or clears the marks, and rows show any change only on their next bind.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.DownloadMediaActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.util.GlideUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadCourseAdapter extends BaseAdapter{

    /**
     * These values go to SelectListener.isSelected. DownloadListAdapter uses the same names with
     * the values swapped, so compare against this class's constants.
     */
    public final static int STATE_UNSELECTED = 0x01;

    public final static int STATE_SELECTED = 0x02;

    private List<CourseEntity> courseEntities;

    private final Context context;

    /**
     * The courses marked in select mode, so a rebound row keeps its mark.
     */
    private final Set<CourseEntity> selectedCourses = new HashSet<>();

    /**
     * False by default, so rows start in the mode that opens the course's media screen.
     */
    private boolean isShow;

    /**
     * It is called without a null check on every select-mode tap, so it must be set before select
     * mode is shown.
     */
    private SelectListener listener;

    public DownloadCourseAdapter(Context context, List<CourseEntity> courseEntities) {
        this.courseEntities = courseEntities;
        this.context = context;
    }

    @Override
    public int getCount() {
        return courseEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return courseEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        RadioButton selected;

        ImageView courseImage;

        TextView title;

        TextView downloaded;

        TextView notDownloaded;

        TextView downloading;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CourseEntity courseEntity = courseEntities.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            // Inflation uses the application instance, while the open-mode click starts its
            // activity from the constructor's context.
            convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_download_course_list_layout
                    , parent, false);
            viewHolder = new ViewHolder();
            viewHolder.selected = convertView.findViewById(R.id.selected_rb);
            viewHolder.courseImage = convertView.findViewById(R.id.course_iv);
            viewHolder.title = convertView.findViewById(R.id.title_tv);
            viewHolder.downloaded = convertView.findViewById(R.id.download_tv);
            viewHolder.notDownloaded = convertView.findViewById(R.id.undownload_tv);
            viewHolder.downloading = convertView.findViewById(R.id.downing_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // After each bind, the check mark comes from the course's mark.
        if (selectedCourses.contains(courseEntity)) {
            viewHolder.selected.setChecked(true);
        } else {
            viewHolder.selected.setChecked(false);
        }

        // Holds the toggle state for this bind. It is a one-element array so the click listener
        // can change it, and it starts from the course's mark on every bind.
        final int[] currentState = new int[]{selectedCourses.contains(courseEntity) ? STATE_SELECTED : STATE_UNSELECTED};

        // The mode is read at bind time, so a change to isShow reaches a row only when that row is
        // rebound.
        if (isShow) {
            viewHolder.selected.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentState[0] == STATE_UNSELECTED) {
                        currentState[0] = STATE_SELECTED;
                        // The set is updated before the listener is called, so the listener sees
                        // the mark already applied.
                        selectedCourses.add(courseEntity);
                        viewHolder.selected.setChecked(true);
                        listener.isSelected(STATE_SELECTED, courseEntity);
                    } else {
                        currentState[0] = STATE_UNSELECTED;
                        selectedCourses.remove(courseEntity);
                        viewHolder.selected.setChecked(false);
                        listener.isSelected(STATE_UNSELECTED, courseEntity);
                    }
                }
            });
        } else {
            viewHolder.selected.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DownloadMediaActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("course_name", courseEntity.getName());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }

        // The same placeholder drawable is used both while loading and on error.
        GlideUtils.loadImageViewLoading(IApplication.getInstance(), courseEntity.getImgUrl()
                , viewHolder.courseImage, R.drawable.img_seat, R.drawable.img_seat);
        viewHolder.title.setText(courseEntity.getName());
        // Both counts come from two database queries on every bind, keyed by course name. Two
        // courses with the same name therefore show the same counts.
        List<MediaEntity> downloaded = DbManager.getInstance().queryDownloadedMedia(courseEntity.getName());
        List<MediaEntity> notDownloaded = DbManager.getInstance().queryNotDownloadedMedia(courseEntity.getName());
        viewHolder.downloaded.setText("已下载 " + downloaded.size());
        viewHolder.notDownloaded.setText("下载中 " + notDownloaded.size());
        // The status text depends only on the pending count. For example, 3 downloaded and 0
        // pending shows the second, finished text.
        if (notDownloaded.size() > 0 ) {
            viewHolder.downloading.setText("正在下载");
        } else {
            viewHolder.downloading.setText("下载完成");
        }

        return convertView;
    }

    /**
     * These setters only store a flag or the marks. Rows change on their next bind, for example
     * after notifyDataSetChanged.
     */
    public void setShowSelect(boolean isShow) {
        this.isShow = isShow;
    }

    /**
     * The SelectListener is not told about these changes. Only courses in the list at call time
     * are added.
     */
    public void setAllSelected(boolean allSelected) {
        // Marks or unmarks every course at once.
        selectedCourses.clear();
        if (allSelected) {
            selectedCourses.addAll(courseEntities);
        }
    }

    public void setSelectedListener(SelectListener listener) {
        this.listener = listener;
    }

    public interface SelectListener {
        void isSelected(int state, CourseEntity entity);
    }
}
