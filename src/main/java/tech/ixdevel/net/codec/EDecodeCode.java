/*
 * Outcome of decoding one header: success, wait for more bytes, or bad input.
 */
package tech.ixdevel.net.codec;

public enum EDecodeCode {
    DECODE_RETCODE_SUCCESS,
    /**数据不足，等待后续数据**/
    DECODE_RETCODE_NOT_ENOUGH_LEN,
    DECODE_RETCODE_ILLEGAL,
}
