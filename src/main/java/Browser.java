/*
 * MIDlet entry point: the first startApp builds the AppController with this MIDlet, and later
 * calls go to showDisplay. showDisplay binds the display and midlet into Code's statics and
 * returns early after a pause. Otherwise it initializes Code and launches the root task once,
 * guarded by the static started flag that destroyApp clears.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet implements HandlerUIIFace {
	private static boolean started;
    
    private boolean paused;
    public static AppController controller;


    protected void destroyApp(boolean unconditional) {
    	started = false;
    }

    protected void pauseApp() {
    	paused = true;
    }
    
    public void onHandlerIdle() {
    }

    public void showDisplay() {
        Code.display = Display.getDisplay(this);
        Code.midlet = this;
        Code.setColorCount(Code.display.numColors());
        if (paused) {
            paused = false;
            return;
        }


        if (started)
            return;
        started = true;
        Code.initialize();

        new Code(Code.rootTask(), Code.MAIN_TASK).launch();
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

	public void startApp() {
    	if(controller == null) controller = new AppController(this);
    	else showDisplay();
	}
}
