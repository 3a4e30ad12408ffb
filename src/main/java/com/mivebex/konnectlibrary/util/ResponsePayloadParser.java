package com.mivebex.konnectlibrary.util;

import com.mivebex.konnectlibrary.bean.KonnectRSPCommand;

import java.nio.charset.StandardCharsets;

/**
 * Turns the payload of a reply into the value that the request waiting for it returns.
 */
public abstract class ResponsePayloadParser {

    /**
     * The version query (COMMAND_DOWNLOAD_DATA_MCU or _DSP) answers with the version as text.
     */
    private static final ResponsePayloadParser TEXT = new ResponsePayloadParser() {
        @Override
        public Object parse(KonnectRSPCommand command) {
            byte[] payload = command.getPayload();
            return payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
        }
    };

    /**
     * Null when no parser knows the command.
     */
    public static ResponsePayloadParser findParser(byte commandId) {
        if (commandId == KonnectRSPCommand.COMMAND_DOWNLOAD_DATA_MCU
                || commandId == KonnectRSPCommand.COMMAND_DOWNLOAD_DATA_DSP) {
            return TEXT;
        }
        return null;
    }

    public abstract Object parse(KonnectRSPCommand command);
}
