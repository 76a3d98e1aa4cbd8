package jdev;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import billing.Billing;

/**
 * Offers the purchase that unlocks every stage. A paid answer stores progress 3, which
 * GameEngine reads as everything free, and returns to the screen that was current; an unpaid
 * answer or cancel shows an alert first and sets alertShown, and the gate then ends the game.
 */
public class PaymentForm extends Form implements CommandListener {

    static boolean unlocked;
    static boolean alertShown;
    static boolean isAllFree;
    static boolean approved;

    private Display display;
    private Displayable previous;
    private Command okCommand;

    public PaymentForm(Display display) {
        super("購買");
        this.display = display;
        // The gate may show a second form before the first one is current; both return to the
        // screen behind the first.
        Displayable current = display.getCurrent();
        previous = current instanceof PaymentForm ? ((PaymentForm) current).previous : current;
        append(new StringItem("", "購買後可進入全部關卡。確定購買嗎?"));
        okCommand = new Command("確定", 6, 1);
        addCommand(okCommand);
        addCommand(new Command("取消", 3, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable d) {
        if (command == okCommand && Billing.charge()) {
            RecordManager records = new RecordManager();
            records.writeRecord(1, 3);
            records.closeStore();
            isAllFree = true;
            approved = true;
            display.setCurrent(previous);
            return;
        }
        alertShown = true;
        Alert alert = new Alert("購買", "未購買,遊戲結束。", null, AlertType.INFO);
        alert.setTimeout(2000);
        display.setCurrent(alert, previous);
    }
}
