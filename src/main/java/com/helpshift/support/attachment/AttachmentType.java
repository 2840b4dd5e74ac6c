/*
 * Kinds of reply attachment; a screenshot is the only one.
 */
package com.helpshift.support.attachment;

public enum AttachmentType {
    SCREENSHOT_ATTACHMENT
}
