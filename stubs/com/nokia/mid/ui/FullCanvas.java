/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: a Canvas
 * shown in full-screen mode, the only part of FullCanvas that the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas rejects addCommand with IllegalStateException, but this stub does not.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
