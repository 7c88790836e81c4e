/*
 * Base login-screen fragment that does three jobs. Once the view exists, it sets up the shared
 * phone-or-email input from three subclass hooks. It turns server responses into user-facing error
 * text. It reference-counts a single tagged progress dialog across overlapping
 * showProgress/hideProgress calls. Presenters are expected to call these two methods in pairs: the
 * dialog appears on the first unmatched show and is dismissed only when every show has been
 * matched.
 */
package pro.bradazo.carmonitor.ui.fragments.base;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.ui.fragments.ProgressDialogFragment;

public abstract class InteractionFragment extends Fragment implements InteractionView {

    /**
     * Static map from server error code to string resource, shared by all instances; any code
     * absent from it falls back to the generic unknown-error text in getActionFailErrorTextId.
     */
    private static SparseArrayCompat<Integer> errorCodeToErrorTextId = new SparseArrayCompat<>();
    /**
     * Count of showProgress calls not yet matched by hideProgress; the dialog is shown when it
     * goes from 0 to 1 and dismissed when it returns to 0.
     */
    private int progressDialogCount = 0;

    static {
        errorCodeToErrorTextId.put(2, R.string.errorCheckFields);
        errorCodeToErrorTextId.put(4, R.string.errorAlreadyRegistered);
        errorCodeToErrorTextId.put(5, R.string.errorLoginInUse);
        errorCodeToErrorTextId.put(1, R.string.loginIncorrectPassOrEmail);
        errorCodeToErrorTextId.put(500, R.string.errorServiceProblem);
        errorCodeToErrorTextId.put(503, R.string.errorServiceProblem);
        errorCodeToErrorTextId.put(7, R.string.errorPhoneInUse);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated view must contain a TextInputLayout under the id the subclass returns; it
        // is read after super so the whole layout is available.
        TextInputLayout emailOrPhoneInputLayout = (TextInputLayout) view.findViewById(getPhoneOrEmailInputLayoutId());
        emailOrPhoneInputLayout.getEditText().setInputType(getPhoneOrEmailInputType());
        String phoneOrEmailHint = getString(getPhoneOrEmailHintStringId());
        emailOrPhoneInputLayout.setHint(phoneOrEmailHint);
    }

    /**
     * Checks in priority order: null response, then NO_INTERNET, then the error code lookup. For
     * example, error code 7 yields errorPhoneInUse, while code 3 is not in the map and leaves
     * errorUknown.
     */
    protected @StringRes  int getActionFailErrorTextId(Response<?> response) {
        int errorTextId = R.string.errorUknown;
        if (response == null) {
            errorTextId = R.string.errorUknown;
        } else if (response.getRequestResult() == RequestResult.NO_INTERNET) {
            errorTextId = R.string.errorCheckYourInternetConnectivity;
        } else if (response.getError() != null) {
            int errorCode = response.getError().getCode();
            Integer localErrorTextId = errorCodeToErrorTextId.get(errorCode);
            if (localErrorTextId != null) {
                errorTextId = localErrorTextId;
            }
        }
        return errorTextId;
    }

    @Override
    public void showProgress() {
        progressDialogCount++;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);

        // Only one dialog is shown, found by its tag. Only the first pending call shows it; a later
        // call, even before the dialog is committed, only raises the count.
        if (progressDialogCount == 1 && (fragment == null || !fragment.isVisible())) {
            ProgressDialogFragment
                    .factory(getContext().getString(R.string.bradazo), getContext().getString(R.string.working), true)
                    .show(fragmentManager, ProgressDialogFragment.TAG);
        }
    }

    @Override
    public void hideProgress() {
        // Decremented before the activity check so the count stays paired with showProgress even
        // when the fragment is detached and the dialog cannot be reached.
        progressDialogCount--;
        if (getActivity() == null) {
            return;
        }

        // With two overlapping requests, the first hide leaves the count at 1 and keeps the
        // dialog; only the second hide dismisses it.
        if (progressDialogCount == 0) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
            if (fragment != null) {
                // Allowing state loss lets a network callback that arrives after
                // onSaveInstanceState dismiss the dialog without an IllegalStateException.
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Hooks read by onViewCreated to configure the identifier field; each concrete login screen
     * supplies its own hint, layout id and input type.
     */
    protected abstract @StringRes int getPhoneOrEmailHintStringId();
    protected abstract @IdRes int getPhoneOrEmailInputLayoutId();
    protected abstract int getPhoneOrEmailInputType();
}
