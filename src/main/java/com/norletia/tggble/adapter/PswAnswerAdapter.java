/*
 * Supplies the question texts of a QuestionInfo list, one TextView row per question. Because
 * BaseAdapter's drop-down view is the same row, the spinner's open list looks like its closed one.
 * The text view is found by id on every bind instead of being kept in a holder.
 */
package com.norletia.tggble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletia.tggble.R;
import com.norletia.tggble.model.QuestionInfo;

import java.util.List;

/**
 * Spinner adapter of the password questions; BaseAdapter's drop-down view is the same row.
 */
public class PswAnswerAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<QuestionInfo> mList;

    public PswAnswerAdapter(Context context, List<QuestionInfo> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so callers get the selected index back from getItemId.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the parent's layout params to the
            // row without adding it. The spinner adds the row itself.
            convertView = mInflater.inflate(R.layout.item_listview_pws_answer, viewGroup, false);
        }
        ((TextView) convertView.findViewById(R.id.item_tv_question)).setText(mList.get(position).getQuestion());
        return convertView;
    }
}
