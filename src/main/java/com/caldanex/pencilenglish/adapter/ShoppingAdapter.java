/*
 * Lists shopping-cart courses in two modes switched by setButtonShow. In edit mode, each row shows
 * a radio button and a row tap toggles that row's selection. Otherwise, a row tap fetches the
 * course detail and opens one of two detail screens. Selection lives in selectedBeans, which
 * setAllSelected fills or empties and getView reads to set each check mark. Every toggle reports
 * the row through selectedDeleteListener and then reports through selectedBgListener whether any
 * row is still selected, so setSelectedListener must be called before the first toggle.
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.pay.ShopModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.GlideUtils;
import com.caldanex.pencilenglish.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoppingAdapter extends BaseAdapter {
    /**
     * These two constants are only compared with each other; their numeric values carry no
     * meaning.
     */
    private static final int STATE_SELECTED = 1;
    private static final int STATE_UNSELECTED = 2;
    /**
     * The edit-mode flag is read only in getView, so a change takes effect as rows are rebound.
     */
    private boolean isShow = false;
    /**
     * The marked rows, shared by all rows, so a rebound row keeps its mark. Select-all marks every
     * row or none.
     */
    private final Set<ShopModule.DataBean.LstBean> selectedBeans = new HashSet<>();
    private SelectedListener mSelectedListener;
    private List<ShopModule.DataBean.LstBean> courseBeans;
    /**
     * Overwritten on each bind, so it ends up holding the price of the row bound last.
     */
    private double mOldPrice;

    public ShoppingAdapter(List<ShopModule.DataBean.LstBean> courseBeans) {
        this.courseBeans = courseBeans;
    }

    @Override
    public int getCount() {
        return courseBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return courseBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // One-element array so the click listeners below can change the state. It is local to this
        // bind and starts from the row's mark, so a rebound row keeps its selection.
        final int[] currentState = {STATE_UNSELECTED};
        // A fresh holder is built here and kept only when a new row is inflated; a recycled row
        // swaps in its stored holder.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_shopping_list_layout, parent, false);
            viewHolder.selected = convertView.findViewById(R.id.selected_rb);
            viewHolder.courseIv = convertView.findViewById(R.id.course_iv);
            viewHolder.title = convertView.findViewById(R.id.title_tv);
            viewHolder.worth = convertView.findViewById(R.id.worth_tv);
            viewHolder.item = convertView.findViewById(R.id.item_ll);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (isShow) {
            viewHolder.selected.setVisibility(View.VISIBLE);
           final ViewHolder finalViewHolder = viewHolder;
            viewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle example: tapping rows A then B leaves {A, B} and reports
                    // selectedBgListener(true) twice. Tapping A again leaves {B}, still true.
                    // Tapping B then empties the set and reports false.
                    if (currentState[0] == STATE_UNSELECTED) {
                        currentState[0] = STATE_SELECTED;
                        finalViewHolder.selected.setChecked(true);
                        selectedBeans.add(courseBeans.get(position));
                        mSelectedListener.selectedDeleteListener(true,courseBeans.get(position));
                    } else {
                        currentState[0] = STATE_UNSELECTED;
                        finalViewHolder.selected.setChecked(false);
                        selectedBeans.remove(courseBeans.get(position));
                        mSelectedListener.selectedDeleteListener(false,courseBeans.get(position));
                    }
                    // Background callback gets true while at least one row is selected and false
                    // once none is.
                    if (!selectedBeans.isEmpty()) {
                        mSelectedListener.selectedBgListener(true);
                    } else {
                        mSelectedListener.selectedBgListener(false);
                    }
                }
            });
        } else {
            viewHolder.selected.setVisibility(View.GONE);
            viewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tid is read at tap time from the position captured at bind. It is sent
                    // as text, and the same value goes into the bundle under TID.
                    final int tid =  courseBeans.get(position).getTid();
                    RequestCenter.requestCourseDetail(String.valueOf(tid), new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object object) {
                            CourseDetailModule courseDetailModule = (CourseDetailModule) object;
                            // isone 1 opens CourseDetailActivity and isone 0 opens
                            // CourseJoinDetailActivity; any other value only logs.
                            if (courseDetailModule.getData().getIsone() == 1) {
                                Intent intent = new Intent(IApplication.getInstance(), CourseDetailActivity.class);
                                // Started outside an Activity, so the start needs this flag.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", ""+tid);
                                intent.putExtras(bundle);
                                IApplication.getInstance().startActivity(intent);
                            } else if(courseDetailModule.getData().getIsone() == 0) {
                                Intent intent = new Intent(IApplication.getInstance(), CourseJoinDetailActivity.class);
                                // Started outside an Activity, so the start needs this flag.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", ""+tid);
                                intent.putExtras(bundle);
                                IApplication.getInstance().startActivity(intent);
                            }else {
                                Log.e("ShoppingAdapter", "返回数据错误");
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            // The reason is cast to OkHttpException, so the request layer must
                            // report failures as that type.
                            Log.e("ShoppingAdapter", ((OkHttpException) reasonObj).getEmsg());
                        }
                    });

                }
            });

        }
        // The row's mark drives its check mark; select-all marks or unmarks every row.
        if (selectedBeans.contains(courseBeans.get(position))) {
            viewHolder.selected.setChecked(true);
            // This runs after the row listener is attached, which is fine because that listener
            // reads currentState only when clicked and so sees the value set here.
            currentState[0] =STATE_SELECTED;
        } else {
            viewHolder.selected.setChecked(false);
            currentState[0] =STATE_UNSELECTED;
        }
        GlideUtils.loadImageViewLoading(IApplication.getInstance(), courseBeans.get(position).getImg(),
                viewHolder.courseIv, R.drawable.img_seat, R.drawable.img_seat);
        viewHolder.title.setText(Util.removeSpace(courseBeans.get(position).getTitle()));
        // The price follows the yuan sign with no space; a double price of 99 shows as "￥99.0".
        viewHolder.worth.setText("￥" + courseBeans.get(position).getPrice());
        mOldPrice = courseBeans.get(position).getPrice();
        final ViewHolder finalViewHolder1 = viewHolder;
        // The radio button gets its own listener in both modes and shares currentState with the
        // row click, so either one toggles the same state.
        viewHolder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggle mirrors the edit-mode row click, so the set, both callbacks and the
                // check mark stay in step whichever control is tapped.
                if (currentState[0] == STATE_UNSELECTED) {
                    currentState[0] = STATE_SELECTED;
                    finalViewHolder1.selected.setChecked(true);
                    selectedBeans.add(courseBeans.get(position));
                    mSelectedListener.selectedDeleteListener(true,courseBeans.get(position));
                } else {
                    currentState[0] = STATE_UNSELECTED;
                    finalViewHolder1.selected.setChecked(false);
                    selectedBeans.remove(courseBeans.get(position));
                    mSelectedListener.selectedDeleteListener(false,courseBeans.get(position));
                }
                if (!selectedBeans.isEmpty()) {
                    mSelectedListener.selectedBgListener(true);
                } else {
                    mSelectedListener.selectedBgListener(false);
                }
            }
        });
        return convertView;
    }


    class ViewHolder {
        LinearLayout item;
        RadioButton selected;
        ImageView courseIv;
        TextView title;
        TextView worth;
    }

    public void setButtonShow(boolean show) {
        this.isShow = show;
    }

    /**
     * Marks or unmarks every row. Shown only as rows are rebound.
     */
    public void setAllSelected(boolean allSelected) {
        // Clearing first means false empties the set, while true then adds every bean in the list
        // and replaces any partial selection. No SelectedListener callback fires here.
        selectedBeans.clear();
        if (allSelected) {
            selectedBeans.addAll(courseBeans);
        }
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.mSelectedListener = selectedListener;
    }

    /**
     * selectedDeleteListener gets each toggled row with its new state. selectedBgListener then
     * gets whether any row remains selected after that toggle.
     */
    public interface SelectedListener {
        void selectedDeleteListener(boolean selected,ShopModule.DataBean.LstBean bean);

        void selectedBgListener(boolean anySelected);
    }
}
