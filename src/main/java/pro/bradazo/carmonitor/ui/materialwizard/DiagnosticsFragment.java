/*
 * Last wizard page, offering help from a specialist or a plain connection. Its caption comes from
 * the "wizard_request_reason" preference, and the help button's label depends on the config's
 * stored "yes" answer index. Either choice saves a timestamp and a path tag in shared preferences
 * before handing control to the host MaterialWizard. The help path starts registration; the
 * decline path clears the saved reason and starts a connection.
 */
package pro.bradazo.carmonitor.ui.materialwizard;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.anotherpaywall.Analytics;

public class DiagnosticsFragment extends Fragment {

    /**
     * Both fields are set in onCreate, which runs before onCreateView, so the listeners can use
     * them.
     */
    private SharedPreferences preferences;
    private Analytics analytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = BradazoApp.getPreferences();
        analytics = Analytics.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_diagnostics_fragment, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        MultiTransformation<Bitmap> multiTransformation = new MultiTransformation<>(new CenterCrop());
        Glide.with(this)
                .load(R.drawable.wizard_fragment_diagnostics_background)
                .apply(RequestOptions.bitmapTransform(multiTransformation))
                .into(imageView);
        TextView firstStageCaption = (TextView) v.findViewById(R.id.firstStageCaption);
        // When no reason was saved, the caption is empty and the button keeps its layout text.
        String diagnosticsCaption = preferences.getString("wizard_request_reason", "");
        firstStageCaption.setText(diagnosticsCaption);
        
        ListView secondStageCaption = (ListView) v.findViewById(R.id.secondStageCaption);
        // The list items hold inline bold tags; how they are shown is up to
        // DiagnosticsListAdapter.
        ArrayAdapter<String> adapter = new DiagnosticsListAdapter(getActivity(), new String[] {
                "• с вами <b>свяжется</b> технический специалист по вашей марке автомобиля",
                "• <b>поможет</b> разобраться и устранить неисправность"
        });
        secondStageCaption.setAdapter(adapter);

        // The page-view event is logged each time the view is created, not once per wizard run.
        analytics.logEvent(Analytics.WIZARD_DIAGNOSTIC_PAGE);

        Button getHelpButton = (Button) v.findViewById(R.id.getHelpButton);
        // The label is only replaced when a reason exists; indices 0 to 3 and -1 each pick a text,
        // and any other value leaves the layout's text.
        int indexOfYesAnswer = BradazoApp.getConfig().loadIndexOfYesAnswer();
        if (!diagnosticsCaption.isEmpty()) {
            switch (indexOfYesAnswer) {
                case 0:
                    getHelpButton.setText("Стереть ошибки и погасить лампочку");
                     break;
                case 1:
                    getHelpButton.setText("Уменьшить расход топлива");
                    break;
                case 2:
                    getHelpButton.setText("Устранить проблему с двигателем");
                    break;
                case 3:
                    getHelpButton.setText("Устранить проблему с коробкой передач");
                    break;
                case -1:
                    getHelpButton.setText("Устранить неисправность в автомобиле");
                    break;
            }
        }

        getHelpButton.setOnClickListener(view -> {
            analytics.logEvent(Analytics.WIZARD_TARGET_ACTION);
            // The help path also writes the "wizard_no_thanks" timestamp, alongside the path tag
            // "rs".
            long noThanksTimestamp = System.currentTimeMillis();
            // apply() writes in the background, so the values are in memory before
            // performRegistration runs, though maybe not yet on disk.
            preferences.edit()
                    .putLong("wizard_no_thanks", noThanksTimestamp)
                    .putString("path_to_registration", "rs")
                    .apply();
            ((MaterialWizard)getActivity()).performRegistration();
        });

        TextView noThanksButton = (TextView) v.findViewById(R.id.declineButton);
        noThanksButton.setOnClickListener(view -> {
            analytics.logEvent(Analytics.WIZARD_NO_THANKS);
            long noThanksTimestamp = System.currentTimeMillis();
            // Clearing the request reason makes the caption empty if this page is built again,
            // which also leaves the button label unchanged; the path tag here is "rns".
            preferences.edit()
                    .putLong("wizard_no_thanks", noThanksTimestamp)
                    .putString("path_to_registration", "rns")
                    .putString("wizard_request_reason", "")
                    .apply();
            ((MaterialWizard)getActivity()).performConnection();
        });

        return v;
    }
}
