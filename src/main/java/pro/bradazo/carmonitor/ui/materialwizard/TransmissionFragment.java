/*
 * Shows the transmission question as a yes/no screen, with a background image that Glide fits into
 * the layout's ImageView. The buttons forward the choice to the hosting MaterialWizard, which
 * holds all page state.
 */
package pro.bradazo.carmonitor.ui.materialwizard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.request.RequestOptions;

import pro.bradazo.carmonitor.R;

public class TransmissionFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_transmission_fragment, container, false);

        ImageView imageView = view.findViewById(R.id.imageView);
        // CenterInside is the only transformation in the wrapper; it shrinks the image to fit the
        // view and keeps its aspect ratio.
        MultiTransformation<Bitmap> multi = new MultiTransformation<>(new CenterInside());
        Glide.with(this)
                .load(R.drawable.wizard_fragment_transmission_background)
                .apply(
                        RequestOptions.bitmapTransform(multi)
                ).into(imageView);

        Button yes = view.findViewById(R.id.yesButton);
        Button no = view.findViewById(R.id.noButton);
        // Yes saves this question, index 3, as the reason, and the wizard jumps to diagnostics.
        // The host must be MaterialWizard for the cast to succeed.
        yes.setOnClickListener(v -> {
            MaterialWizard wizard = ((MaterialWizard) getActivity());
            wizard.saveAnswer();
        });
        // No moves on; from index 3 this reaches the last page, where the stored reason decides
        // what follows.
        no.setOnClickListener(v -> {
            MaterialWizard wizard = ((MaterialWizard) getActivity());
            wizard.nextPage();
        });

        return view;
    }
}
