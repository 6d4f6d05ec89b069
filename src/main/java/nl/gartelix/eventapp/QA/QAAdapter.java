/*
 * Feeds an expandable list from two structures: a list of question strings and a map from each
 * question to its answers. A group position indexes the list, and children are reached by looking
 * up that question string in the map. Views are inflated from qa_list_group and qa_list_item with
 * the activity's inflater, and a recycled view is reused when one is passed in.
 */
package nl.gartelix.eventapp.QA;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import nl.gartelix.eventapp.R;

/**
 * Each question is a group header; its answers (one per question) are the children. The adapter
 * keeps the lists QAFragment fills in place.
 */
public class QAAdapter extends BaseExpandableListAdapter {

    private final Activity context;
    private final List<String> listDataHeader;
    /**
     * Every header must be a key here: getChildrenCount and getChild call size or get on the
     * looked-up list, so a question with no entry throws NullPointerException. Identical question
     * strings share one answer list.
     */
    private final HashMap<String, List<String>> listDataChild;

    public QAAdapter(Activity context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they change whenever the lists change; hasStableIds therefore
        // returns false.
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
        // A new row is inflated only when no recycled view is handed in; either way the text is
        // rewritten below.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.qa_list_group, parent, false);
        }
        TextView question = (TextView) convertView.findViewById(R.id.qaQuestion);
        question.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.qa_list_item, parent, false);
        }
        TextView answer = (TextView) convertView.findViewById(R.id.qaAnswer);
        answer.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are shown for reading only; they can't be selected or clicked.
        return false;
    }
}
