/*
 * Plain data holder for one GPI level change: which input port changed, its new level and whether
 * the edge was rising or falling. Nothing is validated, so callers must keep the values in the
 * documented ranges.
 */
package com.melrero.device.reader.gpio;

/**
 * GPI 电平变化信息
 */
public class LogGpiInfo {
    /**
     * 端口号, 从0开始
     */
    private int index;
    /**
     * 电平 0/1
     */
    private int level;
    /**
     * 1 上升沿, 0 下降沿
     */
    private int risingFalling;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRisingFalling() {
        return risingFalling;
    }

    public void setRisingFalling(int risingFalling) {
        this.risingFalling = risingFalling;
    }
}
