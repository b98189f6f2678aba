/*
 * Adapts a list of StringPair items to substatus rows, showing the second value as the label. The
 * item whose first value is more_button is styled as a bold, centered, gray button row.
 */
package app.jalromex.core;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.QueueActivity;
import io.jalromex.presentation.view.widget.ASTTextView;

import java.util.ArrayList;

public final class SubstatusAdapter extends ArrayAdapter {
   public SubstatusAdapter(QueueActivity activity, ArrayList queues) {
      super(activity, android.R.layout.simple_list_item_1, queues);
   }
   
   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View convertView_; 
      StringPair item = (StringPair) this.getItem(position);
      // A null item gets a plain row that has no label view.
      if (item == null) {
         convertView_ = LayoutInflater.from(this.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
      } else {
         convertView_ = convertView;
         // A recycled view is reused only if it contains the label view, which rules out the plain
         // fallback rows.
         if (convertView == null || convertView.findViewById(R.id.substatus_label_text) == null) {
            convertView_ = LayoutInflater.from(this.getContext()).inflate(R.layout.component_substatus, parent, false);
         }
   
         ASTTextView substatusLabelText = convertView_.findViewById(R.id.substatus_label_text);
         // Every call resets the style to a white background, regular font and start alignment,
         // since a recycled row may still carry the button styling applied below.
         ColorStateList colorStateList = AppCompatResources.getColorStateList(this.getContext(), R.color.white);
         int defaultColor = colorStateList.getDefaultColor();
         substatusLabelText.setBackgroundColor(defaultColor);
         substatusLabelText.setTypeface(ResourcesCompat.getFont(this.getContext(), R.font.lexend_regular));
         substatusLabelText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
         substatusLabelText.setText(item.second);
         substatusLabelText.setVisibility(View.VISIBLE);
         // item.first must be non-null, or equals throws.
         if (item.first.equals("more_button")) {
            substatusLabelText.setTypeface(ResourcesCompat.getFont(this.getContext(), R.font.lexend_bold));
            substatusLabelText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            substatusLabelText.setBackgroundColor(AppCompatResources.getColorStateList(this.getContext(), R.color.jalromex_light_gray
            ).getDefaultColor());
         }
      }
      return convertView_;
   }
}
