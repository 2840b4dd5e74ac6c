/*
 * Callback the reply UI uses to report attachment changes, by kind.
 */
package com.helpshift.support.attachment;

/** Told when an attachment is added to or removed from the reply. */
public interface AttachmentListener {
    void updateAttachment(AttachmentType type, boolean isAttached);
}
