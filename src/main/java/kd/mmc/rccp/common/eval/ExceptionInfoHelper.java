package kd.mmc.rccp.common.eval;

import kd.bos.util.StringUtils;
import kd.mmc.rccp.common.entity.ExceptionConfig;

/**
 * 异常信息工具
 */
public class ExceptionInfoHelper {

    private static final String SEPARATOR = ";";

    /**
     * The configured text of the code, or the code itself where the config has none.
     */
    public static String getExceptionMessage(ExceptionConfig exceptionConfig, String code) {
        String message = exceptionConfig.getMessage(code);
        return message != null ? message : code;
    }

    /**
     * The message followed by the code's text, joined by a semicolon; an empty message gives the
     * text alone.
     */
    public static String appendExceptionMessage(ExceptionConfig exceptionConfig, String message, String code) {
        String codeMessage = getExceptionMessage(exceptionConfig, code);
        return StringUtils.isEmpty(message) ? codeMessage : message + SEPARATOR + codeMessage;
    }
}
