package pro.bradazo.carmonitor.ui.anotherpaywall.offer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments.DecisionFragment;
import pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments.ProblemsListFragment;
import pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments.ProductFragment;
import pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments.ValuesListFragment;

/**
 * The offer's pages: the problem, what the offer brings, how it works, and the product to buy.
 * OfferActivity starts the "no thanks" countdown on the last page.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ProblemsListFragment.newInstance();
            case 1:
                return ValuesListFragment.newInstance();
            case 2:
                return DecisionFragment.newInstance();
            default:
                return ProductFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
