/**
 * The MIDlet as its AppController sees it: showing the display, an idle hook, and exit.
 */
public interface HandlerUIIFace {
    public void showDisplay();
    public void onHandlerIdle();
    public void exit();
}
