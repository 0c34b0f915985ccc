/**
 * The calls that AppController makes on the MIDlet.
 */
public interface HandlerUIIFace {
    public void showDisplay();
    public void onHandlerIdle();
    public void exit();
}
