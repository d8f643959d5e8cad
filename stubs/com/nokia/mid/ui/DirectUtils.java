// Nokia UI API 的替代实现：在 MicroEmulator 的 Graphics 上完成 DirectGraphics 的绘图
// 像素格式：444（0RGB）和 4444（ARGB），翻转 8192 为水平翻转
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new Direct(graphics);
    }

    private static final class Direct implements DirectGraphics
    {
        private final Graphics graphics;
        // MicroEmulator 的 Graphics 都画在一张可变图像上（DisplayGraphics.getImage）
        private final Image image;

        Direct(Graphics graphics)
        {
            this.graphics = graphics;
            Image target = null;
            try
            {
                target = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
            }
            catch (Exception e)
            {
            }
            image = target;
        }

        private boolean readImage(int[] rgb, int x, int y, int width, int height)
        {
            if (image == null)
            {
                return false;
            }
            image.getRGB(rgb, 0, width, x, y, width, height);
            return true;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                int height, int manipulation, int format)
        {
            // 只画剪裁区内的部分
            int left = Math.max(x, graphics.getClipX());
            int top = Math.max(y, graphics.getClipY());
            int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
            int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
            if (right <= left || bottom <= top)
            {
                return;
            }
            int w = right - left;
            int[] rgb = new int[w * (bottom - top)];
            boolean blend = transparency && format == 4444 && readImage(rgb, left, top, w, bottom - top);
            for (int row = top; row < bottom; row++)
            {
                for (int col = left; col < right; col++)
                {
                    // Only the horizontal flip (8192) is honoured; the Nokia API also accepts a
                    // vertical flip and rotations here, which this stub ignores.
                    int source = (manipulation & 8192) != 0 ? x + width - 1 - col : col - x;
                    int pixel = pixels[offset + (row - y) * scanlength + source];
                    int alpha = blend ? pixel >> 12 & 0xf : 15;
                    int target = (row - top) * w + col - left;
                    int color = (pixel >> 8 & 0xf) * 0x110000 | (pixel >> 4 & 0xf) * 0x1100 | (pixel & 0xf) * 0x11;
                    int under = rgb[target];
                    rgb[target] = 0xff000000 | ((color & 0xff00ff) * alpha + (under & 0xff00ff) * (15 - alpha)) / 15 & 0xff00ff
                            | ((color & 0xff00) * alpha + (under & 0xff00) * (15 - alpha)) / 15 & 0xff00;
                }
            }
            graphics.drawRGB(rgb, 0, w, left, top, w, bottom - top, false);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
        {
            int[] rgb = new int[width * height];
            readImage(rgb, x, y, width, height);
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    int pixel = rgb[row * width + col];
                    // Any format is written as 444 with the alpha left zero, whereas the Nokia
                    // call converts to the requested format.
                    pixels[offset + row * scanlength + col] = (short) ((pixel >> 12 & 0xf00) | (pixel >> 8 & 0xf0)
                            | (pixel >> 4 & 0xf));
                }
            }
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
        {
            int color = graphics.getColor();
            graphics.setColor(argbColor & 0xffffff);
            // A fan of triangles from the first vertex fills only convex polygons correctly; the
            // Nokia call fills concave ones too.
            for (int i = 1; i < nPoints - 1; i++)
            {
                graphics.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                        xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
            }
            graphics.setColor(color);
        }
    }
}
