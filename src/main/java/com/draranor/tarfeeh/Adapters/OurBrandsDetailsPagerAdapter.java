/*
 * Supplies the pages of the brand details pager: a branches page first, then one menu page for
 * each '&'-separated menu file name. The constructor splits the menu string into menuUrls and
 * works out the page count from it, and getItem builds a new fragment for a position whenever the
 * pager asks.
 */
package com.draranor.tarfeeh.Adapters;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.draranor.tarfeeh.Fragments.OurBranches;
import com.draranor.tarfeeh.Fragments.OurMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OurBrandsDetailsPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    /**
     * Only MenuURL and MenuURL2 are assigned here, and page building reads menuUrls instead.
     */
    String AboutURL,locationsURL,MenuURL,MenuURL2,MenuURL3;
    Activity _activity;
    Context _context;
    /**
     * Holds the menu file names in their original order; entry n - 1 becomes page n.
     */
    List<String> menuUrls = new ArrayList<>();




    public OurBrandsDetailsPagerAdapter(FragmentManager fm, Context context, Activity activity,
                                             String AboutURL,
                                             String locationsURL,
                                             String MenuURL, int NumberOfTabs) {
        super(fm);
        this.AboutURL = AboutURL;
        this.locationsURL = locationsURL;

//Splits Menu Urls
        String[] firstMenuUrls = MenuURL.split("&");
        menuUrls.addAll(Arrays.asList(firstMenuUrls));


        this.MenuURL = firstMenuUrls[0];
        if(firstMenuUrls.length>1){
            this.MenuURL2 = firstMenuUrls[1];

        }
        this._context =context;
        this._activity =activity;
        // The page count is one branches page plus one page per menu name, so three names give
        // four pages whatever count was passed in.
        this.mNumOfTabs = menuUrls.size()+1;

    }
    @Override
    public CharSequence getPageTitle(int position) {
        // Returning null means the pager has no page titles to show.
        return null;
    }

    @Override
    public Fragment getItem(int position) {

        // Position 0 is the branches list; each later position n shows menuUrls entry n - 1.
        switch (position) {
            case 0:
                OurBranches tab1 = new OurBranches(_activity,locationsURL);

                return tab1;
            case 1:

                OurMenu tab2 = new OurMenu(_activity,menuUrls.get(0));

                return tab2;
            case 2:
                OurMenu tab3 = new OurMenu(_activity,menuUrls.get(1));

                return tab3;
            case 3:
                OurMenu tab4 = new OurMenu(_activity,menuUrls.get(2));

                return tab4;
            case 4:
                OurMenu tab5 = new OurMenu(_activity,menuUrls.get(3));

                return tab5;

            case 5:
                OurMenu tab6 = new OurMenu(_activity, menuUrls.get(4));

                return tab6;

            default:
                // Positions past 5 follow the same rule as the cases above, so any number of menu
                // names is served without extra cases.
                return new OurMenu(_activity, menuUrls.get(position - 1));
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

}
