/*
 * Stand-in for the Nokia UI API's FullCanvas, which is device code that no registry serves: a
 * Canvas that takes the whole screen, with nothing more than the game uses of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
