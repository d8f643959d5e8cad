// Nokia UI API 的替代实现：直接像素绘图接口（只含游戏调用的成员）
package com.nokia.mid.ui;

public interface DirectGraphics
{
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
