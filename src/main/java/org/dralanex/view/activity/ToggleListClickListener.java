/*
 * Shows or hides a list when its label is clicked and puts a matching arrow at the label's right
 * edge. A drop-down arrow appears when the list is hidden, and a drop-up arrow when it is shown.
 * The list's visibility is the only state this class keeps track of.
 */
package org.dralanex.view.activity;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import org.dralanex.R;

final class ToggleListClickListener implements OnClickListener
{
    final MainActivity activity;
    final RecyclerView list;
    final TextView label;
    
    ToggleListClickListener(final MainActivity mainActivity,
            final RecyclerView _list, final TextView _label)
    {
        this.activity = mainActivity;
        this.list = _list;
        this.label = _label;
    }
    
    @Override
    public final void onClick(final View view)
    {
        // Any state other than VISIBLE, including INVISIBLE, falls to the else branch and shows
        // the list.
        if (this.list.getVisibility() == View.VISIBLE)
        {
            Drawable img = this.activity
                    .getResources()
                    .getDrawable(
                            R.drawable.ic_arrow_drop_down_white_36dp);
            // The zero bounds do not shrink the icon. The call below resets each drawable to its
            // intrinsic size.
            img.setBounds(0, 0, 0, 0);
            // The arrow goes in the right slot, and the left, top and bottom slots are cleared.
            this.label.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    img, null);
            
            this.list.setVisibility(View.GONE);
        } else
        {
            Drawable img = this.activity.getResources()
                    .getDrawable(
                            R.drawable.ic_arrow_drop_up_white_36dp);
            img.setBounds(0, 0, 0, 0);
            this.label.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    img, null);
            
            this.list.setVisibility(View.VISIBLE);
        }
    }
}
