package sdk.core.common.exception;

/** A kind of failure the conversation reports to the user. */
public interface ExceptionType {
}
