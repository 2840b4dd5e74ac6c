/*
 * Lists option items as padded TextViews tinted with the theme's option colour. A tapped option
 * goes to the listener as a pick, not a skip, and the whole option list can be replaced.
 */
package com.helpshift.support.view.picker;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.view.ConversationListener;
import com.helpshift.util.Styles;

import java.util.List;

import sdk.core.ResAttr;
import sdk.core.domain.options.OptionItem;

/** The options of the picker sheet; a tap picks one. */
public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.Holder> {
    private final ConversationListener listener;
    private List<OptionItem> options;

    public PickerAdapter(List<OptionItem> options, ConversationListener listener) {
        this.options = options;
        this.listener = listener;
    }

    public void updateOptions(List<OptionItem> options) {
        this.options = options;
        // notifyDataSetChanged is used because the new list may differ at any position, and no
        // per-row diff is made.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // 16 dp on every side, converted to whole pixels.
        int padding = (int) Styles.dpToPx(parent.getContext(), 16);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(Styles.getColor(parent.getContext(), ResAttr.hs__selectableOptionColor));
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        OptionItem option = options.get(position);
        holder.text.setText(option.title);
        // The lambda captures the bound option, so a recycled row reports its current one.
        holder.text.setOnClickListener(v -> listener.onOptionPicked(option, false));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
