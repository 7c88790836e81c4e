/*
 * Shows the entry screen, with the action bar hidden and the layout inflated in a login theme. Its
 * login button opens the phone-or-email login screen, and its register button opens one of two
 * registration screens. Each button swaps the next screen into startFragmentContainer and puts the
 * step on the back stack. The byNumber flag picks the registration screen: factory stores it in
 * the arguments bundle and onCreate reads it back.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.ui.fragments.login.LoginFragment;
import pro.bradazo.carmonitor.ui.fragments.login.PhoneOrEmailLoginFragment;
import pro.bradazo.carmonitor.ui.fragments.registration.EmailRegistrationFragment;
import pro.bradazo.carmonitor.ui.fragments.registration.PhoneRegistrationFragment;

public class EnterFragment extends Fragment {

    public static final String TAG = EnterFragment.class.getSimpleName();

    private static final String BY_NUMBER_KEY = "BY_NUMBER";

    /**
     * Keeping the flag in the arguments bundle, not a field, lets it survive when the system
     * recreates the fragment; onCreate reads it from there.
     */
    public static EnterFragment factory(boolean byNumber) {
        Bundle args = new Bundle();
        args.putBoolean(BY_NUMBER_KEY, byNumber);
        EnterFragment enterFragment = new EnterFragment();
        enterFragment.setArguments(args);
        return enterFragment;
    }

    private boolean byNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the fragment came from factory or had arguments set, so
        // building it with the bare constructor would fail here. The default false only applies
        // when the key is absent.
        byNumber = getArguments().getBoolean(BY_NUMBER_KEY, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host activity to be an AppCompatActivity; a missing action bar is
        // simply skipped.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }


        // Wrapping the activity in a ContextThemeWrapper and cloning the inflater applies the
        // login style to this layout alone, leaving the activity's theme unchanged.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.BradazoTheme_Login);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View v = localInflater.inflate(R.layout.start_enter_material, container, false);

        v.findViewById(R.id.startEnterLoginButton).setOnClickListener(view -> {
            AnalyticsSender.loginStarted();

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            LoginFragment f = new PhoneOrEmailLoginFragment();

            ft.replace(R.id.startFragmentContainer, f);
            // Adding to the back stack lets Back return to this entry screen instead of leaving
            // the activity.
            ft.addToBackStack(null);
            ft.commit();

        });

        v.findViewById(R.id.startEnterRegisterButton).setOnClickListener(view -> {
            AnalyticsSender.registrationStarted();

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // byNumber true gives PhoneRegistrationFragment, false gives
            // EmailRegistrationFragment.
            ft.replace(R.id.startFragmentContainer,
                    byNumber ? new PhoneRegistrationFragment()
                            : new EmailRegistrationFragment());
            ft.addToBackStack(null);
            ft.commit();
        });

        return v;
    }
}
