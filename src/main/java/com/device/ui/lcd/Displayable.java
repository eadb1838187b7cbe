package com.device.ui.lcd;

/**
 * 可以显示在 Display 上的对象。
 */
public abstract class Displayable {
}
