/*
 * Tests of ShowMenuItemDetails, the item screen reached from the first brand's menu at row 1
 * through OrderingMenuTest's helpers. A second builder reopens the same screen on an edited copy
 * of its "mObject" product JSON, so data edge cases reuse the real intent. The group and addOn
 * helpers reach the ExpandingList's groups and each sub-item's check box. The tests tick these
 * boxes to check the price, the add-on limits, the nutrition sums and the quantity. They also
 * check the cart line returned in the result intent's "productObject" extra.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;
import com.draranor.tarfeeh.Ordering.ShowMenuItemDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Item details: add-ons with their limits, nutrition sums, quantity, note and the cart line. */
public class ItemDetailsTest extends AppTest {

    /** Grill House's beef burger: Sauces (1 to 2: ketchup, garlic, BBQ 1.5) and Extras (no limit: cheese 3, egg 2). */
    private static ShowMenuItemDetails beefBurger() {
        // Opens the brand at row 0 of the ordering home, then that brand's menu item at row 1.
        return OrderingMenuTest.openItem(OrderingMenuTest.openMenu(0), 1);
    }

    /** The beef burger's screen opened on its product JSON edited by this replacement (as the menu passes another product). */
    private static ShowMenuItemDetails beefBurger(String regex, String to) {
        // The screen is built once only to take the intent the menu sent.
        Intent intent = beefBurger().getIntent();
        String product = intent.getStringExtra("mObject");
        String edited = product.replaceAll(regex, to);
        // Fails if the regex matched nothing, so a change in the menu data cannot leave the test
        // running on the unedited product.
        assertNotEquals(product, edited);
        // new Intent(intent) copies all extras, and putExtra then replaces only "mObject".
        return Robolectric.buildActivity(ShowMenuItemDetails.class, new Intent(intent).putExtra("mObject", edited)).setup().get();
    }

    /**
     * Each group is a direct child of the ExpandingList: index 0 is Sauces and index 1 the second
     * group.
     */
    private static ExpandingItem group(ShowMenuItemDetails item, int index) {
        return (ExpandingItem) ((ExpandingList) item.findViewById(R.id.expanding_list_main)).getChildAt(index);
    }

    /**
     * index counts sub-items within that one group, in list order.
     */
    private static CheckBox addOn(ShowMenuItemDetails item, int group, int index) {
        return group(item, group).getSubItemView(index).findViewById(R.id.addOnsCheckBox);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void addOnsQuantityAndNoteMakeTheCartLine() throws Exception {
        ShowMenuItemDetails item = beefBurger();
        assertEquals("Beef burger", text(item.getWindow().getDecorView(), R.id.itemNameTV));
        assertEquals("Sauces", text(group(item, 0), R.id.addOnsTitle));
        // Sauces shows its maximum and minimum. The second group has no limit, so it hides this
        // view instead.
        assertEquals("Add up to 2 (minimum 1)", text(group(item, 0), R.id.addOnsLimit));
        assertEquals("+ 1.5 SAR", text(group(item, 0).getSubItemView(2), R.id.addOnsCost));
        assertEquals("Options", text(group(item, 1), R.id.addOnsTitle));
        assertEquals(View.GONE, group(item, 1).findViewById(R.id.addOnsLimit).getVisibility());

        // Total = base 25 + BBQ 1.5 + first item of the second group 3 = 29.5. The plus button
        // then doubles it to 59.0.
        addOn(item, 0, 2).performClick();
        addOn(item, 1, 0).performClick();
        assertEquals("29.5", text(item.getWindow().getDecorView(), R.id.totalProductPriceTV));
        item.findViewById(R.id.plus_one_iv).performClick();
        assertEquals("59.0", text(item.getWindow().getDecorView(), R.id.totalProductPriceTV));
        ((EditText) item.findViewById(R.id.orderNoteET)).setText("No onion");
        OrderingMenuTest.clickAddToCart(item);

        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        // The cart line is the JSON string in "productObject": quantity and net price as strings,
        // the note, and one modifiers entry per group in group order, each listing its ticked
        // item.
        JSONObject line = new JSONObject(shadowOf(item).getResultIntent().getStringExtra("productObject"));
        assertEquals("2", line.getString("Quantity"));
        assertEquals("59.0", line.getString("NetPrice"));
        assertEquals("No onion", line.getString("Note"));
        JSONArray modifiers = line.getJSONArray("modifiers");
        assertEquals("13", modifiers.getJSONObject(0).getJSONArray("modifierItems").getJSONObject(0).getString("ItemID"));
        assertEquals("9", modifiers.getJSONObject(1).getJSONArray("modifierItems").getJSONObject(0).getString("ItemID"));
    }

    @Test
    public void addOnGroupsHoldTheirMinimumAndMaximum() {
        // With nothing ticked, Sauces is under its minimum of 1, so add-to-cart only shows a toast
        // and the screen stays open.
        ShowMenuItemDetails item = beefBurger();
        OrderingMenuTest.clickAddToCart(item);
        assertEquals("Please complete the required options", ShadowToast.getTextOfLatestToast());
        assertFalse(item.isFinishing());

        addOn(item, 0, 0).performClick();
        addOn(item, 0, 1).performClick();
        // A third sauce would pass the maximum of 2, so its box stays unticked. The second group,
        // having no limit, takes both of its items.
        addOn(item, 0, 2).performClick();
        assertFalse(addOn(item, 0, 2).isChecked());
        addOn(item, 1, 0).performClick();
        addOn(item, 1, 1).performClick();
        assertTrue(addOn(item, 1, 1).isChecked());
        // 25 + ketchup 0 + garlic 0 + 3 + 2 = 30.0. With Sauces now in range, add-to-cart finishes
        // the screen.
        assertEquals("30.0", text(item.getWindow().getDecorView(), R.id.totalProductPriceTV));
        OrderingMenuTest.clickAddToCart(item);
        assertTrue(item.isFinishing());
    }

    @Test
    public void nutritionSumsFollowTheTickedAddOns() {
        ShowMenuItemDetails item = beefBurger();
        View screen = item.getWindow().getDecorView();
        // itemCalsTVmini carries a " kcal" suffix, while itemCalsTV, itemFatsTV and itemProtTV
        // show bare numbers.
        assertEquals("650 kcal", text(screen, R.id.itemCalsTVmini));
        addOn(item, 0, 1).performClick();
        addOn(item, 1, 0).performClick();
        // From 650 kcal, garlic plus the first extra give 820. Unticking that extra gives 740, so
        // it adds 80 kcal, 6 fats and 5 protein.
        assertEquals("820", text(screen, R.id.itemCalsTV));
        assertEquals("45", text(screen, R.id.itemFatsTV));
        assertEquals("40", text(screen, R.id.itemProtTV));
        addOn(item, 1, 0).performClick();
        assertEquals("740 kcal", text(screen, R.id.itemCalsTVmini));
        assertEquals("39", text(screen, R.id.itemFatsTV));
        assertEquals("35", text(screen, R.id.itemProtTV));
    }

    @Test
    public void anAddOnWithABlankNutrientCanBeTickedAndUnticked() {
        // The regex keeps everything from the ketchup name up to its "Fats": key and swaps the
        // quoted 0 after it for a quoted space.
        ShowMenuItemDetails item = beefBurger("(Ketchup\"[^}]*\"Fats\":)\"0\"", "$1\" \"");   // ketchup's fats left blank
        View screen = item.getWindow().getDecorView();
        addOn(item, 0, 0).performClick();
        // Ticking adds 20 kcal. Unticking returns to 650 and leaves fats at the base 30, so the
        // blank value never breaks the sums either way.
        assertEquals("670", text(screen, R.id.itemCalsTV));
        addOn(item, 0, 0).performClick();
        assertEquals("650", text(screen, R.id.itemCalsTV));
        assertEquals("30", text(screen, R.id.itemFatsTV));
    }

    @Test
    public void aProductWithAMissingFieldClosesItsScreen() {
        // Deleting the "ItemFats" entry from the product makes the screen finish during setup.
        assertTrue(beefBurger("\"ItemFats\":\"30\",", "").isFinishing());
    }

    @Test
    public void quantityStaysAtLeastOneAndScalesTheTotalUnderArabic() {
        // The default locale is global to the JVM, so it is saved here and restored in finally to
        // keep other tests unaffected.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));   // as Welcome/Splash set it for an Arabic user
        try {
            ShowMenuItemDetails item = beefBurger();
            View screen = item.getWindow().getDecorView();
            // Prices keep Western digits and a dot even under Arabic: 25.0 for one item.
            assertEquals("25.0", text(screen, R.id.totalProductPriceTV));
            // Minus at quantity 1 leaves it at 1. Two plus taps make 3 and 75.0, and one minus
            // makes 2 and 50.0.
            item.findViewById(R.id.minus_one_iv).performClick();
            assertEquals("1", text(screen, R.id.countTV));
            item.findViewById(R.id.plus_one_iv).performClick();
            item.findViewById(R.id.plus_one_iv).performClick();
            assertEquals("75.0", text(screen, R.id.totalProductPriceTV));
            item.findViewById(R.id.minus_one_iv).performClick();
            assertEquals("2", text(screen, R.id.countTV));
            assertEquals("50.0", text(screen, R.id.totalProductPriceTV));
        } finally {
            Locale.setDefault(before);
        }
    }
}
