/*
 * Error codes carried by KDException, whose message starts with the code's name.
 */
package kd.bos.exception;

/**
 * 错误码
 */
public enum BosErrorCode {
    bosId
}
