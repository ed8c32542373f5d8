/*
 * Defines a retain and release pair for objects whose lifetime is managed by reference counting.
 */
package com.bytedance.cloudgame.realx.base;

public interface RefCounted {
    void release();

    void retain();
}
