/*
 * Converts between spreadsheet cell references such as "B3" and zero-based column/row coordinates
 * held in Point, in both directions.
 */
package kd.epm.eb.common.utils;

/**
 * Excel 单元格位置（如 "B3"）与坐标的转换，坐标从0开始
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    public static Point pos2Point(String pos) {
        if (pos == null || pos.isEmpty()) {
            return null;
        }
        String text = pos.trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
            // Letters form a base-26 number with no zero digit: "AB" gives 1*26+2 = 28, which
            // becomes x = 27.
            col = col * 26 + (text.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == text.length()) {
            return null;
        }
        int row;
        try {
            row = Integer.parseInt(text.substring(i));
        } catch (NumberFormatException e) {
            return null;
        }
        return new Point(col - 1, row - 1);
    }

    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        int n = x + 1;
        while (n > 0) {
            // Subtracting 1 before each digit makes up for the missing zero. For x = 27, n = 28
            // gives rem 1 ('B'), then n = 1 gives rem 0 ('A'), so the result is "AB".
            int rem = (n - 1) % 26;
            col.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return col.toString() + (y + 1);
    }
}
