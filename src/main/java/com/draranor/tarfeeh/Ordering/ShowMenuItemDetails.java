/*
 * Shows one menu product passed in as JSON, lets the user pick modifier options within per-group
 * limits and a quantity, and returns the configured product to the caller. onCreate parses the
 * product, fills the views and builds one expanding group per non-empty modifier through addItem
 * and configureSubItem. Each group owns a ModifiersObject whose modifierItems list collects the
 * selected options. Checkbox clicks add or remove options and push price deltas into
 * totalProductPrice and nutrition deltas into the text views through the View* methods, while
 * countTV holds the quantity that multiplies the displayed total. AddToCartList checks each
 * group's minimum, then AddProduct fills productObject, which is sent back as JSON in the result
 * intent.
 */
package com.draranor.tarfeeh.Ordering;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Model.SampleMenuObject;
import com.draranor.tarfeeh.Ordering.Objects.MenuItemObject;
import com.draranor.tarfeeh.Ordering.Objects.OrderObject;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GlideApp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowMenuItemDetails extends AppCompatActivity {

    ImageView ItemImage, ItemImageBG;
    TextView ItemName, ItemPoints, ItemCals, ItemFats, pointsLabel, ItemProts, ItemCalsMini, ItemDesc, CatName;
    TextView ItemPrice, currencyLabel, totalProductPriceTV, countTV;
    private ExpandingList mExpandingList;
    EditText orderNoteET;
    ImageView plus_one_iv, minus_one_iv;
    RelativeLayout loadingPlaceholder;
    CardView loadingPlaceholderCardView;
    LinearLayout addToCardLayout;

    /**
     * Per-unit price: the base item price plus every selected paid option, never multiplied by the
     * quantity; ViewTotalPrice applies the count only when displaying it.
     */
    public double totalProductPrice = 0.0;
    /**
     * Set once from the product in onCreate; option changes update the text views, not these
     * fields.
     */
    public int totalCals = 0;
    public int totalProts = 0;
    public int totalFats = 0;

    public MenuItemObject product;
    /**
     * Filled by AddProduct and serialized into the result intent.
     */
    public OrderObject.ProductsObject productObject = new OrderObject.ProductsObject();
    /**
     * One entry per shown modifier group, in creation order; productObject.modifiers points at
     * this same list.
     */
    public List<OrderObject.ModifiersObject> modifiersList = new ArrayList<>();
    public OrderObject.CategoryObject categoryObject = new OrderObject.CategoryObject();

    /**
     * Cleared when the product has no value for that nutrient; the matching text then holds "-",
     * which the View* methods must not try to parse.
     */
    boolean canCalculateCal = true;
    boolean canCalculateFats = true;
    boolean canCalculateProt = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, and the app bar is then raised
        // so it draws over the content.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.menu_item_details_layout);
        findViewById(R.id.appbar).bringToFront();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));


        plus_one_iv = findViewById(R.id.plus_one_iv);
        minus_one_iv = findViewById(R.id.minus_one_iv);

        countTV = findViewById(R.id.countTV);
        totalProductPriceTV = findViewById(R.id.totalProductPriceTV);
        addToCardLayout = findViewById(R.id.addToCardLayout);
        loadingPlaceholderCardView = findViewById(R.id.loadingPlaceholderCardView);
        loadingPlaceholder = findViewById(R.id.loadingPlaceholder);

        mExpandingList = findViewById(R.id.expanding_list_main);

        ItemImage = findViewById(R.id.itemIV);
        ItemImageBG = findViewById(R.id.itemIVBG);
        CatName = findViewById(R.id.itemCatTV);
        ItemName = findViewById(R.id.itemNameTV);
        ItemDesc = findViewById(R.id.itemDescTV);
        ItemCals = findViewById(R.id.itemCalsTV);
        ItemCalsMini = findViewById(R.id.itemCalsTVmini);
        ItemFats = findViewById(R.id.itemFatsTV);
        ItemProts = findViewById(R.id.itemProtTV);
        ItemPoints = findViewById(R.id.itemPointsTv);
        pointsLabel = findViewById(R.id.pointsLabel);
        ItemPrice = findViewById(R.id.itemPriceTv);
        currencyLabel = findViewById(R.id.currencyLabel);

        orderNoteET = findViewById(R.id.orderNoteET);

        // Missing extras, a missing field or a parse failure close the screen, so a partly filled
        // product never reaches the cart.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                SharedPreferences sharedPrefs =
                        getApplicationContext().getSharedPreferences("program_128",
                                Context.MODE_PRIVATE);


                // Reached only when extras are present, so the loading card is hidden before the
                // product is shown.
                loadingPlaceholderCardView.setVisibility(View.GONE);

                String productString = extras.getString("mObject");
                // A missing or malformed "mObject" extra ends in the catch below and closes the
                // screen.
                product = new Gson().fromJson(productString, MenuItemObject.class);
                setTitle(product.ItemName);
                productObject.ProductID = product.ProductID;
                // The same list instance is shared, so groups added later by addItem are part of
                // productObject when it is serialized.
                productObject.modifiers = modifiersList;

                // Starts the running per-unit total at the base price; a non-numeric price throws
                // and closes the screen.
                totalProductPrice = Double.parseDouble(product.ItemPrice);
                ViewTotalPrice(totalProductPrice);

                // An empty or blank value disables accumulation for that nutrient instead of
                // failing the parse; a non-numeric value still throws.
                if (product.ItemCalories.trim().length() > 0) {
                    totalCals = Integer.parseInt(product.ItemCalories);
                    ViewItemCalories(totalCals);
                } else {
                    canCalculateCal = false;
                    ItemCalsMini.setVisibility(View.GONE);
                    ItemCals.setText("-");
                }

                if (product.ItemFats.trim().length() > 0) {
                    totalFats = Integer.parseInt(product.ItemFats);
                    ViewItemFats(totalFats);
                } else {
                    canCalculateFats = false;
                    ItemFats.setText("-");
                }

                if (product.ItemProts.trim().length() > 0) {
                    totalProts = Integer.parseInt(product.ItemProts);
                    ViewItemProts(totalProts);
                } else {
                    canCalculateProt = false;
                    ItemProts.setText("-");
                }

                CatName.setText(product.CatName);
                ItemName.setText(product.ItemName);
                ItemDesc.setText(product.ItemDetails);
                // These lines replace whatever the View* calls above wrote, so each nutrient text
                // ends up as the product's own value, the baseline that option deltas are added
                // to.
                ItemCalsMini.setText(
                        product.ItemCalories + " " + getText(R.string.KCal)
                );
                ItemCals.setText(product.ItemCalories);
                ItemFats.setText(product.ItemFats);
                ItemProts.setText(product.ItemProts);
                ItemPoints.setText(String.valueOf(product.ItemPointsVal));

                ItemPrice.setText(product.ItemPrice);

                RequestOptions requestOptions =
                        new RequestOptions()
                                .placeholder(R.drawable.ic_logo_primary)
                                .error(R.drawable.ic_logo_primary);

                // The same image goes into the foreground and background views, with the logo
                // shown while loading and on error.
                GlideApp.with(this)
                        .load(product.ItemImage)
                        .apply(requestOptions)
                        .centerInside()
                        .into(ItemImage);

                GlideApp.with(this)
                        .load(product.ItemImage)
                        .apply(requestOptions)
                        .centerInside()
                        .into(ItemImageBG);

                // add an expandable group for each modifier
                for (SampleMenuObject.ProductModifiersObject modifier : product.MenuItemModifiersList) {
                    // only show modifiers that have items

                    if (modifier.modifiersItemsList.size() > 0) {
                        // Modifiers with no options are never passed to addItem, so they add no
                        // entry to modifiersList and their minimum is never checked.
                        addItem(product.ProductID, modifier, modifier.modifiersItemsList, R.color.BrandColor, R.color.BrandColor);
                    }
                }
            } else {
                finish();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }

    }

    /**
     * Registers a ModifiersObject for the group in modifiersList, then builds the group header and
     * one sub-item per option in the expanding list.
     */
    private void addItem(String productID, SampleMenuObject.ProductModifiersObject modifier, List<SampleMenuObject.ModifiersItemsObject> modifiersItemsObjectlist, int color, int iconResource) {

        ExpandingItem item = mExpandingList.createNewItem(R.layout.expanding_layout);

        OrderObject.ModifiersObject modifiersObject = new OrderObject.ModifiersObject();
        modifiersObject.modifierID = modifier.ModifierID;
        modifiersObject.name = modifier.Name;
        modifiersObject.enName = modifier.enName;
        // A bound of "-1" is stored as 0, so a group with MinimumAllowed "-1" has no required
        // count in AddToCartList; any other non-numeric text throws.
        modifiersObject.max = Integer.parseInt(modifier.MaximumAllowed.equalsIgnoreCase("-1") ? "0" : modifier.MaximumAllowed);
        modifiersObject.min = Integer.parseInt(modifier.MinimumAllowed.equalsIgnoreCase("-1") ? "0" : modifier.MinimumAllowed);
        modifiersObject.modifierItems = new ArrayList<>();

        // Added before the null check, so the group's minimum still applies even if no view could
        // be created for it.
        modifiersList.add(modifiersObject);

        if (item != null) {

            item.setIndicatorColorRes(color);
            item.setIndicatorIconRes(iconResource);

            TextView addOnsTitle = item.findViewById(R.id.addOnsTitle);

            // The modifier ID "1000000" shows the generic options label instead of the modifier's
            // name.
            addOnsTitle.setText(modifier.ModifierID.equalsIgnoreCase("1000000") ? getText(R.string.optionsLabel) : modifier.Name);

            // One sub-item per option, so sub-item i in the loop pairs with list entry i.
            item.createSubItems(modifiersItemsObjectlist.size());


            for (int i = 0; i < item.getSubItemsCount(); i++) {

                View subItem = item.getSubItemView(i);

                // The raw bounds are passed here, keeping -1 as is, unlike the 0 stored in
                // modifiersObject.
                configureSubItem(item,
                        subItem, productID, modifier,
                        modifiersItemsObjectlist.get(i),
                        modifiersObject.modifierItems,
                        Integer.parseInt(modifier.MaximumAllowed),
                        Integer.parseInt(modifier.MinimumAllowed)
                );
            }
        }
    }

    /**
     * Fills one option row and wires its checkbox to the group's shared modifierItems list, so the
     * cap applies to the whole group, not to a single row.
     */
    private void configureSubItem(ExpandingItem item, View subItem, String productID, SampleMenuObject.ProductModifiersObject modifier, SampleMenuObject.ModifiersItemsObject modifiersItemsObject, List<OrderObject.ItemsObject> modifierItems, int max, int min) {

        TextView addOnsCheckBox = subItem.findViewById(R.id.addOnsCheckBox);
        addOnsCheckBox.setText(modifiersItemsObject.Name);
        // An exact price of 0 shows the free label; any other value is shown as "+ price" followed
        // by the SAR string.
        if (Double.parseDouble(modifiersItemsObject.Price) == 0) {
            TextView addOnsCost = subItem.findViewById(R.id.addOnsCost);
            addOnsCost.setText(getText(R.string.freeLabel));
        } else {
            TextView addOnsCost = subItem.findViewById(R.id.addOnsCost);
            addOnsCost.setText("+ " + modifiersItemsObject.Price + " " + getText(R.string.SAR));
        }

        // The limit label sits in the group header, so every sub-item of the group rewrites the
        // same view with the same text.
        TextView addOnsLimit = item.findViewById(R.id.addOnsLimit);
        CheckBox addOnsCheckBo = subItem.findViewById(R.id.addOnsCheckBox);

        // With max 3 and min 1 the label reads "add up to 3 (minimum 1)"; only -1 for both bounds
        // hides it.
        if (min > 0) {
            addOnsLimit.setText(getText(R.string.addupto) + " " + max + " (" + getText(R.string.mininum) + " " + min + ")");
        } else if (min == -1 && max == -1) {
            addOnsLimit.setVisibility(View.GONE);
        } else {
            addOnsLimit.setText(getText(R.string.addupto) + " " + max);
        }

        // The shake animation is loaded on each click and only used when the cap is hit.
        addOnsCheckBo.setOnClickListener(checkBoxView -> {
            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            CheckBox clickedCheckBox = (CheckBox) checkBoxView;


            if (clickedCheckBox.isChecked()) {

                // check if number of options is maximum
                if (modifierItems.size() == max) {
                    // The cap uses equality on the group's selection count, so a max of -1 never
                    // matches and the group is unlimited; with max 2, a third check is undone here
                    // and the limit label shakes.
                    addOnsCheckBo.setChecked(false);
                    addOnsLimit.setAnimation(shake);
                } else {
                    // Each selected option is recorded once, with quantity "1" and its own price.
                    OrderObject.ItemsObject itemsObject = new OrderObject.ItemsObject();
                    itemsObject.Name = modifiersItemsObject.Name;
                    itemsObject.enName = modifiersItemsObject.enName;
                    itemsObject.ItemID = modifiersItemsObject.ItemID;
                    itemsObject.Quantity = "1";
                    itemsObject.Price = modifiersItemsObject.Price;
                    modifierItems.add(itemsObject);

                    // Only positive prices change the total, so free options leave it as it is.
                    if (Double.parseDouble(modifiersItemsObject.Price) > 0) {
                        double itemPrice = Double.parseDouble(modifiersItemsObject.Price);
                        totalProductPrice = totalProductPrice + itemPrice;
                        ViewTotalPrice(totalProductPrice);
                    }

                    // Positive deltas are added to the shown totals; a blank nutrient value on the
                    // option is skipped.
                    if (modifiersItemsObject.Calories.trim().length() > 0) {
                        int calsValue = Integer.parseInt(modifiersItemsObject.Calories);
                        ViewItemCalories(calsValue);
                    }

                    if (modifiersItemsObject.Fats.trim().length() > 0) {
                        int fats = Integer.parseInt(modifiersItemsObject.Fats);
                        ViewItemFats(fats);
                    }

                    if (modifiersItemsObject.Protein.trim().length() > 0) {
                        int prot = Integer.parseInt(modifiersItemsObject.Protein);
                        ViewItemProts(prot);
                    }

                }
            } else {
                // Entries are matched by ItemID, and the option's price and nutrients are reversed
                // with negated values.
                for (int i = 0; i < modifierItems.size(); i++) {
                    if (modifiersItemsObject.ItemID.equals(modifierItems.get(i).ItemID)) {
                        modifierItems.remove(i);

                        if (Double.parseDouble(modifiersItemsObject.Price) > 0) {
                            double itemPrice = Double.parseDouble(modifiersItemsObject.Price);
                            totalProductPrice = totalProductPrice - itemPrice;
                            ViewTotalPrice(totalProductPrice);
                        }

                        if (modifiersItemsObject.Calories.trim().length() > 0) {
                            int calsValue = -Integer.parseInt(modifiersItemsObject.Calories);
                            ViewItemCalories(calsValue);
                        }

                        if (modifiersItemsObject.Fats.trim().length() > 0) {
                            int fats = -Integer.parseInt(modifiersItemsObject.Fats);
                            ViewItemFats(fats);
                        }

                        if (modifiersItemsObject.Protein.trim().length() > 0) {
                            int prot = -Integer.parseInt(modifiersItemsObject.Protein);
                            ViewItemProts(prot);
                        }
                    }
                }
            }
        });
    }

    public void PlusOne(View view) {
        // countTV must always hold an integer, because every price update parses it.
        int count = Integer.parseInt(countTV.getText().toString());
        count++;
        countTV.setText(String.valueOf(count));
        // Tints the minus button as active once the count has been raised.
        minus_one_iv.setColorFilter(
                ContextCompat.getColor(getApplicationContext(),R.color.grey_active),
                PorterDuff.Mode.MULTIPLY
        );
        if (count != 0) {
            ViewTotalPrice(totalProductPrice);
        }
    }

    public void MinusOne(View view) {
        int count = Integer.parseInt(countTV.getText().toString());
        // At 1 the count stays where it is; only values below 1 are reset to 1 with a warning.
        if (count > 1) {
            count--;
            countTV.setText(String.valueOf(count));
        } else if (count < 1) {
            countTV.setText("1");
            minus_one_iv.setColorFilter(
                    ContextCompat.getColor(getApplicationContext(), R.color.grey),
                    PorterDuff.Mode.MULTIPLY
            );
            Toast.makeText(getApplicationContext(),getText(R.string.minimumAllowedOne).toString(),Toast.LENGTH_SHORT).show();
        }
        if (count != 0) {
            ViewTotalPrice(totalProductPrice);
        }
    }

    //Update Total Price
    public void ViewTotalPrice(double total) {
        // A count below 1 leaves the total unscaled; for example, a per-unit 12.5 with count 3
        // gives 37.5.
        if (Integer.parseInt(countTV.getText().toString()) >= 1) {
            total = total * Integer.parseInt(countTV.getText().toString());
        }

        // US symbols keep '.' as the decimal separator so parseDouble can read the result in any
        // locale; "##.##" keeps at most two decimals, e.g. 4.333 × 3 = 12.999 formats as "13" and
        // shows "13.0".
        DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
        String formatted = decimalFormat.format(total);
        double _total = Double.parseDouble(formatted);

        totalProductPriceTV.setText(String.valueOf(_total));
    }

    //Update Item Calories
    public void ViewItemCalories(int Cals) {
        // Works on deltas: the new value is added to the integer already shown, e.g. "450" plus
        // 120 gives "570", and -120 brings it back to "450".
        if (canCalculateCal) {
            String lastCalories = "";
            if (ItemCals.getText().toString().length() > 0) {
                lastCalories = ItemCals.getText().toString();
                int lastCalsValue = Integer.parseInt(lastCalories);
                Cals += lastCalsValue;
            }

            ItemCals.setText(String.valueOf(Cals));
            ItemCalsMini.setText(String.valueOf(Cals) + " " + getText(R.string.KCal));
        } else {
            ItemCalsMini.setVisibility(View.GONE);
            ItemCals.setText("-");
        }
    }

    //Update Item Fats
    public void ViewItemFats(int fats) {

        // Same delta accumulation as calories, on the fats text.
        if (canCalculateFats) {
            String lastFats = "";

            if (ItemFats.getText().toString().length() > 0) {
                lastFats = ItemFats.getText().toString();
                int lastfatsValue = Integer.parseInt(lastFats);
                fats += lastfatsValue;
            }

            ItemFats.setText(String.valueOf(fats));
        } else {

            ItemFats.setText("-");
        }
    }

    //Update Item Proteins
    public void ViewItemProts(int Prots) {
        // Same delta accumulation as calories, on the protein text.
        if (canCalculateProt) {
            String lastProts = "";

            if (ItemProts.getText().toString().length() > 0) {
                lastProts = ItemProts.getText().toString();
                int lastPropstValue = Integer.parseInt(lastProts);
                Prots += lastPropstValue;
            }
            ItemProts.setText(String.valueOf(Prots));

        } else {

            ItemProts.setText("-");
        }
    }

    public void AddToCartList(View view) {
        boolean checkOptions = true;


        // Stops at the first group with fewer selections than its minimum and shows one warning,
        // so nothing is returned.
        for (OrderObject.ModifiersObject object : modifiersList) {
            if (object.modifierItems.size() < object.min) {

                checkOptions = false;
                Toast.makeText(getApplicationContext(),
                        getText(R.string.IncompleteOrder).toString(), Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // The JSON goes back to the launching activity under "productObject" with RESULT_OK.
        if (checkOptions) {
            AddProduct();
            Gson gson = new Gson();
            Intent intent = new Intent();
            intent.putExtra("productObject", gson.toJson(productObject));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Copies product details, the quantity, price and note into productObject right before it is
     * serialized.
     */
    private void AddProduct() {
        //Add product before send
        productObject.ProductID = product.ProductID;
        productObject.imgString = product.ItemImage;

        productObject.desc = product.ItemDetails;
        productObject.Name = product.ItemName;
        productObject.enName = product.ItemenName;
        productObject.Quantity = countTV.getText().toString();
        productObject.Price = product.ItemPrice;
        productObject.NetPrice = String.valueOf(
                Double.parseDouble(product.ItemPrice) * Double.parseDouble(countTV.getText().toString())
        );
        // The value assigned just above is replaced, so NetPrice is the displayed total, which
        // includes paid options, the quantity and the two-decimal formatting.
        productObject.NetPrice = totalProductPriceTV.getText().toString();

        // Only the category IDs are copied into the shared categoryObject.
        categoryObject.CategoryID = product.Category.CategoryID;
        categoryObject.ProgramID = product.Category.ProgramID;
        categoryObject.MerchantID = product.Category.MerchantID;


        productObject.category = categoryObject;

        // A blank note is stored as "-".
        if (orderNoteET.getText().toString().trim().length() > 0) {
            productObject.Note = orderNoteET.getText().toString();
        } else {
            productObject.Note = "-";
        }
    }

    public void CalculateNutritions() {

    }

    @Override
    public void onBackPressed() {
        // The explicit finish is also called after the default back handling.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow uses the same path as back; returning true marks the navigation
        // as handled.
        onBackPressed();
        return true;
    }
}
