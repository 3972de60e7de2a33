/*
 * Shows the user's wishes as an expandable list. Each group row is one Answer, with the wish text,
 * friend name, avatar and a status icon. A wish with a nonzero answer_type has a single child row
 * holding the answer text. setAnswers replaces the data and refreshes the list. setList must get
 * the owning list before any group expands, since expanding collapses every other group through
 * it. Avatars load asynchronously and are matched to their rows by the view tag.
 */
package com.talrovik.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Answer;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's secret wishes: one row per wish with the friend and its state; an answered wish opens to show the answer.
 */
public class WishAnswersAdapter extends BaseExpandableListAdapter {

    private static final String TAG = TalrovikApp.getAppName() + "/" + WishAnswersAdapter.class.toString();

    private Context context;
    private ExpandableListView list;
    /**
     * Starts empty so counts are 0 before setAnswers; the list given later is kept by reference.
     */
    private List<Answer> answers = new ArrayList<Answer>();

    public WishAnswersAdapter(Context context) {
        this.context = context;
    }

    public void setList(ExpandableListView list) {
        this.list = list;
        // Removes the default expand arrow, since each row draws its own indicator.
        list.setGroupIndicator(null);
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return answers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An unanswered wish (answer_type 0) has no child, so it cannot expand.
        return answers.get(groupPosition).getAnswer_type() != 0 ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return answers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the same Answer as its group, because each group has at most one child.
        return answers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they shift when the data changes; hasStableIds returns false to
        // match.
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
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    // Only one wish is open at a time
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Collapses every other group through the list set by setList, e.g. with five groups and
        // group 2 expanding, groups 0, 1, 3 and 4 collapse, so at most one answer shows.
        for (int i = 0; i < getGroupCount(); i++) {
            if (i != groupPosition) {
                list.collapseGroup(i);
            }
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.wish_info, parent, false);
        }
        Answer answer = answers.get(groupPosition);
        boolean answered = answer.getAnswer_type() != 0;

        ((TextView) row.findViewById(R.id.wishText)).setText(answer.getWish_text());
        ((TextView) row.findViewById(R.id.name)).setText(answer.getName());

        ImageView statusIcon = (ImageView) row.findViewById(R.id.statusIcon);
        // Three states: the pending icon when unanswered, answer_off once the answer is read, and
        // answer_on while it is unread.
        if (!answered) {
            statusIcon.setImageResource(R.drawable.wishes_icon_pending);
        } else if (answer.isRead()) {
            statusIcon.setImageResource(R.drawable.wishes_icon_answer_off);
        } else {
            statusIcon.setImageResource(R.drawable.wishes_icon_answer_on);
        }

        ImageView indicator = (ImageView) row.findViewById(R.id.indicator);
        // INVISIBLE instead of GONE keeps the row's layout the same whether or not the wish is
        // answered.
        indicator.setVisibility(answered ? View.VISIBLE : View.INVISIBLE);
        indicator.setImageResource(isExpanded ? R.drawable.wishes_icon_arrow_up : R.drawable.wishes_icon_arrow_down);

        loadAvatar((ImageView) row.findViewById(R.id.avatar), answer.getAvatar());
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.wish_info_details, parent, false);
        }
        ((TextView) row.findViewById(R.id.answer)).setText(answers.get(groupPosition).getAnswer_text());
        return row;
    }

    private void loadAvatar(final ImageView avatar, String url) {
        // Cleared first so a reused row does not show the previous wish's avatar while the new one
        // loads.
        avatar.setImageBitmap(null);
        // The URL marks which image this view is waiting for; a reply is applied only if the
        // response's tag equals the view's current tag, so a late reply for a row that has since
        // been reused is dropped.
        avatar.setTag(url);
        Request.getBinaryResource(url, new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // Thumbnail replies are ignored; only the full image is rounded and shown.
                if (!response.isResultAThumb() && response.getTag().equals(avatar.getTag())) {
                    avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 200));
                }
            }

            @Override
            public void onError(MobbError error) {
                Log.e(TAG, error.getMessage());
            }
        });
    }
}
