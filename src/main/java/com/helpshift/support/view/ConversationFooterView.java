/*
 * Renders the conversation screen for a ConversationRenderer. It binds the message RecyclerView to
 * a ConversationAdapter and drives the reply box: input type, hint, label, skip bubble, send
 * button state and validation errors. It also builds a bottom-sheet option picker on demand. User
 * actions flow out through ConversationListener, and screenshot toggles go to AttachmentListener.
 * The picker's view fields are filled only inside showPicker, so the search, header and collapse
 * code depends on that call having run; dismissPicker nulls the sheet so a later showPicker can
 * build a new one. Attachments, files and URLs open through view intents, with a fallback opener
 * and error toasts.
 */
package com.helpshift.support.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.helpshift.support.api.SupportApi;
import com.helpshift.support.attachment.AttachmentListener;
import com.helpshift.support.attachment.AttachmentType;
import com.helpshift.support.helper.KeyboardUtils;
import com.helpshift.support.helper.ToastUtils;
import com.helpshift.support.helper.ViewUtils;
import com.helpshift.support.view.picker.PickerAdapter;
import com.helpshift.util.AppContext;
import com.helpshift.util.IntentUtil;
import com.helpshift.util.Styles;
import com.helpshift.views.bottomsheet.BottomSheetHelper;

import sdk.core.ResAttr;
import sdk.core.ResColor;
import sdk.core.ResDimen;
import sdk.core.ResDrawable;
import sdk.core.ResId;
import sdk.core.ResLayout;
import sdk.core.ResString;
import sdk.core.api.AbstractApi;
import sdk.core.common.StringUtils;
import sdk.core.common.exception.ExceptionType;
import sdk.core.common.exception.PlatformExceptionType;
import sdk.core.common.util.DateFormats;
import sdk.core.common.util.FileUtil;
import sdk.core.domain.conversation.ConversationRenderer;
import sdk.core.domain.conversation.message.ConversationMessage;
import sdk.core.domain.conversation.message.OptionsMessage;
import sdk.core.domain.conversation.message.OptionsState;
import sdk.core.domain.conversation.message.input.ReplyField;
import sdk.core.domain.conversation.message.input.ReplyFieldState;
import sdk.core.domain.conversation.message.input.TextReplyField;
import sdk.core.domain.options.OptionItem;
import sdk.core.platform.storage.util.UriUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ConversationFooterView implements ConversationRenderer {
    Context context;

    /**
     * Non-null only from showPicker until dismissPicker. showPicker returns early while it is set,
     * so at most one picker sheet exists at a time.
     */
    BottomSheetHelper bottomSheet;

    EditText searchEditText;
    TextView skipBubbleText;
    TextView expandedHeaderText;
    TextView collapsedHeaderText;
    EditText replyEditText;
    TextView errorText;

    View collapsedHeader;
    View expandedHeader;
    View rootView;
    View collapsedShadow;
    View expandedShadow;
    View newMessageJumpView;
    /**
     * Shown by setHiddenViewVisible(true), which also hides the keyboard first.
     */
    View hiddenView;
    View emptyPickerView;
    View jumpButton;
    /**
     * Holds the reply text field and send button; isReplyBoxVisible reports its visibility.
     */
    View replyBox;
    View jumpButtonContainer;

    ImageView searchButton;
    ImageView clearButton;
    ImageView collapseButton;
    ImageView expandButton;
    ImageView backButton;

    ImageButton sendButton;

    LinearLayout networkErrorFooter;
    LinearLayout skipBubble;

    Window window;
    RecyclerView recyclerView;
    RecyclerView optionsList;
    /**
     * Created in initializeMessages. Until then, the refresh, scroll, indicator, options and
     * message-update methods return without doing anything.
     */
    ConversationAdapter adapter;
    /**
     * Assigned in showPicker and never cleared, so updatePickerOptions can still reach it after
     * the sheet is dismissed.
     */
    PickerAdapter pickerAdapter;
    /**
     * Taken from the built sheet in setupPickerHeader; null until the first showPicker.
     */
    BottomSheetBehavior bottomSheetBehavior;

    /**
     * Created lazily and reused. It adds an 80dp bottom offset to the last list row while the skip
     * bubble is visible.
     */
    RecyclerView.ItemDecoration itemDecoration;

    /**
     * detach sets this to null. Only the reply text watcher, the send click and dispatchEvent
     * check for null before calling it.
     */
    ConversationListener listener;
    AttachmentListener attachmentListener;

    /**
     * Looks up the reply box, send button, jump button, skip bubble, error text and network footer
     * under rootView, so that layout must contain each of these ids. Nothing here attaches reply
     * listeners; setupReplyBoxListeners must be called separately.
     */
    ConversationFooterView(Context context, Window window,
                           RecyclerView recyclerView, View rootView,
                           View hiddenView,
                           View jumpButtonContainer,
                           View newMessageJumpView,
                           AttachmentListener attachmentListener,
                           ConversationListener listener) {
        this.context = context;
        this.window = window;
        this.recyclerView = recyclerView;
        // Disable change animations of the RecyclerView
        final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With change animations off, notifyItemChanged rebinds a row in place instead of
        // cross-fading between an old and a new copy.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        this.rootView = rootView;
        replyBox = rootView.findViewById(ResId.replyBoxLayout);

        replyEditText = replyBox.findViewById(ResId.hs__messageText);
        sendButton = replyBox.findViewById(ResId.hs__sendMessageBtn);
        int sendIcon = ViewUtils.getResourceIdForAttr(context, ResAttr.hs__messageSendIcon);
        // mutate() gives the button its own drawable state, so the alpha and tint changes made by
        // enableSendButton and disableSendButton do not leak to other users of the same icon
        // resource.
        sendButton.setImageDrawable(context.getResources().getDrawable(sendIcon).mutate());
        jumpButton = rootView.findViewById(ResId.scroll_jump_button);
        this.hiddenView = hiddenView;
        this.listener = listener;
        this.attachmentListener = attachmentListener;
        this.jumpButtonContainer = jumpButtonContainer;
        this.newMessageJumpView = newMessageJumpView;
        skipBubbleText = rootView.findViewById(ResId.skipBubbleTextView);
        skipBubble = rootView.findViewById(ResId.skipOuterBubble);
        errorText = rootView.findViewById(ResId.errorReplyTextView);
        networkErrorFooter = rootView.findViewById(ResId.networkErrorFooter);

        this.listener = listener;
    }

    /**
     * The early return keeps a single instance. That lets removeItemDecoration in showSkipBubble
     * and hideSkipBubble remove the same object that was added.
     */
    private void initItemDecoration() {
        if (itemDecoration != null) {
            return;
        }

        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                // Views that are being removed or are not bound yet report NO_POSITION and keep
                // their default offsets.
                int position = parent.getChildAdapterPosition(view);
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                RecyclerView.Adapter adapter = parent.getAdapter();

                // Visibility is read at layout time, so only the last row gets the extra space,
                // and only while the bubble is shown. For example, 80dp at density 2.0 becomes a
                // 160px bottom offset.
                if (adapter != null && skipBubble.getVisibility() == View.VISIBLE &&
                        position == adapter.getItemCount() - 1) {
                    int bottomOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                            parent.getContext().getResources().getDisplayMetrics());
                    outRect.set(outRect.left, outRect.top, outRect.right, bottomOffset);
                }
            }
        };
    }

    /**
     * Hides both the jump button container and the new-message badge.
     */
    private void hideJumpButtons() {
        jumpButtonContainer.setVisibility(View.GONE);
        newMessageJumpView.setVisibility(View.GONE);
    }

    /**
     * <p>Syncs the picker views with the bottom sheet state</p>
     */
    private void setupPickerCallback() {
        // This replaces any earlier callback on the sheet; hidePicker later installs its own
        // callback in place of this one.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Once the sheet settles, the header pair and shadows are swapped to match the
                // final state.
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    showCollapsedPicker();
                } else if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                    showExpandedPicker();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // While the sheet is settling, the header switches at the halfway point. An offset
                // of 0.7 shows the expanded header and 0.3 shows the collapsed one. During a
                // finger drag (not settling), neither branch runs.
                if (slideOffset > 0.5 && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    showExpandedPicker();
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    showCollapsedPicker();
                }
            }
        });
    }

    /**
     * resetPickerSearch clears the search text, which makes the search watcher call filterOptions
     * with an empty query. So collapsing always returns to the unfiltered list, scrolled to the
     * top, with accessibility restored.
     */
    private void showCollapsedPicker() {
        collapsedShadow.setVisibility(View.VISIBLE);
        Styles.setGradientBackground(collapsedShadow, ContextCompat.getColor(context, ResColor.hs__color_40000000), Color.TRANSPARENT, GradientDrawable.Orientation.BOTTOM_TOP);
        showOptionsView();
        resetPickerSearch();
        collapsedHeader.setVisibility(View.VISIBLE);
        expandedHeader.setVisibility(View.GONE);

        optionsList.scrollToPosition(0);
        restoreAccessibility();
    }

    /**
     * On KitKat and later, the root view's descendants are hidden from accessibility services and
     * the listener is told to do the same. restoreAccessibility undoes this.
     */
    private void showExpandedPicker() {
        collapsedShadow.setVisibility(View.GONE);
        Styles.setGradientBackground(expandedShadow, ContextCompat.getColor(context, ResColor.hs__color_40000000), Color.TRANSPARENT, GradientDrawable.Orientation.TOP_BOTTOM);
        expandedHeader.setVisibility(View.VISIBLE);
        collapsedHeader.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (rootView != null) {
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                // Hide the conversation from accessibility services
                listener.updateAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Runs on each showPicker, against the sheet views that were just inflated. Each keystroke in
     * the search field forwards the full current query to listener.filterOptions.
     */
    private void setupSearchListeners() {
        searchEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    listener.filterOptions(s.toString());
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action. The keyboard closes but search mode
                // stays open, with its text and filter kept.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Enters search mode: the title is swapped for the search field, collapse is swapped for
        // back, and dragging is locked so the sheet cannot move while the user types.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setVisibility(View.VISIBLE);
                expandedHeaderText.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                searchEditText.requestFocus();
                bottomSheet.setDraggable(false);
                collapseButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(context, searchEditText);
                bottomSheet.setDraggable(false);
            }
        });

        // Back leaves search mode through resetPickerSearch, which clears the query and re-enables
        // dragging.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPickerSearch();
            }
        });

        // Clearing the text fires the search watcher, which filters again with an empty query.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });

        // Setting the state fires onStateChanged, which runs showCollapsedPicker and resets any
        // search.
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                hideKeyboard();
            }
        });

        // Tapping the collapsed header expands the sheet; the callback then shows the expanded
        // header.
        collapsedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * Returns the root view to automatic accessibility importance and lets the listener reset its
     * own views. Runs when the sheet collapses and when it is hidden.
     */
    private void restoreAccessibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (rootView != null) {
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                listener.resetAccessibility();
            }
        }
    }

    /**
     * Plain multi-line text with sentence capitalization, plus the standard chat hint.
     */
    private void setDefaultInputType() {
        replyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        replyEditText.setHint(ResString.hs__chat_hint);
    }

    /**
     * Skip while a picker is shown: reports a picked option of null with true as the second
     * argument.
     */
    private void setSkipBubbleSubmitAction() {
        skipBubbleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionPicked(null, true);
            }
        });
    }

    /**
     * Skip for an optional reply field: calls onSkipClicked instead. Each setter replaces the
     * previous click listener on the bubble text.
     */
    private void setSkipBubbleOpenAction() {
        skipBubbleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSkipClicked();
            }
        });
    }

    /**
     * <p>Shows an empty view when the picker does not have options</p>
     */
    private void showEmptyPickerView() {
        // isShown also checks ancestors, so while the sheet itself is hidden these calls may set
        // visibility that is already set; the result is the same.
        if (!emptyPickerView.isShown()) {
            emptyPickerView.setVisibility(View.VISIBLE);
        }

        if (optionsList.isShown()) {
            optionsList.setVisibility(View.GONE);
        }
    }

    /**
     * The inverse of showEmptyPickerView: list visible, empty view gone.
     */
    private void showOptionsView() {
        if (emptyPickerView.isShown()) {
            emptyPickerView.setVisibility(View.GONE);
        }

        if (!optionsList.isShown()) {
            optionsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints the bubble text and its container from theme attributes. The decoration is removed
     * before being added so repeated calls leave one registration, not several.
     */
    public void showSkipBubble() {
        Styles.setColorFilter(rootView.getContext(), skipBubbleText.getBackground(), ResAttr.hs__selectableOptionColor);
        Styles.setColorFilter(rootView.getContext(), skipBubble.getBackground(), android.R.attr.windowBackground);

        skipBubble.setVisibility(View.VISIBLE);

        recyclerView.removeItemDecoration(itemDecoration);
        initItemDecoration();
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Delegates to the adapter; ignored before initializeMessages.
     */
    public void refreshOptions() {
        if (adapter != null) {
            adapter.refreshOptions();
        }
    }

    @Override
    public void showEmptyPicker() {
        showEmptyPickerView();
    }

    @Override
    public void hidePickerClearButton() {
        if (clearButton.isShown()) {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideReplyValidationError() {
        errorText.setVisibility(View.GONE);
    }

    @Override
    public void showIndicator() {
        if (adapter != null) {
            adapter.setIndicatorVisible(true);
        }
    }

    /**
     * Returns the raw field text, untrimmed; it is empty when nothing has been typed.
     */
    @Override
    public String getReply() {
        return replyEditText.getText().toString();
    }

    /**
     * Removing the decoration drops the 80dp offset on the last row, so the list no longer leaves
     * room for the bubble.
     */
    @Override
    public void hideSkipBubble() {
        skipBubble.setVisibility(View.GONE);
        recyclerView.removeItemDecoration(itemDecoration);
    }

    @Override
    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(context, replyEditText);
    }

    @Override
    public void showCsatSubmittedToast() {
        ToastUtils.showToast(rootView, context.getResources().getString(ResString.hs__csat_submit_toast), Toast.LENGTH_SHORT);
    }

    @Override
    public void hideIndicator() {
        if (adapter != null) {
            adapter.setIndicatorVisible(false);
        }
    }

    @Override
    public void refreshAll() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to the last adapter position. For example, with 12 items it scrolls to index 11; an
     * empty list does not scroll.
     */
    @Override
    public void scrollToBottom() {
        if (adapter == null) {
            return;
        }

        int count = adapter.getItemCount();
        if (count > 0) {
            recyclerView.scrollToPosition(count - 1);
        }
    }

    @Override
    public void hideNetworkErrorFooter() {
        networkErrorFooter.setVisibility(View.GONE);
    }

    /**
     * The field text is round-tripped through one pattern and locale. A chosen date is written as
     * weekday, month name, two-digit day and year. Reopening the dialog parses that text to
     * preselect the same day. Empty or unparseable text falls back to today.
     */
    DatePickerDialog createDatePickerDialog() {
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();
                // DatePicker supplies a zero-based month, which Calendar.set expects as is.
                selectedDate.set(year, month, dayOfMonth);
                String formattedDate = DateFormats.create("EEEE, MMMM dd, yyyy", AppContext.getInstance().getLocaleProvider().getLocale())
                        .format(selectedDate.getTime());
                replyEditText.setText(formattedDate);
            }
        };
        Calendar currentDate = Calendar.getInstance();
        // A ParseException is ignored, so currentDate keeps today's date.
        try {
            String dateVal = replyEditText.getText().toString();
            if (!StringUtils.isEmpty(dateVal)) {
                currentDate.setTime(DateFormats.create("EEEE, MMMM dd, yyyy", AppContext.getInstance().getLocaleProvider().getLocale())
                        .parse(dateVal));
            }
        } catch (ParseException ignored) {
        }
        return new DatePickerDialog(rootView.getContext(), onDateSetListener, currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * <p>Releases the picker and the listener</p>
     */
    public void detach() {
        // With animation, the hide callback calls dismissPicker after the slide ends; the listener
        // is already null by then.
        hidePicker(true);
        listener = null;
    }

    public void disableSendButton() {
        sendButton.setEnabled(false);
        // The disabled opacity comes from a theme attribute, and the tint switches to its disabled
        // form.
        int disabledIconAlpha = ViewUtils.getIntForAttr(context, ResAttr.hs__reply_button_disabled_alpha);
        ViewUtils.setImageAlpha(sendButton, disabledIconAlpha);
        ViewUtils.tintSendIcon(context, sendButton.getDrawable(), false);
    }

    public void enableSendButton() {
        sendButton.setEnabled(true);
        // 255 is full opacity, restoring the icon after disableSendButton.
        ViewUtils.setImageAlpha(sendButton, 255);
        ViewUtils.tintSendIcon(context, sendButton.getDrawable(), true);
    }

    public void resetReplyBox() {
        // Clears all list padding, hides the reply box and the skip bubble. showPicker and
        // setReplyFieldState both start from this state.
        recyclerView.setPadding(0, 0, 0, 0);
        replyBox.setVisibility(View.GONE);
        hideSkipBubble();
    }

    public boolean isReplyBoxVisible() {
        return replyBox.getVisibility() == View.VISIBLE;
    }

    public boolean collapsePickerIfExpanded() {
        // Returns true only when it began collapsing an expanded sheet. It returns false when the
        // sheet is collapsed, settling or absent.
        if (bottomSheet != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else {
            return false;
        }
    }

    void dismissPicker() {
        // Removes the sheet and nulls the reference so showPicker can build a new one. The picker
        // view fields still point at the removed views.
        bottomSheet.remove();
        bottomSheet = null;
    }

    public void focusReplyEditText() {
        replyEditText.requestFocus();
    }

    /**
     * Leaves search mode. Setting empty text makes the watcher filter with an empty query, and
     * dragging is unlocked again. The picker views must already exist.
     */
    void resetPickerSearch() {
        searchEditText.setVisibility(View.GONE);
        expandedHeaderText.setVisibility(View.VISIBLE);
        searchEditText.setText("");

        backButton.setVisibility(View.GONE);
        collapseButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);

        hideKeyboard();
        bottomSheet.setDraggable(true);
    }

    protected void applyBottomPadding() {
        // Sets a fixed 12dp bottom padding (36px at density 3.0) and resets left, top and right
        // padding to zero.
        int bottomPaddingInPixels = (int) Styles.dpToPx(context, 12f);
        recyclerView.setPadding(0, 0, 0, bottomPaddingInPixels);
    }

    /**
     * Must be called once by the owner; calling it again stacks a second text watcher. The
     * keyboard's send action clicks the send button, so both paths end in onSendButtonClick.
     */
    public void setupReplyBoxListeners() {
        replyEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null)
                    listener.onTextChanged(s, start, before, count);
            }
        });

        replyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButton.performClick();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSendButtonClick();
            }
        });
    }

    public void showKeyboardForReply() {
        KeyboardUtils.showKeyboard(context, replyEditText);
    }

    private void setupPickerHeader(String pickerRootTitle) {
        // Must run after bottomSheet is built. It fills every picker view field and the behavior
        // that showPicker uses right after for the peek height.
        bottomSheetBehavior = bottomSheet.getBottomSheetBehavior();

        View sheetView = bottomSheet.getContentView();
        collapsedShadow = sheetView.findViewById(ResId.hs__picker_collapsed_shadow);
        expandedShadow = sheetView.findViewById(ResId.hs__picker_expanded_shadow);
        optionsList = sheetView.findViewById(ResId.hs__optionsList);
        optionsList.setLayoutManager(new LinearLayoutManager(sheetView.getContext(), LinearLayoutManager.VERTICAL, false));
        searchButton = sheetView.findViewById(ResId.hs__picker_action_search);
        clearButton = sheetView.findViewById(ResId.hs__picker_action_clear);
        collapseButton = sheetView.findViewById(ResId.hs__picker_action_collapse);
        backButton = sheetView.findViewById(ResId.hs__picker_action_back);
        searchEditText = sheetView.findViewById(ResId.hs__picker_header_search);
        expandedHeaderText = sheetView.findViewById(ResId.hs__expanded_picker_header_text);
        expandedHeader = sheetView.findViewById(ResId.hs__picker_expanded_header);
        collapsedHeader = sheetView.findViewById(ResId.hs__picker_collapsed_header);
        collapsedHeaderText = sheetView.findViewById(ResId.hs__collapsed_picker_header_text);
        emptyPickerView = sheetView.findViewById(ResId.hs__empty_picker_view);
        expandButton = sheetView.findViewById(ResId.hs__picker_action_expand);

        expandedHeaderText.setText(pickerRootTitle);
        collapsedHeaderText.setText(pickerRootTitle);
        // The voice-over text is a format string that embeds the title. It is set on both the
        // collapsed header and its text.
        String pickerTitleVoiceOver = rootView.getResources().getString(ResString.hs__picker_options_expand_header_voice_over, pickerRootTitle);
        collapsedHeader.setContentDescription(pickerTitleVoiceOver);
        collapsedHeaderText.setContentDescription(pickerTitleVoiceOver);

        // The expanded-header icons share one theme color; the expand icon in the collapsed header
        // uses another.
        Styles.setColorFilter(context, searchButton.getDrawable(), ResAttr.hs__expandedPickerIconColor);
        Styles.setColorFilter(context, backButton.getDrawable(), ResAttr.hs__expandedPickerIconColor);
        Styles.setColorFilter(context, collapseButton.getDrawable(), ResAttr.hs__expandedPickerIconColor);
        Styles.setColorFilter(context, clearButton.getDrawable(), ResAttr.hs__expandedPickerIconColor);
        Styles.setColorFilter(context, expandButton.getDrawable(), ResAttr.hs__collapsedPickerIconColor);
    }

    /**
     * Returns 14 on phones. On tablets it adds the large horizontal margin and the card elevation,
     * both turned from pixels into dp, to 14 + 4. The caller subtracts the result from 142 and
     * treats it as dp, so a phone gets 142 - 14 = 128dp of bottom padding.
     */
    private int computePickerMargin(boolean isTabletMode) {
        // Worked tablet case: a 48px margin plus 6px elevation at density 2.0 gives 54 / 2 + 18 =
        // 45, so the root padding becomes 142 - 45 = 97dp. The cast truncates any fraction.
        if (isTabletMode) {
            int horizontalPaddingPx = (int) rootView.getResources().getDimension(ResDimen.activity_horizontal_margin_large);
            CardView cardView = rootView.findViewById(ResId.hs__conversation_cardview_container);
            return (int) ((horizontalPaddingPx + cardView.getCardElevation()) / rootView.getResources().getDisplayMetrics().density + 14 + 4);
        } else {
            return 14;
        }
    }

    @Override
    public void setReplyFieldState(ReplyFieldState replyFieldState) {
        // A null state only restores the default input type and hint. Any non-null state hides the
        // reply box, skip bubble and keyboard, then sets the 12dp list padding; its contents are
        // not read.
        if (replyFieldState == null) {
            setDefaultInputType();
        } else {
            resetReplyBox();
            hideKeyboard();
            applyBottomPadding();
        }
    }

    @Override
    public void showNetworkErrorFooter(int newState) {
        // The footer starts with the error icon shown and the spinner hidden. Case 2 swaps in the
        // spinner and the reconnecting text. Case 1 keeps the icon with the no-internet text. Any
        // other value shows the footer with whatever text it had before.
        networkErrorFooter.setVisibility(View.VISIBLE);

        TextView networkErrorText = networkErrorFooter.findViewById(ResId.networkErrorFooterText);
        ProgressBar networkErrorProgressBar = networkErrorFooter.findViewById(ResId.networkErrorProgressBar);
        ImageView networkErrorIcon = networkErrorFooter.findViewById(ResId.networkErrorIcon);

        networkErrorIcon.setVisibility(View.VISIBLE);
        Styles.setColoredImage(context, networkErrorIcon, ResDrawable.hs__network_error, ResAttr.hs__errorTextColor);
        networkErrorProgressBar.setVisibility(View.GONE);

        Resources resources = context.getResources();

        switch (newState) {
            case 2:
                networkErrorText.setText(resources.getString(ResString.hs__network_reconnecting_error));
                networkErrorIcon.setVisibility(View.GONE);
                networkErrorProgressBar.setVisibility(View.VISIBLE);
                break;

            case 1:
                networkErrorText.setText(resources.getString(ResString.hs__no_internet_error));
                break;
        }
    }

    /**
     * The jump button's spoken description changes with the unread state, along with the
     * new-message badge.
     */
    private void showJumpButtons(boolean hasUnreadMessages) {
        jumpButtonContainer.setVisibility(View.VISIBLE);

        String voiceOverMessage;

        if (hasUnreadMessages) {
            newMessageJumpView.setVisibility(View.VISIBLE);
            voiceOverMessage = context.getString(ResString.hs__jump_button_with_new_message_voice_over);
        } else {
            newMessageJumpView.setVisibility(View.GONE);
            voiceOverMessage = context.getString(ResString.hs__jump_button_voice_over);
        }
        jumpButton.setContentDescription(voiceOverMessage);
    }

    public void setSendEnabled(boolean isSendEnabled) {
        if (isSendEnabled) {
            enableSendButton();
        } else {
            disableSendButton();
        }
    }

    @Override
    public void showReplyValidationError(int errorMessageType) {
        // Starts empty, so an unknown type shows a blank inline error or a dialog with only a
        // title.
        String errorMessage = "";
        boolean isLandscapeMode = rootView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Resources resources = context.getResources();

        // Cases 2 to 4 have separate landscape strings; case 1 uses the same string in both
        // orientations.
        switch (errorMessageType) {
            case 1:
                errorMessage = resources.getString(ResString.hs__conversation_detail_error);
                break;
            case 2:
                if (isLandscapeMode) {
                    errorMessage = resources.getString(ResString.hs__landscape_email_input_validation_error);
                } else {
                    errorMessage = resources.getString(ResString.hs__email_input_validation_error);
                }
                break;
            case 3:
                if (isLandscapeMode) {
                    errorMessage = resources.getString(ResString.hs__landscape_number_input_validation_error);
                } else {
                    errorMessage = resources.getString(ResString.hs__number_input_validation_error);
                }
                break;
            case 4:
                if (isLandscapeMode) {
                    errorMessage = resources.getString(ResString.hs__landscape_date_input_validation_error);
                } else {
                    errorMessage = resources.getString(ResString.hs__date_input_validation_error);
                }
                break;
        }

        // In landscape, a cancelable dialog replaces the inline text. errorText is not touched in
        // that branch.
        if (isLandscapeMode) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(rootView.getContext());
            alertBuilder.setTitle(resources.getString(ResString.hs__landscape_input_validation_dialog_title));
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertBuilder.create().show();
        } else {
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showPickerClearButton() {
        if (!clearButton.isShown()) {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initializeMessages(List<ConversationMessage> messages) {
        adapter = new ConversationAdapter(context, messages, listener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void appendMessages(int messageIndex, int messageCount) {
        if (adapter == null) {
            return;
        }
        adapter.notifyMessagesAdded(messageIndex, messageCount);
    }

    @Override
    public void setReply(String message) {
        replyEditText.setText(message);
        replyEditText.setSelection(replyEditText.getText().length());
    }

    @Override
    public void updatePickerOptions(List<OptionItem> options) {
        if (pickerAdapter != null) {
            showOptionsView();
            pickerAdapter.updateOptions(options);
        }
    }

    /**
     * Hiding the keyboard first keeps it from covering the view being shown.
     */
    public void setHiddenViewVisible(boolean setVisible) {
        if (setVisible) {
            hideKeyboard();
            hiddenView.setVisibility(View.VISIBLE);
        } else {
            hiddenView.setVisibility(View.GONE);
        }
    }

    @Override
    public void hidePicker(boolean isAnimated) {
        if (bottomSheetBehavior != null && bottomSheet != null) {
            if (isAnimated) {
                bottomSheetBehavior.setHideable(true);
                bottomSheet.prepareToHide();
                bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismissPicker();
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                        // Do nothing
                    }
                });
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else {
                dismissPicker();
            }

            restoreAccessibility();
            hideKeyboard();
            // Undoes the bottom padding that showPicker put on the root view.
            setViewBottomPadding(rootView, 0);
            hideSkipBubble();
        }
    }

    @Override
    public void launchAttachment(String filePath, String contentType) {
        if (UriUtils.isUri(filePath)) {
            Uri attachmentUri = Uri.parse(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(attachmentUri, contentType);
            openAttachmentIntent(intent, attachmentUri);
        } else {
            File attachmentFile = FileUtil.getFile(filePath);
            if (attachmentFile != null) {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = IntentUtil.createViewIntent(context, attachmentFile, contentType);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(attachmentFile), contentType);
                }

                openFileIntent(intent, attachmentFile);
            } else {
                showError(PlatformExceptionType.FILE_NOT_FOUND);
            }
        }
    }

    /**
     * Forwards the state as a screenshot attachment update; it is ignored when there is no
     * attachment listener.
     */
    public void setScreenshotAttached(boolean isAttached) {
        if (isAttached) {
            notifyAttachmentListener(AttachmentType.SCREENSHOT_ATTACHMENT, true);
        } else {
            notifyAttachmentListener(AttachmentType.SCREENSHOT_ATTACHMENT, false);
        }
    }

    /**
     * Converts dp to pixels (128dp at density 2.0 is 256px) and changes only the bottom padding,
     * keeping the other three sides.
     */
    private void setViewBottomPadding(View v, int dps) {
        int newBottomPadding = (int) Styles.dpToPx(context, dps);
        int leftPadding = v.getPaddingLeft();
        int rightPadding = v.getPaddingRight();
        int topPadding = v.getPaddingTop();
        v.setPadding(leftPadding, topPadding, rightPadding, newBottomPadding);
    }

    @Override
    public void showPicker(List<OptionItem> pickerOptions, String rootTitle,
                           boolean isSkipBubbleHidden, String skipBubbleTitle) {

        // A picker that is already shown is kept as is; the new options and title are ignored.
        if (bottomSheet != null) {
            return;
        }

        boolean isTabletMode = ViewUtils.isTablet(rootView.getContext());
        // Smaller picker ratio on tablets
        float ratio = isTabletMode ? .8f : 1.0f;

        final BottomSheetHelper.BottomSheetBuilder builder = new BottomSheetHelper.BottomSheetBuilder(window);
        builder.setLayout(ResLayout.hs__picker_layout);
        builder.setReferenceView(recyclerView);
        builder.setDimBackground(true);
        builder.setSizeRatio(ratio);

        bottomSheet = builder.build();

        setupPickerHeader(rootTitle);

        // The collapsed sheet peeks 142dp high. The root view gets 142 minus the margin as bottom
        // padding, for example 128dp on a phone, so the conversation stays above the sheet.
        final int targetPickerHeight = 142;
        bottomSheetBehavior.setPeekHeight((int) Styles.dpToPx(context, targetPickerHeight));

        pickerAdapter = new PickerAdapter(pickerOptions, listener);
        optionsList.setAdapter(pickerAdapter);

        Styles.setGradientBackground(collapsedShadow, ContextCompat.getColor(context, ResColor.hs__color_40000000), Color.TRANSPARENT, GradientDrawable.Orientation.BOTTOM_TOP);

        // The reply box is hidden while a picker is open; the skip bubble is then set again for
        // the picker.
        resetReplyBox();
        updateSkipBubble(isSkipBubbleHidden, skipBubbleTitle);
        hideKeyboard();

        int pickerMargin = computePickerMargin(isTabletMode);
        setViewBottomPadding(rootView, targetPickerHeight - pickerMargin);
        setupSearchListeners();
        setupPickerCallback();
        showOptionsView();
        bottomSheet.show();
    }

    private void updateSkipBubble(boolean isSkipBubbleHidden, String skipBubbleTitle) {
        // The bubble shows only when it is not hidden and its title is non-empty. Its click then
        // submits a null option.
        if (isSkipBubbleHidden || StringUtils.isEmpty(skipBubbleTitle)) {
            hideSkipBubble();
        } else {
            setSkipBubbleSubmitAction();
            skipBubbleText.setText(skipBubbleTitle);
            showSkipBubble();
        }
    }

    /**
     * A null field gives the plain chat box: visible, label hidden, default input, no skip bubble.
     * A TextReplyField is configured in full. Any other field type only gets the padding, and the
     * box's visibility is left unchanged.
     */
    private void applyReplyField(ReplyField replyField) {
        if (replyField == null) {
            applyBottomPadding();
            replyBox.setVisibility(View.VISIBLE);
            LinearLayout replyBoxLabelLayout = rootView.findViewById(ResId.replyBoxLabelLayout);
            replyBoxLabelLayout.setVisibility(View.GONE);
            replyEditText.setFocusableInTouchMode(true);
            replyEditText.setOnClickListener(null);
            setDefaultInputType();
            hideSkipBubble();
        } else {
            if (replyField instanceof TextReplyField) {
                applyReplyFieldConfig((TextReplyField) replyField);
            }
            applyBottomPadding();
        }
    }

    private void applyReplyFieldConfig(TextReplyField replyField) {
        // Each call clears focusability and click handling that a previous date field may have
        // set.
        replyEditText.setFocusableInTouchMode(true);
        replyEditText.setOnClickListener(null);
        if (!TextUtils.isEmpty(replyField.label)) {
            LinearLayout replyBoxLabelLayout = rootView.findViewById(ResId.replyBoxLabelLayout);
            replyBoxLabelLayout.setVisibility(View.VISIBLE);
            TextView replyBoxLabel = replyBox.findViewById(ResId.replyFieldLabel);
            replyBoxLabel.setText(replyField.label);
        } else {
            rootView.findViewById(ResId.replyBoxLabelLayout).setVisibility(View.GONE);
        }

        // A null or empty placeholder gives an empty hint.
        String replyBoxHint = TextUtils.isEmpty(replyField.placeholder) ? "" : replyField.placeholder;
        replyEditText.setHint(replyBoxHint);

        int inputType;
        switch (replyField.inputType) {
            case TextReplyField.EMAIL:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case TextReplyField.NUMBER:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case TextReplyField.DATE:
                // A date field takes no typing: the keyboard is hidden, touch focus is off, and a
                // tap opens the date dialog, which fills the text.
                hideKeyboard();
                replyEditText.setFocusableInTouchMode(false);
                replyEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createDatePickerDialog().show();
                    }
                });
                inputType = InputType.TYPE_NULL;
                break;
            case 1:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            // setDefaultInputType replaces the placeholder hint with the chat hint. Its input type
            // is then overwritten below with the multi-line flag alone.
            default:
                setDefaultInputType();
                inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
        }

        replyEditText.setInputType(inputType);

        // A skip bubble appears only for optional fields that have a skip label; required fields
        // never get one.
        if (replyField.required || TextUtils.isEmpty(replyField.skipLabel)) {
            hideSkipBubble();
        } else {
            setSkipBubbleOpenAction();
            skipBubbleText.setText(replyField.skipLabel);
            showSkipBubble();
        }

        replyBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateMessages(int messageIndex, int messageCount) {
        if (adapter == null) {
            return;
        }

        // A range covering every message triggers a full refresh. For example, index 0 with count
        // 10 on a 10-message adapter refreshes everything, while index 3 with count 2 updates only
        // that range.
        if (messageIndex == 0 && messageCount == adapter.getMessageCount()) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyMessagesUpdated(messageIndex, messageCount);
        }
    }

    public void setReplyField(boolean hasReplyField, final ReplyField replyField) {
        // When hasReplyField is true but the field is null, the plain chat box is shown.
        if (hasReplyField) {
            applyReplyField(replyField);
        } else {
            resetReplyBox();
        }
    }

    private void openAttachmentIntent(Intent intent, Uri attachmentUri) {
        // Checking resolveActivity first avoids ActivityNotFoundException. The fallback opener is
        // used only when its API is a SupportApi; otherwise an error toast is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else if (AppContext.getInstance().getFallbackOpener().isAvailable()) {
            AbstractApi handler = AppContext.getInstance().getFallbackOpener().getApi();
            if (handler instanceof SupportApi) {
                ((SupportApi) handler).openAttachment(attachmentUri);
            } else {
                showError(PlatformExceptionType.NO_APPS_FOR_OPENING_ATTACHMENT);
            }
        } else {
            showError(PlatformExceptionType.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    private void openFileIntent(Intent intent, File attachmentFile) {
        // Same resolution order as for URIs, but the fallback opener receives the File directly.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else if (AppContext.getInstance().getFallbackOpener().isAvailable()) {
            AppContext.getInstance().getFallbackOpener().openFile(attachmentFile);
        } else {
            showError(PlatformExceptionType.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    @Override
    public void launchFile(String filePath, String contentType) {
        File attachmentFile = FileUtil.getFile(filePath);
        if (attachmentFile != null) {
            Intent intent = IntentUtil.createViewIntent(context, attachmentFile, contentType);
            openFileIntent(intent, attachmentFile);
        } else {
            showError(PlatformExceptionType.FILE_NOT_FOUND);
        }
    }

    public void showError(ExceptionType error) {
        // Every failure on this screen is reported as a toast anchored to the root view.
        ToastUtils.showErrorToast(error, rootView);
    }

    @Override
    public void openUrl(String url) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        if (webIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(webIntent);
        } else {
            showError(PlatformExceptionType.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    public void setOptionsState(OptionsState optionsState) {
        // Any state other than NONE hides the keyboard. Before initializeMessages, the call is
        // ignored and the keyboard is left alone.
        if (adapter != null) {
            if (optionsState != OptionsState.NONE) {
                hideKeyboard();
            }
            adapter.setOptionsState(optionsState);
        }
    }

    public void updateOptionsMessage(OptionsMessage optionsMsg) {
        if (adapter != null) {
            adapter.updateOptionsMessage(optionsMsg);
        }
    }

    @Override
    public void updateFlags(Map<String, Boolean> flags) {
        listener.updateFlags(flags);
    }

    @Override
    public void dispatchEvent() {
        if (listener != null) {
            listener.onEvent();
        }
    }

    /**
     * The unread flag is only read when the buttons are being shown.
     */
    public void setJumpButtonVisible(boolean isVisible, boolean hasUnreadMessages) {
        if (isVisible) {
            showJumpButtons(hasUnreadMessages);
        } else {
            hideJumpButtons();
        }
    }

    private void notifyAttachmentListener(AttachmentType attachmentType, boolean isAttached) {
        if (attachmentListener != null) {
            attachmentListener.updateAttachment(attachmentType, isAttached);
        }
    }
}
