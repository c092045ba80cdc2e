/*
 * Looks up exception text by code in a map kept as passed; an unknown code gives null.
 */
package kd.mmc.rccp.common.entity;

import java.util.Map;

/**
 * 异常配置：异常编码（RCCP1 至 RCCP20）对应的异常信息
 */
public class ExceptionConfig {

    private final Map<String, String> messages;

    public ExceptionConfig(Map<String, String> messages) {
        this.messages = messages;
    }

    public String getMessage(String code) {
        return messages.get(code);
    }
}
