/*
 * Mutable holder of a zero-based column x and row y, as produced by ExcelUtils.pos2Point. toString
 * prints "(x,y)".
 */
package kd.epm.eb.common.utils;

/**
 * 单元格坐标：x 列号，y 行号（均从0开始）
 */
public class Point {

    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
