/*
 * MIDlet entry point that builds the game canvas once and forwards the start and pause lifecycle
 * calls to that canvas.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	static long buildStamp = 21737324L;
	static cMIDlet instance;
	static XiiiGameCanvas gameCanvas;
	
	public cMIDlet()
	{
		cMIDlet.instance = this;
		cMIDlet.gameCanvas = new XiiiGameCanvas();
	}

	public void startApp()
	{
		cMIDlet.gameCanvas.resume();
	}

	public void pauseApp()
	{
		cMIDlet.gameCanvas.pause();
	}

	public void destroyApp(final boolean unconditional)
	{
		this.notifyDestroyed();
	}

}
