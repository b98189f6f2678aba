/*
 * Adapts a list of Queue objects to list rows that show the queue name and its client count,
 * reusing row views through a TextViewHolder stored as the view tag.
 */
package app.jalromex.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.content.res.AppCompatResources;

import io.jalromex.R;
import io.jalromex.enums.Language;
import io.jalromex.presentation.view.activity.QueueActivity;

import java.util.List;

public final class QueueAdapter extends ArrayAdapter<Queue> {
    public final Language language;

    public QueueAdapter(QueueActivity queueActivity, List<Queue> queues) {
        super(queueActivity, android.R.layout.simple_list_item_1, queues);
        // The language is read once when the adapter is built, so later changes to
        // SessionConfig.language do not affect existing adapters.
        this.language = SessionConfig.language;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Queue queue = getItem(position);
        // A null item gets a plain row with no tag; the tag check below keeps such a row from
        // being reused as a queue row.
        if (queue == null) {
            return LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new TextViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.component_queue, parent, false);
            viewHolder.primaryTextView = convertView.findViewById(R.id.queue_name);
            viewHolder.secondaryTextView = convertView.findViewById(R.id.client_length_in_queue);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TextViewHolder) convertView.getTag();
        }
        // Both text views end up visible, whatever state a recycled row had.
        viewHolder.primaryTextView.setVisibility(View.GONE);
        viewHolder.secondaryTextView.setVisibility(View.GONE);
        viewHolder.primaryTextView.setText(queue.queueName);
        Integer clientLength = queue.clientLength;
        // A missing client count shows as 0.
        viewHolder.secondaryTextView.setText(clientLength != null ? String.valueOf(clientLength) : "0");

        // In right-to-left layouts the count gets the right-rounded background. There is no
        // left-to-right branch, because the language is fixed for each adapter.
        if (language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            viewHolder.secondaryTextView.setBackground(
                    AppCompatResources.getDrawable(getContext(), R.drawable.background_right_rounded_corners));
        }

        viewHolder.primaryTextView.setVisibility(View.VISIBLE);
        viewHolder.secondaryTextView.setVisibility(View.VISIBLE);
        return convertView;
    }
}
