/*
 * Stand-in for the phone maker's full-screen canvas, written for this project because no
 * registry serves that API: a Canvas that takes the whole screen, with no soft key area.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike the phone maker's FullCanvas, this stub does not override addCommand, so adding a command
 * does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
