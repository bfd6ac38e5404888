/*
 * Shows a brand's detail screen: a collapsing toolbar titled with the BrandName extra, above a
 * ViewPager whose tabs come from OurBrandsDetailsPagerAdapter. onCreate splits the MenuUrl extra
 * on '&' into tokens and picks tab labels from the token count. It sizes the adapter to one
 * locations tab plus one tab per token. setupTabIcons then puts an inflated label-and-icon view on
 * each of those tokens.length + 1 tabs, so it must run after the adapter is set and must use the
 * same token count.
 */
package com.draranor.tarfeeh.Activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.draranor.tarfeeh.Adapters.OurBrandsDetailsPagerAdapter;
import com.draranor.tarfeeh.R;

public class OurBrandsDetails extends AppCompatActivity {
    TabLayout tabLayout;
    OurBrandsDetailsPagerAdapter adapter;
    Activity _activity;
    Context _context;
    TextView tvheader;
    /**
     * These default labels apply only when MenuUrl splits into neither one nor two parts; onCreate
     * replaces them for those two counts.
     */
    private int[] tabLabels = {R.string.brandLocations, R.string.OurMenu, R.string.OurMenu, R.string.OurMenu};
    /**
     * The icons are never replaced: index 0 is the location icon and the rest are menu icons,
     * clamped to the last entry for any extra tabs.
     */
    private int[] tabIcons = {R.drawable.ic_brand_location, R.drawable.ic_brand_menu, R.drawable.ic_brand_menu, R.drawable.ic_brand_menu};
    String[] tokens;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brandsdetails_parent_layout);

        _context = this;
        _activity = this;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        CollapsingToolbarLayout collapsingToolbarLayout=(CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(getIntent().getStringExtra("BrandName"));
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
        collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE);

        // The intent must carry MenuUrl, and each '&'-separated part gets its own menu tab; for
        // example, "a&b" gives two tokens and three tabs.
        tokens = getIntent().getStringExtra("MenuUrl").split("&");

        // With one menu, the labels become the locations label and OurMenu.
        if(tokens.length==1)
        {
            tabLabels=null;
            tabLabels=new int[]{R.string.brandLocations, R.string.OurMenu};
        }

        // With two menus, the labels after the locations tab are lunch and dinner.
        if(tokens.length==2)
        {
            tabLabels=null;
            tabLabels=new int[]{R.string.brandLocations, R.string.lunch,R.string.dinner};
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds tabs from whatever adapter the pager holds, so the tabs exist
        // only after setAdapter runs below.
        tabLayout.setupWithViewPager(viewPager);

        // The last argument is the page count: the locations page plus one page per token.
        adapter = new OurBrandsDetailsPagerAdapter(getSupportFragmentManager(),_context,_activity, getIntent().getStringExtra("BranchesURL")
                ,getIntent().getStringExtra("BranchesURL"),getIntent().getStringExtra("MenuUrl"),tokens.length+1);
        viewPager.setAdapter(adapter);
        // This must follow setAdapter, since getTabAt needs the tabs that the adapter created.
        setupTabIcons();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar Up item goes through onBackPressed, which here only defers to the
                // default back handling.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    private void setupTabIcons() {

        // With 5 tokens there are 6 tabs, and tabs 4 and 5 reuse the last label and icon of the
        // four-entry defaults.
        for(int i=0;i<tokens.length+1;i++)
        {
            LinearLayout ll=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.tab_icons, null);
            TextView textView = (TextView) ll.findViewById(R.id.nav_label);
            ImageView imageView = (ImageView) ll.findViewById(R.id.nav_icon);
            // Menu tabs past the last entry take the last label and icon.
            textView.setText(getResources().getString(tabLabels[Math.min(i, tabLabels.length - 1)]));
            textView.setTextColor(getResources().getColor(R.color.offwhite));
            imageView.setImageResource(tabIcons[Math.min(i, tabIcons.length - 1)]);
            tabLayout.getTabAt(i).setCustomView(ll);
        }
    }


    public void goback(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
