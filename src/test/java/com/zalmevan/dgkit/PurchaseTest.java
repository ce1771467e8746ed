/*
 * Checks DGKitActivity's in-app purchase calls against a store object bound as the Play Store's
 * billing service: prices, ownership, the purchase screen the game opens and the result it reports
 * to the engine. No purchase screen is shown. Each test takes the intent the game started for
 * result and hands back a result code and data, as the store's screen would.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PurchaseTest {
    /**
     * JUnit makes a new test object for each test, so every test starts with an empty store.
     */
    private final InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
    private DGKitActivity game;

    /** Starts the game, bound to the store's billing service or, with null, to none. */
    private void startGame(InAppBillingService billing) throws IOException {
        store.addProduct("gold", "0.99 EUR");
        store.addProduct("map", "2.99 EUR");
        game = Launcher.join(billing).setup().get();
        // Lets the main looper deliver the service connection before the test makes its first
        // billing call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The purchase screen that the game opened: the store's buy intent, asked for with 123. */
    private Intent purchaseScreen(String item) {
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(123, started.requestCode);
        assertEquals(item, started.intent.getStringExtra("productId"));
        return started.intent;
    }

    @Test
    public void pricesAndOwnership() throws IOException {
        startGame(store);
        assertEquals("0.99 EUR", game.iapGetPrice("gold"));
        // A product that the store does not list has no price.
        assertNull(game.iapGetPrice("silver"));
        assertFalse(game.iapIsPurchased("gold"));
        store.own("gold");
        // Ownership is asked of the store at each call, so a purchase made outside the game shows
        // up at once.
        assertTrue(game.iapIsPurchased("gold"));
    }

    @Test
    public void aPurchaseReachesTheEngineAndOnlyAConsumableIsConsumed() throws IOException {
        startGame(store);
        assertTrue(game.iapPurchase(true, "gold"));
        shadowOf(game).receiveResult(purchaseScreen("gold"), Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", store.own("gold")));
        assertTrue(Launcher.engineLog(game).endsWith("NativeOnIAPPurchaseComplete(gold, true)\n"));
        // A consumable purchase is consumed after it is reported, so the store no longer owns the
        // gold; the map, bought as non-consumable, stays owned.
        assertFalse(game.iapIsPurchased("gold"));

        assertTrue(game.iapPurchase(false, "map"));
        shadowOf(game).receiveResult(purchaseScreen("map"), Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", store.own("map")));
        assertTrue(Launcher.engineLog(game).endsWith("NativeOnIAPPurchaseComplete(map, true)\n"));
        assertTrue(game.iapIsPurchased("map"));
    }

    @Test
    public void anOwnedConsumableIsConsumedAndRetriedOnceAndACancelIsAnError() throws IOException {
        startGame(store);
        store.own("gold");
        assertTrue(game.iapPurchase(true, "gold"));
        // The expected log is built before the results: of the two results below, only the second
        // may add a line.
        String log = Launcher.engineLog(game) + "NativeOnIAPPurchaseComplete(ERROR, false)\n";
        shadowOf(game).receiveResult(purchaseScreen("gold"), 7, null);
        // After the first result code 7, the owned gold is consumed and the purchase screen is
        // opened again.
        assertFalse(game.iapIsPurchased("gold"));
        shadowOf(game).receiveResult(purchaseScreen("gold"), 7, null);
        assertEquals(log, Launcher.engineLog(game));

        assertTrue(game.iapPurchase(false, "map"));
        shadowOf(game).receiveResult(purchaseScreen("map"), Activity.RESULT_CANCELED, null);
        assertEquals(log + "NativeOnIAPPurchaseComplete(ERROR, false)\n", Launcher.engineLog(game));
    }

    @Test
    public void withNoBillingServiceEveryCallFails() throws IOException {
        // With no billing bound the connection gets a null binder, so every call gives its failure
        // value.
        startGame(null);

        assertNull(game.iapGetPrice("gold"));
        assertFalse(game.iapIsPurchased("gold"));
        assertFalse(game.iapPurchase(true, "gold"));
    }
}
