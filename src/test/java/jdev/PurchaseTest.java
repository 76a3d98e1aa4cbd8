package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.Billing;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * Opens its own RecordManager for each read and closes the store before handing back record 1.
     */
    static int progress() {
        RecordManager records = new RecordManager();
        int value = records.readRecord(1);
        records.closeStore();
        return value;
    }

    @Test
    public void a_cancelEndsTheStoryGameAtTheTitle() throws Exception {
        Player.toTitle();
        Player.choose(1);
        Player.answer(false);
        Player.waitFor("the title menu", Player::title);
        assertEquals(0, progress());
    }

    @Test
    public void b_unpaidConfirmEndsTheStoryGameAtTheTitle() throws Exception {
        Player.toTitle();
        Player.choose(1);
        Player.answer(true);
        Player.waitFor("the title menu", Player::title);
        assertEquals(0, progress());
        // Billing.charge answers unpaid unless setPaid(true) was called, so confirming here leaves
        // the all-free flag false.
        assertFalse(PaymentForm.isAllFree);
    }

    @Test
    public void c_endlessGameAsksAtTheSecondLevelUp() throws Exception {
        GameEngine g = Player.play(2);
        // A cleared total of 10 should bring the first level-up without a payment form; raising it
        // to 20 and pressing down brings the second, where confirming while unpaid ends at the
        // title.
        g.clearedTotal = 10;
        Player.drop(g);
        // cells left over a match fall as a piece of their own before the level-up
        Player.waitFor("the first level-up", () -> g.level == 1 && Player.playing(g));
        assertFalse(Player.current() instanceof PaymentForm);
        g.clearedTotal = 20;
        Player.key(GameCanvas.KEY_DOWN);
        Player.answer(true);
        Player.waitFor("the title menu", Player::title);
    }

    @Test
    public void d_paidAnswerStoresTheProgressAndPlayGoesOn() throws Exception {
        Player.toTitle();
        Player.choose(1);
        Billing.setPaid(true);
        Player.answer(true);
        GameEngine g = Player.engine();
        Player.waitFor("play", () -> Player.playing(g));
        // After a paid confirm, record 1 is expected to hold 3.
        assertEquals(3, progress());
        // a later start reads the stored progress
        PaymentForm.isAllFree = false;
        new GameEngine(Player.canvas, 6);
        assertTrue(PaymentForm.isAllFree);
        Billing.setPaid(false);
    }
}
