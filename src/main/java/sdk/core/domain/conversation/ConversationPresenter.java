/*
 * Drives the support conversation between its renderer and the support service. attach hands the
 * renderer the message list, onEvent loads the whole conversation, and show replaces or extends
 * the list and keeps the last message as the pending question. Answers arrive through the listener
 * callbacks; send appends them and post sends them. call runs every request off the main thread
 * and keeps its disposable, so detach cancels it. The callbacks expect an attached renderer and,
 * for answers, a pending question.
 */
package sdk.core.domain.conversation;

import android.util.Patterns;
import android.view.View;

import com.helpshift.support.view.ConversationListener;
import com.helpshift.util.AppContext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import flipboard.service.FlipboardManager;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import sdk.core.common.StringUtils;
import sdk.core.common.util.DateFormats;
import sdk.core.domain.conversation.message.ConversationMessage;
import sdk.core.domain.conversation.message.OptionsMessage;
import sdk.core.domain.conversation.message.OptionsState;
import sdk.core.domain.conversation.message.input.ReplyFieldState;
import sdk.core.domain.conversation.message.input.TextReplyField;
import sdk.core.domain.options.OptionItem;

/**
 * The conversation's logic: holds its messages, answers the pending question (a typed reply
 * field or an options question) with what the user types, picks or skips, sends it to the
 * support service and shows the service's next messages on the {@link ConversationRenderer}.
 */
public class ConversationPresenter implements ConversationListener {
    /** How a date reply is written in the reply box. */
    public static final String DATE_PATTERN = "EEEE, MMMM dd, yyyy";
    /** The service's flag for a conversation that takes no more replies. */
    static final String FLAG_ENDED = "ended";
    /**
     * Each failed request waits 5 seconds and then runs again. A run that fails again schedules
     * another wait, with no limit on the number of tries.
     */
    public static final long RETRY_DELAY_MS = 5000;

    private final View screen;
    /**
     * The same list goes to the renderer in attach. It is changed in place, and the renderer is
     * told which range changed.
     */
    private final List<ConversationMessage> messages = new ArrayList<>();
    private ConversationRenderer renderer;
    /** The last message, while it is a question waiting for its answer. */
    private ConversationMessage question;
    /**
     * Holds whichever is pending, the request or its retry timer, so one dispose cancels either.
     */
    private Disposable request;

    /** @param screen the views hidden from accessibility while the picker sheet is expanded */
    public ConversationPresenter(View screen) {
        this.screen = screen;
    }

    public void attach(ConversationRenderer renderer) {
        this.renderer = renderer;
        renderer.initializeMessages(messages);
    }

    public void detach() {
        if (request != null) {
            request.dispose();
        }
        // After detach the callbacks have no renderer, so none may arrive until attach runs again.
        renderer = null;
    }

    @Override
    public void onEvent() {
        // Loads the whole conversation (all is true) and, after a failure, retries by calling
        // onEvent again.
        call(FlipboardManager.getInstance().getApi().getService().getSupportConversation(), true, this::onEvent);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        renderer.setSendEnabled(!StringUtils.isEmpty(s.toString()));
    }

    @Override
    public void onSendButtonClick() {
        String reply = renderer.getReply().trim();
        int error = validate(reply, question.input.inputType);
        if (error != 0) {
            renderer.showReplyValidationError(error);
            return;
        }
        renderer.hideReplyValidationError();
        renderer.setReply("");
        // Clears the field and marks it answered before posting; the next show sets the field up
        // again from the service's answer.
        renderer.setReplyFieldState(ReplyFieldState.ANSWERED);
        send(new SupportReply(reply, null, false));
    }

    @Override
    public void onSkipClicked() {
        renderer.setReply("");
        renderer.setReplyFieldState(ReplyFieldState.ANSWERED);
        // A skip sends the field's skip label as the text and passes true as the third argument,
        // unlike a typed answer.
        send(new SupportReply(question.input.skipLabel, null, true));
    }

    @Override
    public void onOptionPicked(OptionItem option, boolean isSkip) {
        // Valid only while the pending question is an OptionsMessage; show opens the picker only
        // for that case.
        OptionsMessage options = (OptionsMessage) question;
        renderer.setOptionsState(OptionsState.NONE);
        renderer.hidePicker(true);
        // A picked option sends its title and its id; a skip sends the skip label with no id.
        send(isSkip ? new SupportReply(options.skipLabel, null, true) : new SupportReply(option.title, option.id, false));
    }

    @Override
    public void filterOptions(String query) {
        // Matches substrings case-insensitively under Locale.ROOT. An empty or blank query matches
        // every option, since every title contains the empty string.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<OptionItem> found = new ArrayList<>();
        for (OptionItem option : ((OptionsMessage) question).options) {
            if (option.title.toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(option);
            }
        }
        // The clear button follows the raw query, so a query of spaces shows it even though every
        // option matches.
        if (query.isEmpty()) {
            renderer.hidePickerClearButton();
        } else {
            renderer.showPickerClearButton();
        }
        if (found.isEmpty()) {
            renderer.showEmptyPicker();
        } else {
            renderer.updatePickerOptions(found);
        }
    }

    @Override
    public void onMessageClicked(ConversationMessage message) {
        if (ConversationMessage.LINK.equals(message.type)) {
            renderer.openUrl(message.url);
        } else {
            renderer.launchAttachment(message.url, message.contentType);
        }
    }

    @Override
    public void updateAccessibility(int importantForAccessibility) {
        screen.setImportantForAccessibility(importantForAccessibility);
    }

    @Override
    public void resetAccessibility() {
        screen.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    @Override
    public void updateFlags(Map<String, Boolean> flags) {
        // A missing flag and a false flag both give false; Boolean.TRUE.equals also accepts the
        // null that Map.get returns for a missing key.
        renderer.setHiddenViewVisible(Boolean.TRUE.equals(flags.get(FLAG_ENDED)));
    }

    /**
     * 0 when the reply suits the field's input kind, else the error to show: 1 = empty,
     * 2 = not an email address, 3 = not a number, 4 = not a date in {@link #DATE_PATTERN}.
     */
    static int validate(String reply, int inputType) {
        // onSendButtonClick trims the reply first, so a reply of only blanks also returns 1 here.
        if (reply.isEmpty()) {
            return 1;
        }
        try {
            switch (inputType) {
                case TextReplyField.EMAIL:
                    return Patterns.EMAIL_ADDRESS.matcher(reply).matches() ? 0 : 2;
                case TextReplyField.NUMBER:
                    // BigDecimal accepts signs, decimals and exponents, so "-1.5" and "1e3" pass
                    // while "12a" fails and returns 3.
                    new BigDecimal(reply);
                    return 0;
                case TextReplyField.DATE:
                    // The pattern is read in the locale that the app context reports, so day and
                    // month names must be written in that language.
                    DateFormats.create(DATE_PATTERN, AppContext.getInstance().getLocaleProvider().getLocale()).parse(reply);
                    return 0;
                default:
                    return 0;
            }
        } catch (NumberFormatException e) {
            return 3;
        } catch (ParseException e) {
            return 4;
        }
    }

    /** Shows the user's answer at once, then sends it; the service answers with what comes next. */
    private void send(SupportReply reply) {
        // With 6 messages the answer goes in at index 6, and appendMessages(6, 1) draws just that
        // row.
        messages.add(new ConversationMessage(reply.body));
        renderer.appendMessages(messages.size() - 1, 1);
        renderer.scrollToBottom();
        post(reply);
    }

    private void post(SupportReply reply) {
        renderer.showIndicator();
        // A retry runs post again rather than send, so the answer is not appended a second time.
        call(FlipboardManager.getInstance().getApi().getService().sendSupportReply(reply), false, () -> post(reply));
    }

    /** Runs a request; a failure shows the network footer and tries again after a while. */
    private void call(Single<SupportConversation> single, boolean all, Runnable again) {
        request = single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(answer -> show(answer, all), error -> {
                    renderer.hideIndicator();
                    // The footer is shown with 1 on failure and switched to 2 just before the
                    // retry starts.
                    renderer.showNetworkErrorFooter(1);
                    request = Completable.timer(RETRY_DELAY_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                renderer.showNetworkErrorFooter(2);
                                again.run();
                            });
                });
    }

    /** Shows the whole conversation ({@code all}) or the new messages, then asks the pending question. */
    private void show(SupportConversation answer, boolean all) {
        renderer.hideIndicator();
        renderer.hideNetworkErrorFooter();
        // Appending starts at the old size: 4 messages plus 2 new ones give appendMessages(4, 2).
        // A full load starts over at 0 and redraws everything.
        int start = all ? 0 : messages.size();
        if (all) {
            messages.clear();
        }
        messages.addAll(answer.messages);
        if (all) {
            renderer.refreshAll();
        } else {
            renderer.appendMessages(start, answer.messages.size());
        }
        renderer.scrollToBottom();
        renderer.updateFlags(answer.flags);

        ConversationMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        // Only a question that is the very last message stays pending; any later message clears
        // it.
        question = last != null && last.isQuestion() ? last : null;
        if (question instanceof OptionsMessage) {
            OptionsMessage options = (OptionsMessage) question;
            renderer.setOptionsState(OptionsState.PICKER);
            // The third argument tells the picker whether the skip label is blank.
            renderer.showPicker(options.options, options.body, StringUtils.isEmpty(options.skipLabel), options.skipLabel);
        } else {
            renderer.setReplyField(question != null, question == null ? null : question.input);
            renderer.setSendEnabled(!StringUtils.isEmpty(renderer.getReply()));
        }
    }
}
