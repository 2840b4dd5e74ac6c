/*
 * Device-side failure kinds, usable wherever an ExceptionType is expected.
 */
package sdk.core.common.exception;

/** Failures of the device: a missing file, or no app to open something. */
public enum PlatformExceptionType implements ExceptionType {
    FILE_NOT_FOUND,
    NO_APPS_FOR_OPENING_ATTACHMENT
}
