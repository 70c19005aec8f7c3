/*
 * Shows a country calling code picker. Country entries are parsed from a bundled JSON file and
 * given the pinyin of their Chinese name. They are sorted by that pinyin and handed, with the A to
 * Z letters, to the adapter of an expandable list. Every group is expanded and kept open. A letter
 * bar on the side jumps the list to a group while showing the touched letter in an overlay.
 */
package com.caldanex.pencilenglish.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.adapter.CountryAdapter;
import com.caldanex.pencilenglish.db.bean.CountryCodeBean;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.view.ui.LetterView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * @des 区号选择页面
 */
public class CodeSelectActivity extends AppCompatActivity {

    /**
     * The 26 index letters, passed to the adapter together with the sorted country list.
     */
    private String[] mLetters = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};

    private LetterView mLetterView;
    private TextView mLetterTv;
    private ExpandableListView mExpandListLv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_select_layout);
        // Views are looked up first because initData uses all three.
        initView();
        initData();
    }

    private void initData() {
        String json = Util.getLocalJson("country_code.json");
        List<CountryCodeBean> countryCodeList = JSONObject.parseArray(json, CountryCodeBean.class);
        for (CountryCodeBean countryCodeItem : countryCodeList) {
            countryCodeItem.setPingYin(Util.getPinyin(countryCodeItem.getZh()));
        }
        Collections.sort(countryCodeList, new Comparator<CountryCodeBean>() {
            @Override
            public int compare(CountryCodeBean first, CountryCodeBean second) {
                // Plain String order on the pinyin, compared character by character, so for
                // example "an" sorts before "ba" because 'a' comes before 'b'.
                return first.getPingYin().compareTo(second.getPingYin());
            }
        });
        CountryAdapter adapter = new CountryAdapter(CodeSelectActivity.this, mLetters, countryCodeList);
        mExpandListLv.setAdapter(adapter);
        //不显示分组指示器
        mExpandListLv.setGroupIndicator(null);
        //默认展开所有
        int count = mExpandListLv.getCount();
        for (int i = 0; i < count; i++) {
            mExpandListLv.expandGroup(i);
        }
        //设置不能点击事件
        mExpandListLv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true consumes the click, so tapping a group can never collapse it.
                return true;
            }
        });

        mLetterView.setTouchListener(new LetterView.SlideTouchListener() {
            @Override
            public void onTouch(String letter, boolean touchable, int firstIndexOfLetter) {
                // When not touchable, the overlay letter is hidden and the list stays where it is.
                if (touchable) {
                    mLetterTv.setVisibility(View.VISIBLE);
                    mLetterTv.setText(letter);
                    //移动到ExpandableListView，指定组的位置
                    mExpandListLv.setSelectedGroup(firstIndexOfLetter);
                } else {
                    mLetterTv.setVisibility(View.GONE);
                }
            }
        });

    }

    private void initView() {
        mLetterView = findViewById(R.id.letter_view);
        mLetterTv = findViewById(R.id.letter_tv);
        mExpandListLv = findViewById(R.id.expand_list_lv);
    }
}
