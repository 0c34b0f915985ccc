import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the display when the MIDlet starts, and takes the commands of the program's screens to
 * the MIDlet: Exit ends it.
 */
public final class AppController implements CommandListener {
    private final HandlerUIIFace handler;

    public AppController(HandlerUIIFace handler) {
        this.handler = handler;
        // The display is shown on construction, so every new controller shows it again.
        handler.showDisplay();
    }

    public void commandAction(Command command, Displayable screen) {
        // A command of any other type does nothing.
        if (command.getCommandType() == Command.EXIT) {
            handler.exit();
        }
    }
}
