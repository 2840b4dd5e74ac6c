/*
 * Binds a shared message list to plain TextView rows, with an optional typing indicator as an
 * extra last row. The caller owns the list, changes it and then calls the notify methods here with
 * the changed range; the adapter itself only replaces options messages by id. The options state
 * decides whether the last options question shows its choices, and refreshOptions rebinds those
 * rows.
 */
package com.helpshift.support.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.util.Styles;

import java.util.List;

import sdk.core.ResColor;
import sdk.core.ResString;
import sdk.core.domain.conversation.message.ConversationMessage;
import sdk.core.domain.conversation.message.OptionsMessage;
import sdk.core.domain.conversation.message.OptionsState;
import sdk.core.domain.options.OptionItem;

/**
 * The conversation's rows: one per message (the user's on the right, the agent's on the left; an
 * attachment or link opens on a tap), then the typing indicator while a reply is awaited.
 */
class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.Holder> {
    private final Context context;
    /**
     * Shared with the caller, so the indexes here match list positions.
     */
    private final List<ConversationMessage> messages;
    private final ConversationListener listener;
    /**
     * When true, position messages.size() is the typing row.
     */
    private boolean indicatorVisible;
    private OptionsState optionsState = OptionsState.NONE;

    ConversationAdapter(Context context, List<ConversationMessage> messages, ConversationListener listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    int getMessageCount() {
        return messages.size();
    }

    @Override
    public int getItemCount() {
        // Three messages with the indicator shown give 4 rows.
        return messages.size() + (indicatorVisible ? 1 : 0);
    }

    void setIndicatorVisible(boolean visible) {
        // Skipping calls that don't change the state keeps the insert and remove events in step
        // with the row count.
        if (visible == indicatorVisible) {
            return;
        }
        indicatorVisible = visible;
        if (visible) {
            // The indicator row always sits right after the last message.
            notifyItemInserted(messages.size());
        } else {
            notifyItemRemoved(messages.size());
        }
    }

    void notifyMessagesAdded(int startIndex, int count) {
        notifyItemRangeInserted(startIndex, count);
    }

    void notifyMessagesUpdated(int startIndex, int count) {
        notifyItemRangeChanged(startIndex, count);
    }

    /** While the picker is up, the options question lists its options under its text. */
    void setOptionsState(OptionsState optionsState) {
        this.optionsState = optionsState;
        refreshOptions();
    }

    void refreshOptions() {
        // Every options message is rebound, although only the last one shows its options.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) instanceof OptionsMessage) {
                notifyItemChanged(i);
            }
        }
    }

    /** Puts a newer copy of an options question in place of the one with its id. */
    void updateOptionsMessage(OptionsMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            // Every row with a matching id is replaced, if the id appears more than once.
            if (message.id.equals(messages.get(i).id)) {
                messages.set(i, message);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Vertical padding is half this value and vertical margins a third, by integer division;
        // 36 px gives 18 and 12.
        int padding = (int) Styles.dpToPx(context, 12);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding / 3, padding, padding / 3);
        view.setLayoutParams(params);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TextView view = holder.text;
        // The typing row resets everything a recycled message row may have set.
        if (position == messages.size()) {
            view.setText(ResString.hs__agent_typing);
            view.setGravity(Gravity.START);
            view.setBackground(null);
            view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            view.setOnClickListener(null);
            view.setClickable(false);
            return;
        }
        ConversationMessage message = messages.get(position);
        boolean mine = ConversationMessage.USER.equals(message.author);
        view.setGravity(mine ? Gravity.END : Gravity.START);
        view.setBackgroundColor(ContextCompat.getColor(context, mine ? ResColor.hs__user_bubble : ResColor.hs__agent_bubble));
        StringBuilder text = new StringBuilder(message.body);
        // Options are listed only on the last row, and only while the picker is up.
        if (message instanceof OptionsMessage && optionsState != OptionsState.NONE && position == messages.size() - 1) {
            for (OptionItem option : ((OptionsMessage) message).options) {
                text.append("\n• ").append(option.title);
            }
        }
        view.setText(text);
        boolean opens = message.url != null;
        // Rows with a URL are underlined and clickable; other rows clear both, because holders are
        // recycled.
        view.setPaintFlags(opens ? view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        view.setOnClickListener(opens ? v -> listener.onMessageClicked(message) : null);
        view.setClickable(opens);
    }

    /**
     * Holds the row's TextView directly, since the row is nothing else.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
