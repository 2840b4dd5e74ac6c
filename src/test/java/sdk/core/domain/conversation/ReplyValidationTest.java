/*
 * Checks the code ConversationPresenter.validate returns for replies under each input kind, 0
 * meaning accepted.
 */
package sdk.core.domain.conversation;

import static org.junit.Assert.assertEquals;

import com.helpshift.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import sdk.core.common.util.DateFormats;
import sdk.core.domain.conversation.message.input.TextReplyField;

@RunWith(RobolectricTestRunner.class)
public class ReplyValidationTest {
    @Test
    public void replyIsCheckedByItsFieldsInputKind() {
        assertEquals(1, ConversationPresenter.validate("", 1));
        assertEquals(0, ConversationPresenter.validate("any words", 1));
        assertEquals(2, ConversationPresenter.validate("sam@example", TextReplyField.EMAIL));
        assertEquals(0, ConversationPresenter.validate("-12.5", TextReplyField.NUMBER));
        // A comma decimal and "NaN" are refused, though Java's Double.parseDouble accepts "NaN"; a
        // leading minus and a decimal point pass.
        assertEquals(3, ConversationPresenter.validate("12,5", TextReplyField.NUMBER));
        assertEquals(3, ConversationPresenter.validate("NaN", TextReplyField.NUMBER));
        // Today's date, formatted with DATE_PATTERN in the locale the app reports.
        String date = DateFormats.create(ConversationPresenter.DATE_PATTERN,
                AppContext.getInstance().getLocaleProvider().getLocale()).format(new Date());
        assertEquals(0, ConversationPresenter.validate(date, TextReplyField.DATE));
        assertEquals(4, ConversationPresenter.validate("next week", TextReplyField.DATE));
    }
}
