/*
 * A Serializable value object for a soft-keyboard event: its phase (start, change or finish), the
 * current text, and a few flags. The constructors set only the type and, optionally, the text;
 * callers set the remaining public fields directly.
 */
package com.torvizo.wkhelper.common;

import java.io.Serializable;

public class ImeEvent implements Serializable {
    public enum ImeEventType {
        /**
         * 软键盘弹出
         */
        IME_START_INPUT,
        /**
         * 软键盘变化
         */
        IME_INPUT_CHANGE,
        /**
         * 软键盘关闭
         */
        IME_FINISH_INPUT,
    }

    /**
     * Both constructors assign this, so it is null only when null is passed in.
     */
    public ImeEventType type = null;
    public String text = "";
    /**
     * 是否 protocol 模式的事件，默认false
     */
    public boolean isProtocolJar = false;

    /**
     * 默认false
     */
    public boolean isFinished = false;

    /**
     * 默认 false
     */
    public boolean isVisible = false;
    /**
     * Ime Version
     */
    public int version = 0;

    public ImeEvent(ImeEventType type) {
        this.type = type;
    }

    /**
     * text is stored as given, so passing null replaces the "" default with null.
     */
    public ImeEvent(ImeEventType type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public String toString() {
        // isFinished and isVisible are not included in this text.
        return "ImeEvent{" +
                "status=" + type +
                ", text='" + text + '\'' +
                ", isProtocolJar=" + isProtocolJar +
                ", version=" + version +
                '}';
    }
}
