package pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments;

import android.support.v4.app.Fragment;

import pro.bradazo.carmonitor.ui.anotherpaywall.DummyContent;

/**
 * Specialists list of the offer. Only its callback is in use: OfferActivity implements it.
 */
public class SpecialistsFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }
}
