// Nokia UI API 的替代实现：全屏画布，基于 MicroEmulator 的 MIDP 2.0 Canvas
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here; Nokia's FullCanvas throws IllegalStateException on addCommand.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
