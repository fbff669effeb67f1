/*
 * Error codes that BaseMessageSendListener.onFail receives when a send goes wrong.
 */
package tech.ixdevel.sdk.client;

public enum ELemonErrorCode {
    /**消息发送失败**/
    E_LEMON_ERROR_SEND_MESSAGE_FAILED,
    /**消息回执超时**/
    E_LEMON_ERROR_MESSAGE_TIMEOUT,
}
