/*
 * Receives each stage of one reader command from CommandExecutor: the sent notice, progress codes,
 * success, suspension, error or timeout, each tagged with its Command.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

interface CommandCallback {
    void onSuspended(Command command);

    /**
     * response is the reply payload for status-word errors and null for every other error
     * CommandExecutor reports.
     */
    void onError(Command command, ErrorCode errorCode, String message, byte[] response);

    void onProgress(Command command, ProgressMessage message, String messageHex);

    void onCommandSent(Command command, String commandHex);

    void onSuccess(Command command, byte[] response);

    void onTimeout(Command command, String message);
}
