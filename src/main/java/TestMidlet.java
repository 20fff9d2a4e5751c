/*
 * Runs the image scaling test: on start it shows the scaling canvas, and the canvas's help command
 * switches to a help form. From the form, the back command returns to the canvas and the exit
 * command ends the app. The display is fetched only in startApp, so screen switching works only
 * after the platform has called startApp.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class TestMidlet extends MIDlet implements CommandListener {

    private Display display;
    private ImageScaleCanvas canvas;
    private Form form;      // ajutor
    private Command exitCommand, backCommand;


    public TestMidlet() {
        initCommands();
       // Commands must exist before initCanvas runs, because initForm attaches exitCommand and
       // backCommand to the form.
       initCanvas();
    }

    private void initCanvas() {
        canvas = new ImageScaleCanvas(this);

        initForm();
    }

    private void initCommands() {
        exitCommand = new Command("Iesire", Command.EXIT, 1);
        backCommand = new Command("Inapoi", Command.BACK, 1);

        
    }

    public void startApp() {
        // This is the only place display is assigned; showHelp and showCanvas rely on it.
        display = Display.getDisplay(this);
        display.setCurrent(canvas);

        canvas.repaint();

    }



    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

   
    private void initForm() {
        form = new Form("Ajutor");
        form.append("1-marire,\n3-micsorare\n*-imagine\n#-mica/mare\n\n" +
                "Se schimba cu * respectiv # tipul de imagine(jpg / png) respectiv " +
                "dimensiunea(mica/mare) si apoi " +
                "se mareste de la minim la maxim si se noteaza valorile din paranteza pentru fiecare test " +
                "(in total 4 teste). \nE-mail: user@mail.example");
        form.addCommand(exitCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    private void showCanvas(){
        this.display.setCurrent(canvas);
        // Repainting redraws the canvas with its current image and timings after the help form is
        // closed.
        canvas.repaint();
    }

    public final void showHelp(){
        this.display.setCurrent(form);
    }
    
    /**
     * Only the help form routes its commands here; the canvas handles its own exit and help
     * commands.
     */
    public void commandAction(Command cmd, Displayable dis) {
        if (cmd == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
            return;
        }
       if (cmd == backCommand){
           this.showCanvas();
           return;
       }
       
    }
}
