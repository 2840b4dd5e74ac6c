/*
 * Builds the conversation screen. It creates the presenter on the activity's content view, wires a
 * ConversationFooterView to the list and footer views, and attaches that footer to the presenter.
 * A scroll listener keeps the jump button and the new-message indicator in step with what the user
 * has seen. The footer dispatches an event on each resume, and both footer and presenter are
 * detached when the view goes.
 */
package com.helpshift.support.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import sdk.core.ResId;
import sdk.core.ResLayout;
import sdk.core.domain.conversation.ConversationPresenter;

/**
 * The support conversation screen: the message list with its jump button, and the footer (reply
 * box, option picker, skip bubble, network footer), driven by the conversation's presenter.
 */
public class ConversationFragment extends Fragment {
    private ConversationPresenter presenter;
    private ConversationFooterView footer;
    /** How many rows the user has seen at the bottom of the list; more rows are unread. */
    private int seenCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResLayout.hs__conversation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        RecyclerView messages = root.findViewById(ResId.hs__messagesList);
        presenter = new ConversationPresenter(requireActivity().findViewById(android.R.id.content));
        footer = new ConversationFooterView(requireActivity(), requireActivity().getWindow(), messages, root,
                root.findViewById(ResId.hs__conversationEnded), root.findViewById(ResId.hs__jumpButtonContainer),
                root.findViewById(ResId.hs__newMessageIndicator), null, presenter);
        footer.setupReplyBoxListeners();
        presenter.attach(footer);

        root.findViewById(ResId.scroll_jump_button).setOnClickListener(v -> footer.scrollToBottom());
        messages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                // canScrollVertically(1) is false when there is no more content below, meaning the
                // list is at the bottom.
                boolean atBottom = !list.canScrollVertically(1);
                int count = list.getAdapter().getItemCount();
                if (atBottom) {
                    seenCount = count;
                }
                // The button shows while the list is not at the bottom; the unread flag shows when
                // rows arrived since the bottom was last reached, for example seenCount 10 with 12
                // rows.
                footer.setJumpButtonVisible(!atBottom, count > seenCount);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        footer.dispatchEvent();
    }

    /** True when a back press only collapsed the expanded picker. */
    boolean collapsePickerIfExpanded() {
        return footer.collapsePickerIfExpanded();
    }

    @Override
    public void onDestroyView() {
        // The footer detaches first, then the presenter, both before the views are destroyed.
        footer.detach();
        presenter.detach();
        super.onDestroyView();
    }
}
