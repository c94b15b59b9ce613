// Stand-in for the phone's full-screen canvas of the Nokia UI API, which no registry serves:
// a MIDP Canvas that asks the emulator for the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
